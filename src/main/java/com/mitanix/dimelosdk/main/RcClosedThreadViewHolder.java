package com.mitanix.dimelosdk.main;

import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.Models.Message;

/**
 * Row that shows the closed-thread notice, styled from the customization.
 */
public class RcClosedThreadViewHolder extends RcMitanixChatAdapter.MitanixViewHolder {

    protected final AppCompatTextView closedTextView;
    RcFragment.Customization mCustomization;

    public RcClosedThreadViewHolder(View v, RcFragment.Customization mCustomization) {
        super(v);
        this.mCustomization = mCustomization;
        this.closedTextView = v.findViewById(R.id.closed_text_view);
    }

    @Override
    protected void bindViewHolder(Message message, int position) {
        closedTextView.setText(message.text);

        // The custom font is set when one is configured and not already applied. Without one, the
        // rc_medium_font text appearance is applied.
        if (mCustomization.closedThreadMessageTextFont != null && closedTextView.getTypeface() != mCustomization.closedThreadMessageTextFont) {
            closedTextView.setTypeface(mCustomization.closedThreadMessageTextFont);
        } else if (mCustomization.closedThreadMessageTextFont == null) {
            TextViewCompat.setTextAppearance(closedTextView, R.style.rc_medium_font);
        }
        // Size and colour are set after the text appearance, which brings its own.
        closedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.closedThreadMessageTextSize);
        closedTextView.setTextColor(mCustomization.closedThreadMessageTextColor);
        // The text is bound every time, but it is shown only for messages whose thread is closed.
        closedTextView.setVisibility(message.threadIsClosed ? View.VISIBLE : View.GONE);

    }

}
