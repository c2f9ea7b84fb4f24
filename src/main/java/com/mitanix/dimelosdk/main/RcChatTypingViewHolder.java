/*
 * Shows the typing-indicator row: an agent avatar beside animated dilating dots. It builds on the
 * system-message holder, whose bind runs first. This class hides the agent name and clears the
 * hour label's margins once at construction. It then configures and starts the dots on every bind
 * before showing the avatar.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.utilities.DMXDilatingDot.DMXDilatingDotsProgressBar;
import com.mitanix.dimelosdk.utilities.DMXUtils;

public class RcChatTypingViewHolder extends RcSystemMessageViewHolder {
    protected final RelativeLayout parentContainer;
    protected final AppCompatImageView avatarImageView;
    protected final CardView avatarImageViewContainer;
    protected final DMXDilatingDotsProgressBar dots;
    protected RcFragment.Customization mCustomization;
    protected LinearLayoutCompat mMessageCelluleBackground;
    private final LinearLayoutCompat rowRoot;
    private final AppCompatTextView mUserName;
    private final AppCompatTextView hourTextView;

    public RcChatTypingViewHolder(View v, Chat chat, RcFragment.Customization mCustomization, Mitanix.MitanixInternal api) {
        super(v, chat, mCustomization, api);
        this.mCustomization = mCustomization;
        rowRoot = v.findViewById(R.id.row_root);
        parentContainer = v.findViewById(R.id.parent_container);
        mUserName = v.findViewById(R.id.agent_name);
        // Nothing in this class shows the name again after this.
        mUserName.setVisibility(View.GONE);
        hourTextView = v.findViewById(R.id.hour_text_view);
        // The cast requires the hour view's layout params to be LinearLayout.LayoutParams; any
        // other type throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hourTextView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        hourTextView.setLayoutParams(layoutParams);
        avatarImageView = v.findViewById(R.id.avatar_img);
        avatarImageViewContainer = v.findViewById(R.id.avatar_img_container);
        mMessageCelluleBackground = v.findViewById(R.id.messageCellule);
        dots = v.findViewById(R.id.dots);

    }

    @Override
    protected void bindViewHolder(Message msg, int position) {
        super.bindViewHolder(msg, position);

        // The dots are reconfigured on each bind, with spacing and radius converted from dp to px,
        // so a recycled row always animates with the same three-dot setup.
        dots.setGrowthSpeed(1000);
        dots.setDotSpacing(DMXUtils.dpToPx(4));
        dots.setNumberOfDots(3);
        dots.setDotScaleMultiplier(1f);
        dots.setDotRadius(DMXUtils.dpToPx(5));
        dots.setDotColors(Color.parseColor("#DFDFDF"), Color.parseColor("#B4B8B6"));
        // showNow displays the dots at once.
        dots.showNow();

        displayAvatar(msg, this);


    }
}
