/*
 * Renders a chat row for a message the local user sent, on top of the row binding done by
 * RcMessageViewHolder. bindViewHolder lets the superclass bind first, then sets touch and
 * context-menu listeners, styles the attachment or text bubble from the Customization, and picks
 * spinner or error icon depending on whether the message has text. Opening the context menu builds
 * a popup through RcDeleteMessage; its delete item goes through mChat.showDialog with
 * deleteUserMessageCallback, whose onSuccess turns the bound row into a deleted-message bubble in
 * place. Touching a location message launches a maps intent.
 */
package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import org.json.JSONObject;

/**
 * The holder is its own touch, context-menu, menu-item and popup-dismiss listener, so each of
 * those callbacks acts on the message held in mMessage at the time it fires.
 */
public class RcUserMessageViewHolder extends RcMessageViewHolder implements View.OnTouchListener,View.OnCreateContextMenuListener,MenuItem.OnMenuItemClickListener,PopupMenu.OnDismissListener {
    /**
     * mSpinner and mTextMessageErrorIcon serve rows that have text; attachment-only rows use
     * mProgressSpinner and mImageMessageErrorIcon instead.
     */
    final View mSpinner;
    final AppCompatImageView mTextMessageErrorIcon;
    final AppCompatImageView mImageMessageErrorIcon;
    Chat mChat;
    RcFragment.Customization mCustomization;
    Mitanix.MitanixInternal mApiInstance;
    View rootView;
    public RcUserMessageViewHolder(View itemView, Chat chat, RcFragment.Customization customization, Mitanix.MitanixInternal apiInstance) {
        super(itemView, chat, customization, apiInstance);
        mSpinner = itemView.findViewById(R.id.mitanix_user_row_spinner);
        mTextMessageErrorIcon = itemView.findViewById(R.id.mitanix_user_text_message_error_icon);
        mImageMessageErrorIcon = itemView.findViewById(R.id.mitanix_user_image_message_error_icon);
        mChat = chat;
        mCustomization = customization;
        mApiInstance = apiInstance;
        rootView = itemView;

        // mutate() gives this icon its own drawable state, so the errorIconColor filter does not
        // spread to other views sharing the same resource drawable.
        Drawable d = mTextMessageErrorIcon.getDrawable();
        d.mutate();
        d.setColorFilter(mCustomization.errorIconColor, PorterDuff.Mode.SRC_IN);

        d = mImageMessageErrorIcon.getDrawable();
        d.mutate();
        d.setColorFilter(mCustomization.errorIconColor, PorterDuff.Mode.SRC_IN);

    }


    /**
     * With the default bubble, the image card gets 20dp rounded corners; with a custom bubble, the
     * image gets the default margin on all four sides and square corners instead.
     */
    private void display_attachment(Message message) {

        if (mCustomization.isDefaultUserAttachmentBubble()){
            this.mAttachmentBackgroundLayout.setBackgroundResource(R.drawable.rc_attachment_bubble);
            GradientDrawable attachmentRoundedBackground = (GradientDrawable) this.mAttachmentBackgroundLayout.getBackground();
            this.mAttachmentBackgroundLayout.setBackground(attachmentRoundedBackground);
            // Converts 20dp to pixels for the current screen, e.g. 40px at a density of 2.0.
            this.cardViewImage.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,cardViewImage.getResources().getDisplayMetrics()));
        }
        else {
            RelativeLayout.LayoutParams relativeLayoutParams =  (RelativeLayout.LayoutParams) this.mAttachmentImageView.getLayoutParams();
            relativeLayoutParams.setMargins(mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                    mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                    mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                    mAttachmentImageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin));
            this.mAttachmentImageView.setLayoutParams(relativeLayoutParams);
            this.cardViewImage.setRadius(0);
        }

        // This runs after either branch, so the drawable from getUserAttachmentBubbleDrawable is
        // applied even when the default bubble resource was just set.
        applyBackground(this.mAttachmentBackgroundLayout, mCustomization.getUserAttachmentBubbleDrawable(itemView.getContext()));

        // Padding is only overridden when a custom padding is configured; otherwise the
        // background's own padding stays.
        if (mCustomization.userAttachmentBubblePadding != null){
            this.mAttachmentBackgroundLayout.setPadding(
                    mCustomization.userAttachmentBubblePadding.left,
                    mCustomization.userAttachmentBubblePadding.top,
                    mCustomization.userAttachmentBubblePadding.right,
                    mCustomization.userAttachmentBubblePadding.bottom
            );
        }
    }

    /**
     * Styles the text bubble and text; the remotely-deleted branch must stay last because it
     * replaces the text and background set before it.
     */
    private void display_text(Message message) {

        if (mCustomization.isDefaultUserMessageBubble()){
            mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_user_message_bubble);
            GradientDrawable roundedBackground = (GradientDrawable) mMessageTextViewPlaceholder.getBackground();
            // The default bubble's shape is tinted with the configured user bubble color.
            roundedBackground.setColor(mCustomization.userMessageBackgroundColor);
            mMessageTextViewPlaceholder.setBackground(roundedBackground);
        }
        else {
            applyBackground(mMessageTextViewPlaceholder,
                    mCustomization.getUserMessageBubbleDrawable(itemView.getContext()));
        }

        // Typefaces are compared by reference, so setTypeface is skipped when the same font object
        // is already applied.
        if (mCustomization.messageFont != null && mMessageTextView.getTypeface() != mCustomization.messageFont){
            mMessageTextView.setTypeface(mCustomization.messageFont);
        }

        if (mCustomization.userMessageBubblePadding != null){
            mMessageTextViewPlaceholder.setPadding(
                    mCustomization.userMessageBubblePadding.left,
                    mCustomization.userMessageBubblePadding.top,
                    mCustomization.userMessageBubblePadding.right,
                    mCustomization.userMessageBubblePadding.bottom
            );
        }

        // messageTextSize is read as raw pixels, not sp.
        mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.messageTextSize);
        mMessageTextView.setTextColor(mCustomization.userMessageTextColor);
        mMessageTextView.setLinkTextColor(mCustomization.userMessageTextColor);

        if (message.isRemotelyDeleted()){
            RcDeleteMessage.showDeletedMessage(mMessageTextView, mChat, mCustomization);
            applyBackground(mMessageTextViewPlaceholder,
                    mCustomization.getUserMessageDeleteBubbleDrawable(itemView.getContext()));
        }
    }


    @Override
    protected void bindViewHolder(final Message message, final int position) {
        // The superclass binds first; the code below overrides its listeners, visibility and
        // styling for the user's side.
        super.bindViewHolder(message, position);

        if (message.hasLocation()) {
            // The location's string form replaces the text, so the row takes the text branch below
            // and shows it in the bubble.
            message.text = message.location.toString();
            mMessageTextView.setOnTouchListener(this);
        } else {
            mMessageTextView.setOnTouchListener(null);

            // Views are recycled, so these listeners are cleared before being attached again only
            // when the current message allows it.
            mAttachmentImageView.setOnCreateContextMenuListener(null);
            footerView.setOnCreateContextMenuListener(null);
            small_cell_view.setOnCreateContextMenuListener(null);

            // The text view gets a menu on any message not deleted remotely, since copy is always
            // offered for text.
            if (!message.isRemotelyDeleted) mMessageTextView.setOnCreateContextMenuListener(this);

            // Attachment, footer and small cell only get the menu while the message date is within
            // the deletion window and the source has remote deletion enabled.
            if (DMXUtils.isValidMessageToDelete(message.date) && !message.isRemotelyDeleted && mApiInstance.dataManager.getSourceInfo().isEnableRemoteDeletion()){
                mAttachmentImageView.setOnCreateContextMenuListener(this);
                footerView.setOnCreateContextMenuListener(this);
                small_cell_view.setOnCreateContextMenuListener(this);
            }

        }

        // Attachments of a remotely deleted message are not styled.
        if (message.hasAttachments() && !message.isRemotelyDeleted()) {
            display_attachment(message);
        }

        // Empty text means an attachment-only row: the image error icon and progress spinner are
        // used and the text-row indicators are hidden. An errored message shows the error icon
        // with a retry dialog; otherwise the spinner shows until syncedWithServer is true.
        if (message.text.isEmpty()) {
            if (message.isErrored) {
                mProgressSpinner.setVisibility(View.GONE);
                mImageMessageErrorIcon.setVisibility(View.VISIBLE);

                RcMitanixChatAdapter.MitanixViewHolder.addRetryDialogToMessage(message,
                        mImageMessageErrorIcon,
                        mProgressSpinner);
            } else {
                mProgressSpinner.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);
                mImageMessageErrorIcon.setVisibility(View.GONE);
            }

            mSpinner.setVisibility(View.GONE);
            mTextMessageErrorIcon.setVisibility(View.GONE);
        } else {
            // Same choice as above for a text row, using mSpinner and mTextMessageErrorIcon,
            // followed by display_text.
            if (message.isErrored) {
                mSpinner.setVisibility(View.GONE);
                mTextMessageErrorIcon.setVisibility(View.VISIBLE);

                RcMitanixChatAdapter.MitanixViewHolder.addRetryDialogToMessage(message,
                        mTextMessageErrorIcon,
                        mSpinner);
            } else {
                mSpinner.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);
                mTextMessageErrorIcon.setVisibility(View.GONE);
            }

            mImageMessageErrorIcon.setVisibility(View.GONE);
            display_text(message);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Highlights the pressed row and hides the chat footer while the popup menu is open.
        mContainerMessageTextView.setBackgroundColor(mCustomization.selectedMessageCellBackgroundColor);
        mImageViewContainer.setBackgroundColor(ContextCompat.getColor(v.getContext(),R.color.rc_deleted_message_background_color));
        mChat.changeFooterVisibility(false);
        RcDeleteMessage.setShowMenuVisibility(true);
     
        // && binds tighter than ||, so this is (no attachments && date within deletion window &&
        // remote deletion enabled) || has attachments. E.g. an old text-only message gets no
        // delete item, while any attachment message gets one.
        boolean showDelete = !mMessage.hasAttachments() && DMXUtils.isValidMessageToDelete(mMessage.date) && mApiInstance.dataManager.getSourceInfo().isEnableRemoteDeletion() || mMessage.hasAttachments();
        // Copy is only offered for messages without attachments.
        boolean showCopy = !mMessage.hasAttachments();
        RcDeleteMessage.createMenu(v, this::onDismiss, this::onMenuItemClick,showDelete ,showCopy,Gravity.RIGHT, mMessage.isRatableMessage);
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Clears both highlights; the footer and the menu-visible flag are only restored when the
        // input bar is not hidden.
        mContainerMessageTextView.setBackgroundColor(Color.TRANSPARENT);
        mImageViewContainer.setBackgroundColor(Color.TRANSPARENT);
        if(!mChat.isInputBarHidden()) {
            mChat.changeFooterVisibility(true);
            RcDeleteMessage.setShowMenuVisibility(false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any item other than delete is handled as copy; returning true marks the click as
        // consumed.
        if(item.getItemId() == R.id.delete){
            mChat.showDialog(deleteUserMessageCallback,mMessage);
        }else{
            RcDeleteMessage.copyText(mChat,mMessageTextView);
        }
        return true;
    }

    /**
     * Updates the bound row in place after a successful deletion, without a rebind.
     */
    private final DataManager.DeleteMessageViewUpdaterCallback<JSONObject> deleteUserMessageCallback = new DataManager.DeleteMessageViewUpdaterCallback<JSONObject>() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onSuccess(JSONObject response) {

            // An attachment row switches to the text placeholder so the deleted-message text can
            // be shown there.
            if (mMessage.hasAttachments()) {
                mAttachmentLayout.setVisibility(View.GONE);
                mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
            }
            // Marking the message deleted makes later binds render it as deleted; removing the
            // menu listeners stops a second delete on this row.
            mMessage.setRemotelyDeleted(true);
            mMessageTextView.setOnCreateContextMenuListener(null);
            mAttachmentImageView.setOnCreateContextMenuListener(null);
            footerView.setOnCreateContextMenuListener(null);
            small_cell_view.setOnCreateContextMenuListener(null);

            RcDeleteMessage.showDeletedMessage(mMessageTextView, mChat, mCustomization);
            applyBackground(mMessageTextViewPlaceholder,
                    mCustomization.getUserMessageDeleteBubbleDrawable(itemView.getContext()));
        }

        @Override
        public void onError(Message message, MitanixConnection.MitanixError error) {

        }

        @Override
        public void onTaskStartWaiting() {

        }
    };

    // Opens the shared location in a maps application, if one is available, once the touch ends.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event other than ACTION_UP is consumed without action, so only the release opens
        // the map.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        // Builds a geo URI querying lat,lng with the address as a label, e.g. lat 48.85, lng 2.35,
        // address "Main St" gives geo:0,0?q=48.85,2.35(Main%20St); encoding keeps spaces and
        // parentheses in the address from breaking the query.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" +mMessage.location.lat + "," +
                mMessage.location.lng +"(" +
                Uri.encode(mMessage.location.address) +")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Starting the activity only when one resolves avoids ActivityNotFoundException on devices
        // with no maps app.
        if (mapIntent.resolveActivity(mMessageTextView.getContext().getPackageManager()) != null) {
            mMessageTextView.getContext().startActivity(mapIntent);
        }
        return true;
    }
}
