/*
 * Receives the result of an image-attachment preview load started by RcMessageViewHolder and
 * updates that holder's views. onPreExecute switches the flipper to child 0. onSuccess sizes the
 * layout from the attachment, shows the bitmap and switches to child 1, keeping the spinner and
 * icon visible until the message is synced with the server. onTaskStartWaiting and onError leave
 * the views unchanged.
 */
package com.mitanix.dimelosdk.main;

import android.view.View;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.helpers.Image.ImageData;

class AttachmentPreviewCallback implements DataManager.AttachmentViewUpdaterCallback {

    final RcMessageViewHolder owner;
    final Attachment attachment;
    final Message message;

    AttachmentPreviewCallback(RcMessageViewHolder owner, Attachment attachment, Message message) {
        this.owner = owner;
        this.attachment = attachment;
        this.message = message;
    }

    @Override
    public void onSuccess(ImageData result, boolean requiresRecycle) {
        owner.resizeLayoutIfNeeded(attachment);
        // Recycling is left to the holder, which keeps this bitmap for a later recycle only when
        // requiresRecycle is true.
        owner.setBitmap(result.bitmap, owner.mAttachmentImageView, requiresRecycle, !message.syncedWithServer);
        owner.mAttachmentLayout.setDisplayedChild(1);
        owner.mProgressSpinner.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);
        owner.iconImageView.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);
        owner.mAttachmentImageView.setOnClickListener(view -> owner.mChat.displayAttachementFullScreen(view, attachment));
    }

    @Override
    public void onTaskStartWaiting() {
    }
    @Override
    public void onError(MitanixConnection.MitanixError err) {
    }
    @Override
    public void onPreExecute() {
        owner.mAttachmentLayout.setDisplayedChild(0);
    }
}
