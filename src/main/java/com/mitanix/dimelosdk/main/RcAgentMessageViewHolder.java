/*
 * Binds one agent-side chat message into its row and adds a long-press popup to it. bindViewHolder
 * lets the superclass bind first. It then shows the agent name and send time only when a name is
 * present, and applies the Customization's paddings, text sizes, colors, fonts and bubble
 * backgrounds to the name, time, attachment and text views. A long press on the text opens a popup
 * built by RcDeleteMessage, which highlights the row and hides the chat footer until onDismiss
 * undoes this. The copy, like and dislike choices go to RcDeleteMessage or to
 * mChat.feedbackMessage, whose callback here ignores every outcome.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The holder implements the context-menu, menu-click and dismiss listeners itself, and registers
 * itself as the long-press handler of the message text.
 */
public class RcAgentMessageViewHolder extends RcMessageViewHolder implements
        View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, PopupMenu.OnDismissListener {

    protected final AppCompatTextView mUserName;
    protected final AppCompatTextView hourTextView;

    protected final AppCompatImageView avatarImageView;
    protected final CardView avatarImageViewContainer;
    /**
     * The same Customization is also passed to the superclass; it is read on every bind, so
     * changes to it show on the next bind.
     */
    RcFragment.Customization mCustomization;
    /**
     * Row background that is tinted while the popup is open and cleared again on dismiss.
     */
    LinearLayoutCompat mMessageCelluleBackground;
    View rootView;



    /**
     * Child views are looked up once here; the layout must contain agent_name, hour_text_view,
     * avatar_img, avatar_img_container and messageCellule, or these fields stay null.
     */
    public RcAgentMessageViewHolder(View itemView, Chat chat, RcFragment.Customization customization, Mitanix.MitanixInternal mitanix) {
        super(itemView, chat, customization, mitanix);
        mUserName = itemView.findViewById(R.id.agent_name);

        hourTextView = itemView.findViewById(R.id.hour_text_view);

        avatarImageView = itemView.findViewById(R.id.avatar_img);
        avatarImageViewContainer = itemView.findViewById(R.id.avatar_img_container);

        mCustomization = customization;
        rootView = itemView;


        mMessageCelluleBackground = itemView.findViewById(R.id.messageCellule);
    }

    @Override
    protected void bindViewHolder(final Message message, final int position) {

        // The superclass binding runs first, so the agent-specific styling below is applied on top
        // of it.
        super.bindViewHolder(message, position);//to not forget set the super

        // Name and time are shown or hidden together: a null or empty userName hides both, so an
        // unnamed message shows no time either.
        if(message.userName != null && !message.userName.equals("")){
            mUserName.setVisibility(View.VISIBLE);
            mUserName.setText(message.userName);
            // Sizes in Customization are raw pixels, which is why COMPLEX_UNIT_PX is used instead
            // of sp.
            mUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentNameTextSize);
            mUserName.setTextColor(mCustomization.agentNameColor);

            hourTextView.setVisibility(View.VISIBLE);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            // date is in seconds, and the L suffix makes the product a long, so 90 seconds becomes
            // 90000 ms and large second counts cannot wrap as int arithmetic would; the text uses
            // the device locale's short time style.
            hourTextView.setText(timeFormat.format(new Date(message.date*1000L)));
            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.agentTimeTextSize);
            hourTextView.setTextColor(mCustomization.agentTimeColor);

        } else {
            mUserName.setVisibility(View.GONE);
            hourTextView.setVisibility(View.GONE);
        }

        // Paddings
        RcFragment.Customization.Padding agentNamePadding = mCustomization.agentNamePadding;
        // A null padding leaves the view's current padding as it is, which may still be the one
        // from an earlier bind of this holder.
        if(agentNamePadding != null){
            mUserName.setPadding(agentNamePadding.left, agentNamePadding.top, agentNamePadding.right, agentNamePadding.bottom);
        }

        RcFragment.Customization.Padding agentTimePadding = mCustomization.agentTimePadding;
        if(agentTimePadding != null){
            hourTextView.setPadding(agentTimePadding.left, agentTimePadding.top, agentTimePadding.right,
                    agentTimePadding.bottom);
        }


        if(message.hasAttachments())
        {
            // The default bubble gets rounded corners of 20 dp, converted by display density (40
            // px at density 2.0), and the default agent bubble color. The custom style flattens
            // the card, makes it transparent and gives the image the default margin on all four
            // sides.
            if(mCustomization.isDefaultAgentAttachmentBubble()){
                cardViewImage.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, cardViewImage.getResources().getDisplayMetrics()));
                cardViewImage.setCardBackgroundColor(mCustomization.getDefaulAgentMessageBubbleBackgroundColor());
            } else {
                // The cast assumes the image's parent is a RelativeLayout; any other parent throws
                // ClassCastException.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mAttachmentImageView.getLayoutParams();
                layoutParams.setMargins(mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                        mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                        mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                        mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin));
                mAttachmentImageView.setLayoutParams(layoutParams);
                cardViewImage.setRadius(0);
                cardViewImage.setCardBackgroundColor(Color.TRANSPARENT);
            }

            // Runs for both bubble styles, using a drawable that Customization builds with the
            // item's context.
            applyBackground(mAttachmentBackgroundLayout, mCustomization.getAgentAttachmentBubbleDrawable(itemView.getContext()));

            RcFragment.Customization.Padding agentAttachmentBubblePadding = mCustomization.agentAttachmentBubblePadding;
            if(agentAttachmentBubblePadding != null){
                // Set padding
                mAttachmentBackgroundLayout.setPadding(agentAttachmentBubblePadding.left, agentAttachmentBubblePadding.top, agentAttachmentBubblePadding.right, agentAttachmentBubblePadding.bottom);
            }
        }




        // Background of text message
        if(mCustomization.isDefaulAgentMessageBubble()){
            // The bubble resource must load as a GradientDrawable, or the cast below throws
            // ClassCastException.
            mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_agent_message_bubble);

            GradientDrawable shape =  (GradientDrawable) mMessageTextViewPlaceholder.getBackground();
            shape.setColor(mCustomization.agentMessageBackgroundColor);
            mMessageTextViewPlaceholder.setBackground(shape);
        } else {
            applyBackground(mMessageTextViewPlaceholder, mCustomization.getAgentMessageBubbleDrawable(itemView.getContext()));
        }

        // Padding of text message
        RcFragment.Customization.Padding agentMessageBubblePadding = mCustomization.agentMessageBubblePadding;
        // Unlike the other paddings this one has no null check, so Customization must always
        // provide agentMessageBubblePadding.
        mMessageTextViewPlaceholder.setPadding(agentMessageBubblePadding.left, agentMessageBubblePadding.top, agentMessageBubblePadding.right, agentMessageBubblePadding.bottom);
        mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  mCustomization.messageTextSize);
        mMessageTextView.setTextColor(mCustomization.agentMessageTextColor);
        mMessageTextView.setLinkTextColor(mCustomization.agentMessageTextColor);
        // A long press on the text now opens the popup through onCreateContextMenu below.
        mMessageTextView.setOnCreateContextMenuListener(this);

        // The reference comparison skips setTypeface when the same font object is already set; a
        // null font leaves whatever typeface the view already has.
        if (mCustomization.messageFont != null && mMessageTextView.getTypeface() != mCustomization.messageFont){
            mMessageTextView.setTypeface(mCustomization.messageFont);
        }
        if (mCustomization.agentNameFont != null && mUserName.getTypeface() != mCustomization.agentNameFont){
            mUserName.setTypeface(mCustomization.agentNameFont);
        }
        if (mCustomization.agentTimeFont != null && hourTextView.getTypeface() != mCustomization.agentTimeFont){
            hourTextView.setTypeface(mCustomization.agentTimeFont);
        }

        // Adds 4 dp above the attachment only when text comes with it; the else branch resets the
        // padding to 0 so an earlier bind's value is not kept. text must be non-null whenever the
        // message has attachments.
        if(message.hasAttachments() && !message.text.isEmpty()){
            mAttachmentLayout.setPadding(0, DMXUtils.dpToPx(4), 0, 0);
        }
        else {
            mAttachmentLayout.setPadding(0, 0, 0, 0);
        }
        // The avatar is handled by the superclass helper, which is given this holder.
        displayAvatar(message, this);
    }

    //region
    // PopUp Part
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Highlights the row and hides the chat footer while the popup is open. The ContextMenu
        // itself gets no items; instead RcDeleteMessage shows a popup anchored to the long-pressed
        // view, with left gravity, passing mMessage.isRatableMessage.
        mMessageCelluleBackground.setBackgroundColor(mCustomization.selectedMessageCellBackgroundColor);
        mChat.changeFooterVisibility(false);
        RcDeleteMessage.setShowMenuVisibility(true);
        RcDeleteMessage.createMenu(v,
                (menu )-> this.onDismiss(menu),
                item -> this.onMenuItemClick(item),
                false,
                true,
                Gravity.LEFT,
                mMessage.isRatableMessage);
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // The highlight is always cleared, but the footer and the menu flag are reset only when
        // the input bar is not hidden; otherwise the flag set when the menu opened stays true.
        mMessageCelluleBackground.setBackgroundColor(Color.TRANSPARENT);
        if(!mChat.isInputBarHidden())
        {
            mChat.changeFooterVisibility(true);
            RcDeleteMessage.setShowMenuVisibility(false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the three handled items so the click is consumed, and false for any
        // other id. Like and dislike send THUMBS_UP or THUMBS_DOWN feedback for the bound message,
        // with a null final argument.
        if(item.getItemId() == R.id.copy){
            RcDeleteMessage.copyText(mChat, mMessageTextView);
            return true;
        }else if(item.getItemId() == R.id.likeItem){
            mChat.feedbackMessage(feedbackUserMessageCallback, mMessage,MitanixConnection.MessageFeedback.THUMBS_UP,null);
            return true;
        }else if(item.getItemId() == R.id.dislikeItem){
            mChat.feedbackMessage(feedbackUserMessageCallback, mMessage,MitanixConnection.MessageFeedback.THUMBS_DOWN,null);
            return true;
        }else {
            return false;
        }
    }


    /**
     * Every method of this callback is empty, so feedback progress, success and errors cause no
     * change in this row.
     */
    private final DataManager.FeedbackMessageViewUpdaterCallback<JSONObject> feedbackUserMessageCallback = new DataManager.FeedbackMessageViewUpdaterCallback<JSONObject>() {

        @Override
        public void onTaskStartWaiting() {}

        @Override
        public void onError(Message message, MitanixConnection.MitanixError error) {}

        @Override
        public void onPreExecute() {}

        @Override
        public void onSuccess(JSONObject result) {}
    };

    //endregion

}
