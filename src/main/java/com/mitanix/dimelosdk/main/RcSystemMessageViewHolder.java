/*
 * Binds one system message row in the chat list and handles the long-press copy menu on it. The
 * base holder binds the message first; this class then restyles the row from the customization in
 * one of two looks: a centred, bubble-less welcome message, or a normal left-aligned bubble with
 * its time. Long-pressing the text registers this holder as the context menu listener, which
 * highlights the cell, hides the chat footer and opens a popup menu. Closing that menu calls back
 * into onDismiss, and picking its copy item calls back into onMenuItemClick.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The holder is its own context menu, menu item and popup dismiss listener, so the three menu
 * callbacks below share its views and message.
 */
public class RcSystemMessageViewHolder extends RcMessageViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, PopupMenu.OnDismissListener {

    /**
     * Kept so that bind and the menu callbacks can read colours, sizes, fonts and paddings after
     * construction.
     */
    RcFragment.Customization mCustomization;
    // View elements
    protected final LinearLayoutCompat rowRoot;
    protected final RelativeLayout parentContainer;
    protected final AppCompatTextView mUserName;
    protected final AppCompatTextView hourTextView;
    protected final AppCompatImageView avatarImageView;
    protected final CardView avatarImageViewContainer;
    /**
     * Painted with the selection colour while the popup menu is open and set back to transparent
     * when it closes.
     */
    LinearLayoutCompat mMessageCelluleBackground;


    /**
     * Looks up each view once and applies the layout tweaks that are the same for every system
     * message, so bind only handles what depends on the message.
     */
    public RcSystemMessageViewHolder(View itemView, Chat chat, RcFragment.Customization customization, Mitanix.MitanixInternal mitanixInternal) {
        super(itemView, chat, customization, mitanixInternal);

        mCustomization = customization;
        // Common view elements
        rowRoot = itemView.findViewById(R.id.row_root);
        parentContainer = itemView.findViewById(R.id.parent_container);
        mUserName = itemView.findViewById(R.id.agent_name);
        // System rows never show an agent name, and nothing later in this class makes it visible
        // again.
        mUserName.setVisibility(View.GONE);
        hourTextView = itemView.findViewById(R.id.hour_text_view);
        // The cast requires the hour view's parent to be a LinearLayout. A different parent would
        // throw ClassCastException here.
        LinearLayout.LayoutParams vParams = (LinearLayout.LayoutParams)hourTextView.getLayoutParams();
        vParams.setMargins(0,0,0,0);
        hourTextView.setLayoutParams(vParams);
        avatarImageView = itemView.findViewById(R.id.avatar_img);
        avatarImageViewContainer = itemView.findViewById(R.id.avatar_img_container);

        mMessageCelluleBackground = itemView.findViewById(R.id.messageCellule);
    }

    @Override
    protected void bindViewHolder(Message model, int position) {
        super.bindViewHolder(model, position);

        // Date
        hourTextView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(model.date*1000)));
        hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentTimeTextSize);
        hourTextView.setTextColor(mCustomization.agentTimeColor);
        RcFragment.Customization.Padding timePadding = mCustomization.agentTimePadding;
        // The padding is applied only when configured. Otherwise the view keeps the padding it
        // already has.
        if(timePadding != null){
            hourTextView.setPadding(timePadding.left, timePadding.top, timePadding.right, timePadding.bottom);
        }

        // Both sets of layout params are edited in place by either branch and only take effect
        // when they are set back after the branch.
        ViewGroup.LayoutParams lRow = rowRoot.getLayoutParams();
        LinearLayout.LayoutParams lParentContainer = (LinearLayout.LayoutParams)mMessageTextViewPlaceholder.getLayoutParams();
        // Bubble message
        if(model.text.equals(mApiInstance.dataManager.getSourceInfo().getWelcomeMessage())) { // If it's a welcome message
            parentContainer.setGravity(Gravity.CENTER);
            // A resource id of 0 removes the bubble background entirely.
            mMessageTextViewPlaceholder.setBackgroundResource(0);

            lParentContainer.gravity = Gravity.CENTER;
            lParentContainer.height = LinearLayout.LayoutParams.MATCH_PARENT;
            // With MATCH_PARENT on both the text container and the row, the welcome text can be
            // centred in the available height.
            lRow.height = ViewGroup.LayoutParams.MATCH_PARENT;

            hourTextView.setVisibility(View.GONE);
            dateContainer.setVisibility(View.GONE);

            mMessageTextView.setGravity(Gravity.CENTER);
            mMessageTextView.setTextColor(mCustomization.welcomeMessageTextColor);

        }else{  // If it's a default message
            // This branch resets every property the welcome branch changes: gravities, heights,
            // visibilities, text colour and background. A recycled row that last showed a welcome
            // message therefore doesn't keep that look.
            parentContainer.setGravity(Gravity.START);
            lParentContainer.gravity = Gravity.START;
            lParentContainer.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lRow.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            hourTextView.setVisibility(View.VISIBLE);
            dateContainer.setVisibility(View.VISIBLE);

            mMessageTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            mMessageTextView.setTextColor(mCustomization.systemMessageTextColor);

            if(mCustomization.isDefaulSystemMessageBubble()){
                mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_agent_message_bubble);
                // The cast relies on rc_agent_message_bubble inflating to a GradientDrawable, so
                // its fill can be set to the configured system colour.
                GradientDrawable background = (GradientDrawable) mMessageTextViewPlaceholder.getBackground();
                background.setColor(mCustomization.systemMessageBackgroundColor);
                mMessageTextViewPlaceholder.setBackground(background);
            } else {
                // A custom bubble replaces the default drawable instead of tinting it.
                applyBackground(mMessageTextViewPlaceholder, mCustomization.getSystemMessageBubbleDrawable(itemView.getContext()));
            }
        }

        // Applies the edited params. Without these two calls, the height and gravity changes above
        // would not be laid out.
        mMessageTextViewPlaceholder.setLayoutParams(lParentContainer);
        rowRoot.setLayoutParams(lRow);

        if(model.hasAttachments()){

            if(mCustomization.isDefaultSystemAttachmentBubble()){
                // A default attachment bubble gets a 20dp corner radius, converted to pixels for
                // the screen. At a density of 2.0 that is 40px. Custom bubbles get square corners.
                cardViewImage.setRadius(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, cardViewImage.getResources().getDisplayMetrics()
                ));
            } else {
                cardViewImage.setRadius(0);
            }

            applyBackground(mAttachmentBackgroundLayout, mCustomization.getSystemAttachmentBubbleDrawable(itemView.getContext()));

            RcFragment.Customization.Padding systemAttachmentPadding = mCustomization.systemAttachmentBubblePadding;
            // This padding goes on the text placeholder. When a system message padding is also
            // configured, the call just below runs later and its values are the ones that stay.
            if(systemAttachmentPadding != null){
                mMessageTextViewPlaceholder.setPadding(
                        systemAttachmentPadding.left,
                        systemAttachmentPadding.top,
                        systemAttachmentPadding.right,
                        systemAttachmentPadding.bottom
                );
            }
        }

        RcFragment.Customization.Padding systemMessagePadding = mCustomization.systemMessageBubblePadding;
        if(systemMessagePadding != null){
            mMessageTextViewPlaceholder.setPadding(
                    systemMessagePadding.left,
                    systemMessagePadding.top,
                    systemMessagePadding.right,
                    systemMessagePadding.bottom
            );
        }

        // The size is in raw pixels, and links use the same colour as the message text.
        mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.systemMessageTextSize);
        mMessageTextView.setLinkTextColor(mCustomization.systemMessageTextColor);
        // The font is swapped only when a custom one exists and is not already the same Typeface
        // instance, which avoids a needless re-layout on rebind.
        if(mCustomization.systemMessageFont != null && mMessageTextView.getTypeface() != mCustomization.systemMessageFont) {
            mMessageTextView.setTypeface(mCustomization.systemMessageFont);
        }

        // Long-pressing the message text now calls onCreateContextMenu on this holder.
        mMessageTextView.setOnCreateContextMenuListener(this);

        displayAvatar(model, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        mMessageCelluleBackground.setBackgroundColor(mCustomization.selectedMessageCellBackgroundColor);
        mChat.changeFooterVisibility(false);
        RcDeleteMessage.setShowMenuVisibility(true);
        RcDeleteMessage.createMenu(view, this::onDismiss, this::onMenuItemClick, false, true,
                Gravity.LEFT, mMessage.isRatableMessage);
    }

    /**
     * Undoes the highlight set in onCreateContextMenu when the popup closes.
     */
    @Override
    public void onDismiss(PopupMenu menu) {
        // The highlight is always cleared. The footer and menu flags are only reset when
        // isInputBarHidden() returns true.
        mMessageCelluleBackground.setBackgroundColor(Color.TRANSPARENT);
        if (mChat.isInputBarHidden()) {
            mChat.changeFooterVisibility(true);
            RcDeleteMessage.setShowMenuVisibility(false);
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.copy) {
            RcDeleteMessage.copyText(mChat, mMessageTextView);
            return true;
        }
        return false;
    }
}
