/*
 * Binds one chat message into a row: bindViewHolder fills the text bubble, then the attachment
 * area, then overrides both for remotely deleted messages, and finally sets the date and, for
 * ratable messages, the rating buttons. manageAttachmentDisplay formats each attachment's size and
 * picks a cell. Images, and documents or videos with a preview URL, get the large cell; anything
 * else gets the small tinted-icon cell. Large-cell previews arrive asynchronously from the data
 * manager through AttachmentViewUpdaterCallback instances, either AttachmentPreviewCallback or an
 * inline callback, which size the image and footer layouts and show flipper child 1. Bitmaps reach
 * the image view through setBitmap, which shares bitmapToRecycle across calls so that at most one
 * owned bitmap is kept and it is recycled when the next one arrives.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.helpers.Image.ImageData;

import java.text.NumberFormat;

/**
 * Base class for holding a message in the chat list.
 */
public abstract class RcMessageViewHolder extends RcMitanixChatAdapter.MitanixViewHolder {
    /**
     * Layout of the thumbnail image displayed within the message
     */
    protected final ViewFlipper mAttachmentLayout;
    protected final LinearLayoutCompat mContainerMessageTextView;
    protected final LinearLayoutCompat mImageViewContainer;
    protected final View big_cell_view;
    protected final View small_cell_view;
    protected final CardView cardViewImage;
    protected final View mMessageTextViewPlaceholder;
    /**
     * The main TextView to display the message's text
     */
    protected final AppCompatTextView mMessageTextView;
    /**
     * The view displayed by default during the download of a thumbnail
     */
    protected final View mProgressSpinner;
    /**
     * The container in which the attachment thumbnail is contained
     */
    protected final View mAttachmentBackgroundLayout;
    /**
     * The bubble's thumbnail ImageView
     */
    protected final AppCompatImageView mAttachmentImageView;
    protected final AppCompatImageView mAttachmentReloadImageView;
    /**
     * TextView displaying the message's creation date
     */
    protected final AppCompatTextView mDateTextView;
    protected final AppCompatTextView hourTextView;
    protected final LinearLayoutCompat dateContainer;
    /**
     * TextView displaying the name of a file
     */
    protected final AppCompatTextView fileNameTextView;
    protected final AppCompatTextView gifLabel;
    protected final LinearLayoutCompat gifView;
    private final AppCompatImageView thumbsUpButton;
    private final AppCompatImageView thumbsDownButton;
    private final AppCompatButton tellUsMoreButton;
    /**
     * TextView displaying the name of a file
     */
    protected final AppCompatTextView secondFileNameTextView;
    /**
     * TextView displaying the size of a file
     */
    protected final AppCompatTextView sizeTextView;
    /**
     * The bubble's footer view
     */
    protected final LinearLayoutCompat footerView;
    /**
     * ImageView for the icon representing a file
     */
    protected final AppCompatImageView iconImageView;
    protected final AppCompatImageView second_icon;
    /**
     * LinearLayout containing all the Message elements
     */
    protected final LinearLayoutCompat rowRoot;
    protected Chat mChat;
    protected Mitanix.MitanixInternal mApiInstance;
    protected RcFragment.Customization mCustomization;
    /**
     * Message last bound by bindViewHolder; null until the first bind.
     */
    protected Message mMessage;
    /**
     * Bitmap owned by this holder that must be recycled when setBitmap receives the next one; null
     * when nothing is owned.
     */
    protected Bitmap bitmapToRecycle;
    /**
     * Divisors for size labels: 1024 bytes per kilobyte unit and 1048576 (1024 × 1024) bytes per
     * megabyte unit.
     */
    private static final int BYTE_TO_KO = 1024;
    private static final int BYTE_TO_MO = 1048576;

    public RcMessageViewHolder(View itemView, final Chat chat,RcFragment.Customization customization,Mitanix.MitanixInternal api) {
        super(itemView);
        mChat = chat;
        mCustomization = customization;
        mApiInstance = api;
        mMessageTextViewPlaceholder = itemView.findViewById(R.id.text_placeholder);
        mMessageTextView = itemView.findViewById(R.id.text);
        mAttachmentLayout= itemView.findViewById(R.id.attachment_layout);
        big_cell_view = itemView.findViewById(R.id.big_cell_view);
        small_cell_view = itemView.findViewById(R.id.small_cell_view);
        mAttachmentBackgroundLayout = itemView.findViewById(R.id.image_bubble_background);
        mAttachmentImageView = itemView.findViewById(R.id.image);
        cardViewImage = itemView.findViewById(R.id.card_view_image);
        mAttachmentReloadImageView = itemView.findViewById(R.id.reload_image);
        mContainerMessageTextView = itemView.findViewById(R.id.container_message_textView);
        mImageViewContainer = itemView.findViewById(R.id.container_message_image);
        //labels & contentDescriptions
        mAttachmentImageView.setContentDescription(Mitanix.getInstance().getString(mAttachmentImageView.getContext(), "attachment_img", R.string.rc_attachment_img));
        mAttachmentReloadImageView.setContentDescription(Mitanix.getInstance().getString(mAttachmentImageView.getContext(), "reload_img", R.string.rc_reload_img));

        mProgressSpinner = itemView.findViewById(R.id.progress_spinner);
        mDateTextView = itemView.findViewById(R.id.date);
        hourTextView = itemView.findViewById(R.id.hour);
        dateContainer = itemView.findViewById(R.id.date_container);
        fileNameTextView = itemView.findViewById(R.id.file_name);
        gifView = itemView.findViewById(R.id.gif_view);
        gifLabel = itemView.findViewById(R.id.gif_label);

        thumbsUpButton = itemView.findViewById(R.id.thumbs_up);
        thumbsDownButton = itemView.findViewById(R.id.thumbs_down);
        tellUsMoreButton = itemView.findViewById(R.id.tell_us_more);

        if(!mCustomization.isDefaulAgentMessageBubble()){
            // Only a non-default agent bubble changes the GIF label: its bottom margin becomes the
            // custom bubble bottom padding minus 8. The cast requires the label's parent to be a
            // LinearLayoutCompat, otherwise it throws ClassCastException.
            LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) gifLabel.getLayoutParams();
            params.setMargins(0, 0, 0, mCustomization.agentMessageBubblePadding.bottom-8);
            gifLabel.setLayoutParams(params);
        }
        secondFileNameTextView = itemView.findViewById(R.id.second_file_name);
        sizeTextView = itemView.findViewById(R.id.size);
        footerView = itemView.findViewById(R.id.footerView);

        iconImageView = itemView.findViewById(R.id.icon);
        second_icon = itemView.findViewById(R.id.second_icon);
        rowRoot = itemView.findViewById(R.id.row_root);
        mMessage = null;
    }
    /**
     * Copies every pixel as packed ARGB ints into a new ARGB_8888 bitmap of the same size, leaving
     * the source untouched and not recycled. The temporary array holds width × height ints, so a
     * 1000 × 1000 image needs one million entries.
     */
    private Bitmap RGB565toARGB888(Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

    private void manageAttachmentDisplay(final Message message) {
        // The footer starts visible for each bind; the image branch hides it again below.
        footerView.setVisibility(View.VISIBLE);
        for (final Attachment attachment : message.attachments.getList()) {
            String size = "";
            // A new formatter is made per attachment, capped at two fraction digits and using the
            // default locale's grouping and decimal separators.
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(2);
            // Lengths of at least 1048576 bytes use the megabyte label and all others the kilobyte
            // label. For example, 1572864 bytes shows 1.5, 1500000 bytes shows 1.43 in megabytes,
            // and 500 bytes shows 0.49 in kilobytes.
            if(attachment.length >= BYTE_TO_MO){
                double attachMbLength = attachment.length/(double) BYTE_TO_MO;
                size = formatter.format(attachMbLength)+" "+itemView.getContext().getResources().getString(R.string.rc_attachment_size_label_megabyte_unit);
            }else{
                double attachKbLength = attachment.length/(double) BYTE_TO_KO;
                size = formatter.format(attachKbLength)+" "+itemView.getContext().getResources().getString(R.string.rc_attachment_size_label_kilobyte_unit);
            }
            secondFileNameTextView.setText(attachment.fileName);
            sizeTextView.setText(size);
            // The combined name-and-size label is shown first; the image branch hides it again.
            fileNameTextView.setText(attachment.fileName + " - " + size);
            fileNameTextView.setVisibility(View.VISIBLE);
            iconImageView.setImageResource(attachment.icon);

            // Only user-sent messages recolor the footer name and size; for agent messages these
            // views keep their current color.
            if(message.isSenderUser()){
                secondFileNameTextView.setTextColor(mCustomization.userMessageTextColor);
                sizeTextView.setTextColor(mCustomization.userMessageTextColor);
            }
            // Opens the full-screen viewer for this attachment; for images,
            // AttachmentPreviewCallback sets the same listener again once the preview loads.
            mAttachmentImageView.setOnClickListener(view -> mChat.displayAttachementFullScreen(view, attachment));
            // Images use the large cell with the footer hidden, and the GIF badge is shown for
            // GIFs and explicitly hidden for other images.
            if (attachment.isImage()) {
                if(attachment.isGif()){
                    gifView.setVisibility(View.VISIBLE);
                }else{
                    gifView.setVisibility(View.GONE);

                }
                fileNameTextView.setVisibility(View.GONE);
                big_cell_view.setVisibility(View.VISIBLE);
                small_cell_view.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                // The data manager performs the load and reports to AttachmentPreviewCallback,
                // which updates this holder before loading and on success.
                mApiInstance.dataManager.getAttachmentPreview(message, attachment, itemView.getContext(), new AttachmentPreviewCallback(this, attachment, message));
            } else if (attachment.previewURL != null && (attachment.isDoc()  || attachment.isVideo())) {
                // Before loading and on error, the big cell shows the bundled placeholder
                // drawable. It is decoded here, so the holder owns it and passes it as recyclable.
                DataManager.AttachmentViewUpdaterCallback downloadCallback = new DataManager.AttachmentViewUpdaterCallback() {
                    @Override public void onError(MitanixConnection.MitanixError err){
                        big_cell_view.setVisibility(View.VISIBLE);
                        small_cell_view.setVisibility(View.GONE);
                        Bitmap bitmap = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.drawable.placeholder);
                        resizePreviewImageIfNeeded(bitmap,true, true);
                    }
                    @Override public void onPreExecute() {
                        big_cell_view.setVisibility(View.VISIBLE);
                        small_cell_view.setVisibility(View.GONE);
                        Bitmap bitmap = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.drawable.placeholder);
                        resizePreviewImageIfNeeded(bitmap,true, true);

                    }
                    // setBitmap recycles the placeholder that onPreExecute left in
                    // bitmapToRecycle, if any, before the downloaded preview replaces it.
                    @Override public void onSuccess(ImageData result, boolean requiresRecycle) {
                        mAttachmentLayout.setDisplayedChild(1);
                        big_cell_view.setVisibility(View.VISIBLE);
                        small_cell_view.setVisibility(View.GONE);
                        resizePreviewImageIfNeeded(result.bitmap, requiresRecycle, !message.syncedWithServer);
                        // The spinner stays over the preview until the message is synced with the
                        // server (set after the resize, which hides it).
                        mProgressSpinner.setVisibility(message.syncedWithServer ? View.GONE : View.VISIBLE);
                    }
                    @Override public void onTaskStartWaiting() {
                    }
                };
                mApiInstance.dataManager.getAttachmentPreview(message, attachment, itemView.getContext(), downloadCallback);

            }else{
                // The small cell shows a type icon tinted with the user or agent text color, with
                // the flipper on child 1 and the spinner hidden, since nothing is downloaded.
                big_cell_view.setVisibility(View.GONE);
                small_cell_view.setVisibility(View.VISIBLE);
                setColorIcon(attachment.icon,message.isSenderUser() ? mCustomization.userMessageTextColor : mCustomization.agentMessageTextColor);
                mAttachmentLayout.setDisplayedChild(1);
                mProgressSpinner.setVisibility(View.GONE);
                small_cell_view.setOnClickListener(view -> mChat.displayAttachementFullScreen(view, attachment));
            }

        }
    }

    /**
     * Sizes the thumbnail before an image preview is shown. With a known imageSize (index 0 width,
     * index 1 height) it applies the orientation rule of resizeThumbnailImage; otherwise it fixes
     * the height at rc_chat_attachment_height and keeps the current width. The background
     * container always wraps its content.
     */
    final void resizeLayoutIfNeeded(Attachment attachment) {
        ViewGroup.LayoutParams layoutParams = mAttachmentImageView.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsContainer = mAttachmentBackgroundLayout.getLayoutParams();
        if (attachment.imageSize != null) {
            resizeThumbnailImage(layoutParams, attachment.imageSize[0], attachment.imageSize[1],true);
        } else {
            layoutParams.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_attachment_height);
        }
        layoutParamsContainer.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParamsContainer.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        mAttachmentImageView.setLayoutParams(layoutParams);
        mAttachmentBackgroundLayout.setLayoutParams(layoutParamsContainer);
    }

    /**
     * Shows a preview bitmap in the large cell and sizes both the image view and the footer from
     * its dimensions. A null bitmap skips display and sizing, but the flipper still moves to child
     * 1 and the spinner is still hidden, so callers that need the spinner must set it afterwards.
     */
    private void resizePreviewImageIfNeeded(final Bitmap bitmap, final boolean recycle,boolean needToGenerateColorFilter) {
        ViewGroup.LayoutParams layoutParams = mAttachmentImageView.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsIcon = footerView.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsContainer = mAttachmentBackgroundLayout.getLayoutParams();
        if(bitmap != null){

            setBitmap(bitmap,mAttachmentImageView,recycle,needToGenerateColorFilter);
            resizeThumbnailImage(layoutParams, bitmap.getWidth(),bitmap.getHeight() ,true);
            resizeThumbnailImage(layoutParamsIcon, bitmap.getWidth(),bitmap.getHeight() ,false);
        }

        mAttachmentImageView.setLayoutParams(layoutParams);
        // CENTER_CROP fills the view's fixed side and crops the overflow rather than letterboxing
        // the image.
        mAttachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        footerView.setLayoutParams(layoutParamsIcon);

        mAttachmentLayout.setDisplayedChild(1);
        mProgressSpinner.setVisibility(View.GONE);

        layoutParamsContainer.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParamsContainer.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        mAttachmentBackgroundLayout.setLayoutParams(layoutParamsContainer);

    }

    /**
     * Fixes one side by orientation and lets the other wrap. A 400 × 300 or a square 300 × 300
     * image gets the maximum bubble width, while a 300 × 400 image gets rc_chat_attachment_height
     * as its height. Between them the two branches cover every size, so both params are always
     * rewritten.
     */
    private void resizeThumbnailImage(ViewGroup.LayoutParams layoutParams, int originalWidth, int originalHeight, boolean isImage) {
        // If the thumbnail is larger than it is high, resize it accordingly.
        // Otherwise, resize it according to its height.
        if (originalWidth >= originalHeight) {
            layoutParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_message_bubble_max_width);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (originalWidth < originalHeight) {
            layoutParams.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_attachment_height);
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Halves both dimensions with filtering, so 800 × 600 becomes 400 × 300. The source is
     * recycled only when a distinct bitmap comes back, so callers must stop using the argument
     * afterwards.
     */
    private Bitmap scaleDownIfNeeded(Bitmap image){
        int maxWidth = image.getWidth();
        int maxHeight = image.getHeight() / 2;
        Bitmap scaledDrawable = Bitmap.createScaledBitmap(image, maxWidth/2, maxHeight, true);
        if (scaledDrawable != image) {
            image.recycle();
        }
        return scaledDrawable;
    }

    /**
     * Displays a bitmap, recycling the previously kept one.
     * @param bitmapImage the bitmap to render
     * @param imageView the ImageView to display the image into
     * @param recycle true if bitmap can be recycled, false otherwise
     */
    final void setBitmap(final Bitmap bitmapImage, final AppCompatImageView imageView, final boolean recycle,boolean needToGenerateColorFilter) {
        // If we previously requested a bitmap to be recycled,
        // it is safe to recycle it now, before the new one's replacement.
        // NOTE: Bitmaps objects are only recycled once and are then set to null,
        // which ensures they are not reused aftewards.
        if (bitmapToRecycle != null) {
            bitmapToRecycle.recycle();
            bitmapToRecycle = null;
        }
        // With recycle false the caller keeps ownership, and this bitmap is neither tracked nor
        // recycled here.
        if (recycle) {
            // Keep the bitmap in mind to recycle it when a new one is received.
            bitmapToRecycle = bitmapImage;
        }
        imageView.setImageBitmap(bitmapImage);

    }

    private void setColorIcon(int drawableId, int colorFilter){
        // LightingColorFilter multiplies each channel by the color and then adds the same color,
        // clamped at 255. A black icon pixel therefore becomes exactly that color, and lighter
        // pixels come out brighter.
        LightingColorFilter lightingColorFilter = new LightingColorFilter(colorFilter, colorFilter);
        second_icon.setColorFilter(lightingColorFilter);
        second_icon.setImageResource(drawableId);
    }

    /**
     * Bind the view holder with a message
     *
     * @param message
     */
    @Override
    protected void bindViewHolder(final Message message, final int position) {
        mMessage = message;
        // Text part:
        if (message.text.isEmpty()) {
            mMessageTextViewPlaceholder.setVisibility(View.GONE);
        } else {
            mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
            mMessageTextView.setText(message.text);
            applyClickTextViewUrl(mMessageTextView);
        }

        // Attachments part:
        if (message.hasAttachments() && !message.isRemotelyDeleted) {
            mAttachmentLayout.setVisibility(View.VISIBLE);
            manageAttachmentDisplay(message);
        } else {
            mAttachmentLayout.setVisibility(View.GONE);
        }
        // This runs after the text step, so a deleted message always shows its bubble with the
        // deleted-message content and background, whatever its original text was.
        if (message.isRemotelyDeleted) {
            mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
            RcDeleteMessage.showDeletedMessage(mMessageTextView,mChat,mCustomization);
            applyBackground(mMessageTextViewPlaceholder, mCustomization.getUserMessageDeleteBubbleDrawable(itemView.getContext()));
        }
        // The date is set on every bind. The rating buttons are configured only for ratable
        // messages and are otherwise left untouched.
        toggleDate(message, mDateTextView, hourTextView, dateContainer, position, mCustomization);
        if(message.isRatableMessage){
            configureThumbsButtons(message,thumbsUpButton,thumbsDownButton,tellUsMoreButton);
        }
    }

}
