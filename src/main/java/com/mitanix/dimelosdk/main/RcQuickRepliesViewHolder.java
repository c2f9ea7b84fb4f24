/*
 * Binds an agent message that carries quick replies: an optional text bubble, a date, an avatar
 * and a picker of reply chips built from the first structured message's items. The constructor
 * looks up the views and applies the quick-reply styling from Customization once per holder.
 * bindViewHolder fills the picker for each message, wires taps to the Chat, toggles the input bar,
 * and sets a threadStatus callback on the Chat that hides the picker when the thread is disabled.
 * A tap tags the chosen item with the message uuid and hands it to the Chat.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.RCStructuredMessageItem;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXCollectionPicker;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXItem;

import java.util.ArrayList;
import java.util.List;

public class RcQuickRepliesViewHolder extends RcMitanixChatAdapter.MitanixViewHolder {
    protected final View mMessageTextViewPlaceholder;
    protected final AppCompatTextView mMessageTextView;
    protected final AppCompatTextView mDateTextView;
    protected final AppCompatTextView hourTextView;
    protected final LinearLayoutCompat dateContainer;
    protected final View mProgressSpinner;
    protected final DMXCollectionPicker quickRepliesCollectionPicker;
    protected final AppCompatImageView avatarImageView;
    protected final CardView avatarImageViewContainer;
    protected Chat mChat;
    protected RcFragment.Customization mCustomization;
    /**
     * Mirrors the bound message's isTextInputDisabled and is reset to false after a reply is
     * tapped.
     */
    private boolean isInputTextQuickRepliesDisabled;

    public RcQuickRepliesViewHolder(View itemView, Chat chat, RcFragment.Customization customization, Mitanix.MitanixInternal privateMitanix) {
        super(itemView);
        this.mChat = chat;
        this.mCustomization = customization;
        this.mMessageTextViewPlaceholder = itemView.findViewById(R.id.text_placeholder);
        this.mMessageTextView = itemView.findViewById(R.id.text);
        this.mProgressSpinner = itemView.findViewById(R.id.progress_spinner);

        this.mDateTextView = itemView.findViewById(R.id.date);
        this.hourTextView = itemView.findViewById(R.id.hour);
        this.dateContainer = itemView.findViewById(R.id.date_container);
        this.quickRepliesCollectionPicker = itemView.findViewById(R.id.quick_replies);
        // Styling is set here only, so it stays the same across every message this holder is
        // reused for.
        quickRepliesCollectionPicker.setTextSize(this.mCustomization.quickRepliesTextSize);
        quickRepliesCollectionPicker.setTextColor(this.mCustomization.quickRepliesTextColor);
        quickRepliesCollectionPicker.setSelectedTextColor(this.mCustomization.quickRepliesTappedTextColor);
        quickRepliesCollectionPicker.setBorderWidth(this.mCustomization.quickRepliesBorderWidth);
        quickRepliesCollectionPicker.setBorderColor(this.mCustomization.quickRepliesBorderColor);
        quickRepliesCollectionPicker.setSelectedBorderColor(this.mCustomization.quickRepliesTappedBorderColor);
        quickRepliesCollectionPicker.setLayoutBackgroundColorNormal(this.mCustomization.quickRepliesBackgroundColor);
        quickRepliesCollectionPicker.setLayoutBackgroundColorPressed(this.mCustomization.quickRepliesTappedBackgroundColor);
        quickRepliesCollectionPicker.setItemHorizontalMargin(this.mCustomization.quickRepliesHorizontalSpacing);
        quickRepliesCollectionPicker.setItemVerticalMargin(this.mCustomization.quickRepliesVerticalSpacing);
        quickRepliesCollectionPicker.setTextPaddingLeft(this.mCustomization.quickRepliesItemPadding.left);
        quickRepliesCollectionPicker.setTextPaddingRight(this.mCustomization.quickRepliesItemPadding.right);
        quickRepliesCollectionPicker.setTextPaddingTop(this.mCustomization.quickRepliesItemPadding.top);
        quickRepliesCollectionPicker.setTextPaddingBottom(this.mCustomization.quickRepliesItemPadding.bottom);
        quickRepliesCollectionPicker.setTextFont(this.mCustomization.quickRepliesTextFont);
        this.avatarImageView = itemView.findViewById(R.id.avatar_img);
        this.avatarImageViewContainer = itemView.findViewById(R.id.avatar_img_container);
    }

    /**
     * Accepts an RcMessageViewHolder or this type; any other holder type fails the cast. Here it
     * is always called with this.
     */
    private void customizeMessageView(RcMitanixChatAdapter.MitanixViewHolder holder) {
        AppCompatTextView messageTextView = holder instanceof RcMessageViewHolder ? ((RcMessageViewHolder) holder).mMessageTextView : ((RcQuickRepliesViewHolder) holder).mMessageTextView;
        View placeholder = holder instanceof RcMessageViewHolder ? ((RcMessageViewHolder) holder).mMessageTextViewPlaceholder : ((RcQuickRepliesViewHolder) holder).mMessageTextViewPlaceholder;
        RcFragment.Customization.Padding padding = mCustomization.agentMessageBubblePadding;
        // Without a padding customization the placeholder keeps its layout padding.
        if (padding != null) {
            placeholder.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
        // The message size is in pixels.
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.messageTextSize);
        messageTextView.setTextColor(mCustomization.agentMessageTextColor);
        messageTextView.setLinkTextColor(mCustomization.agentMessageTextColor);
        if (mCustomization.messageFont != null) {
            if (messageTextView.getTypeface() != mCustomization.messageFont) {
                messageTextView.setTypeface(mCustomization.messageFont);
            }
        }
    }

    @Override
    protected void bindViewHolder(Message message, int position) {
        List<DMXItem> items = new ArrayList<DMXItem>();
        // Items are added in the same order as structuredContentItems, so the picker position used
        // in the click listener indexes the same list.
        for (RCStructuredMessageItem item : message.structuredMessage.firstStructuredMessage.structuredContentItems) {
            items.add(new DMXItem(item.uuid, item.title));
        }

        // Chips are centered when the message asks for it, otherwise right-aligned.
        quickRepliesCollectionPicker.setGravity(message.structuredMessage.firstStructuredMessage.isStructuredMessageCenterItems ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
        quickRepliesCollectionPicker.setItems(items);
        // A recycled holder's picker may still be disabled by a tap on its previous message.
        quickRepliesCollectionPicker.setEnabled(true);

        mChat.scrollToTheBottomIfNeeded();
        quickRepliesCollectionPicker.setOnItemClickListener((pickerItem, itemPosition) -> {
            // The chosen item records the uuid of the message it answers before it is handed to
            // the Chat.
            RCStructuredMessageItem item = message.structuredMessage.firstStructuredMessage.structuredContentItems.get(itemPosition);
            item.inReplyToUuid = message.uuid;
            // Disabling the picker stops a second tap on the same message until the holder is
            // bound again.
            quickRepliesCollectionPicker.setEnabled(false);
            mChat.didClickQuickRepliesAgentItem(item);
            isInputTextQuickRepliesDisabled = false;
            // false undoes the input-bar hiding done at bind for messages that disable text input.
            mChat.updateKeyboardVisibility(false);
            // Clears the picker's selection state after the reply is sent.
            quickRepliesCollectionPicker.clearCheckedItems();

        });

        // A message that disables text input hides the input bar on each bind. One that doesn't
        // leaves the bar as the chat set it (closed thread, input disabled by the agent).
        isInputTextQuickRepliesDisabled = message.structuredMessage.firstStructuredMessage.isTextInputDisabled;
        if (isInputTextQuickRepliesDisabled) mChat.updateKeyboardVisibility(true);
        // Set the text
        // If the message text is empty, hide the text bubble
        if (message.text.isEmpty()) {
            mMessageTextViewPlaceholder.setVisibility(View.GONE);
        } else {
            mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
            mMessageTextView.setText(message.text);
            applyClickTextViewUrl(mMessageTextView);

        }

        toggleDate(message, mDateTextView, hourTextView, dateContainer, position, mCustomization);

        // Apply background
        if (mCustomization.isDefaulAgentMessageBubble()) {
            mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_agent_message_bubble);
            GradientDrawable drawable = (GradientDrawable) mMessageTextViewPlaceholder.getBackground();
            drawable.setColor(mCustomization.agentMessageBackgroundColor);
            mMessageTextViewPlaceholder.setBackground(drawable);
        } else {
            applyBackground(mMessageTextViewPlaceholder, mCustomization.getAgentMessageBubbleDrawable(this.itemView.getContext()));
        }

        displayAvatar(message,this);
        customizeMessageView(this);
        // Each bind replaces the Chat's single threadStatus callback, so only the most recently
        // bound quick-replies holder shows or hides its picker when the thread status changes.
        mChat.threadStatus = isThreadDisabled -> quickRepliesCollectionPicker.setVisibility(isThreadDisabled ? View.GONE : View.VISIBLE);
    }
}
