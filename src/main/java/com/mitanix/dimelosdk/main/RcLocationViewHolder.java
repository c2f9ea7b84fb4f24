/*
 * Renders one chat message that carries a location, either as a static map image or as a tappable
 * address link, and offers a delete menu on it. bindViewHolder picks the display mode, saves the
 * address strings that displayLocationAsUrl reads, and attaches click and context-menu listeners.
 * Map bytes are downloaded once and cached on the message's location, so later binds reuse them. A
 * long press runs onCreateContextMenu, and onDismiss later undoes its changes. A confirmed delete
 * ends in deleteMapsMessageCallback, which swaps the view to the deleted-message bubble.
 */
package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONObject;

public class RcLocationViewHolder extends RcMitanixChatAdapter.MitanixViewHolder implements View.OnCreateContextMenuListener, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    public static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap?center=%.6f,%.6f&size=%dx%d&markers=color:red|%.6f,%.6f&key=%s&language=%s";
    protected final View mMessageTextViewPlaceholder;
    protected final AppCompatTextView mMessageTextView;
    protected final AppCompatImageView mMessageMapImageView;
    protected final View mStaticMapContainer;
    protected final AppCompatTextView mDateTextView;
    protected final AppCompatTextView hourTextView;
    protected final LinearLayoutCompat dateContainer;
    protected final AppCompatImageView mLocationMessageErrorIcon;
    Message mMessage;
    Chat mChat;
    LinearLayoutCompat mBackgroundMessageLocation;
    View rootView;
    private RcFragment.Customization mCustomization;
    protected Mitanix.MitanixInternal mApiInstance;
    private String address;
    private String encodedAddress;

    public RcLocationViewHolder(View itemView, RcFragment.Customization customization, Mitanix.MitanixInternal apiInstance, Chat chat) {
        super(itemView);

        mMessageTextViewPlaceholder = itemView.findViewById(R.id.text_placeholder);
        mMessageTextView = itemView.findViewById(R.id.text);
        mMessageMapImageView = itemView.findViewById(R.id.map_container);
        mStaticMapContainer = itemView.findViewById(R.id.static_map_container);
        mDateTextView = itemView.findViewById(R.id.date);
        hourTextView = itemView.findViewById(R.id.hour);
        dateContainer = itemView.findViewById(R.id.date_container);
        mLocationMessageErrorIcon = itemView.findViewById(R.id.mitanix_user_location_message_error_icon);

        // mutate() runs before the color filter so that the error tint changes only this icon and
        // not other views whose drawables share the same resource state.
        Drawable errorIconDrawable = mLocationMessageErrorIcon.getDrawable();
        errorIconDrawable.mutate();
        mCustomization = customization;
        mApiInstance = apiInstance;
        errorIconDrawable.setColorFilter(mCustomization.errorIconColor, PorterDuff.Mode.SRC_IN);

        mChat = chat;

        mBackgroundMessageLocation = itemView.findViewById(R.id.backgroundMessageLocation);
        this.rootView = itemView;
    }

    /**
     * Holds the most recent Glide request for the map image. It is replaced on every load, whether
     * from cached bytes or from a finished download.
     */
    private BitmapRequestBuilder mapBitmapRequestBuilder;

    @Override
    protected void bindViewHolder(Message message, int position) {
        toggleDate(message, mDateTextView, hourTextView, dateContainer, position, mCustomization);
        mMessage = message;

        // With no address, the label "Google Maps" is used for both the link text and the search
        // query. When the encoding yields null, the query falls back to "lat,lng" instead.
        String address = message.location.address == null ? "Google Maps" : message.location.address;
        this.address = address;
        this.encodedAddress = Uri.encode(address);
        if (this.encodedAddress == null) {
            this.encodedAddress = message.location.lat + "," + message.location.lng;
        }

        // An errored message shows the tinted error icon with a retry dialog attached. The icon is
        // hidden otherwise, so a recycled holder doesn't keep the previous message's error state.
        if (message.isErrored) {
            mLocationMessageErrorIcon.setVisibility(View.VISIBLE);
            addRetryDialogToMessage(message,mLocationMessageErrorIcon,null);
        } else {
            mLocationMessageErrorIcon.setVisibility(View.GONE);
        }

        // The map is shown only for a message that isn't remotely deleted and has a static map
        // URL. A deleted message gets the deleted-message bubble, any other the location link.
        if (!message.isRemotelyDeleted() && message.location.staticMapsUrl != null) {
            mMessageTextViewPlaceholder.setVisibility(View.GONE);
            mStaticMapContainer.setVisibility(View.VISIBLE);
            Mitanix.disableGlideModules();
            mStaticMapContainer.setVisibility(View.VISIBLE);
            // The first bind downloads the image through the data manager. Any later bind of the
            // same message loads the cached bytes directly, with no network call.
            if (message.location.staticMapsBitmapData == null) {
                mApiInstance.dataManager.getStaticMaps(message.location.staticMapsUrl, new MitanixConnection.ImageDownloadCallback<ImageData>() {
                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public void onPostExecute(ImageData result, boolean mustRunTaskAgain) {
                        // The bytes are stored on the message captured at bind time, not on
                        // mMessage, so they stay with the message that requested them. The map is
                        // drawn only while this holder still shows that message.
                        message.location.staticMapsBitmapData = result.raw;
                        // The bytes were stored above before this check, so a later rebind of the
                        // message finds them cached even if this holder has moved on.
                        if (mMessage != message) return;
                        mapBitmapRequestBuilder = Glide.with(mMessageMapImageView.getContext())
                                .load(result.raw)
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop();
                        if (mapBitmapRequestBuilder != null) {
                            mapBitmapRequestBuilder.into(mMessageMapImageView);
                        }
                    }

                    @Override
                    public void onPostExecuteError(MitanixConnection.MitanixError error) {
                        // If the static map can't be fetched, the location is shown as a text link
                        // instead, unless the holder was rebound to another message meanwhile.
                        if (mMessage == message) displayLocationAsUrl();
                    }

                    @Override
                    public void onStartWaiting() {

                    }
                });
            } else {
                mapBitmapRequestBuilder = Glide.with(mMessageMapImageView.getContext())
                        .load(message.location.staticMapsBitmapData)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop();
                if (mapBitmapRequestBuilder != null) {
                    mapBitmapRequestBuilder.into(mMessageMapImageView);
                }
            }
        } else if (message.isRemotelyDeleted()) {
            mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
            mStaticMapContainer.setVisibility(View.GONE);
            RcDeleteMessage.showDeletedMessage(mMessageTextView, mChat, mCustomization);
            applyBackground(mMessageTextViewPlaceholder,this.mCustomization.getUserMessageDeleteBubbleDrawable(this.itemView.getContext()));
        } else {
            displayLocationAsUrl();
        }
        // Opens a geo URI in whatever app can handle it. Nothing happens when no activity
        // resolves, which avoids an ActivityNotFoundException.
        mMessageMapImageView.setOnClickListener(v -> {
            Uri gmmIntentUri = mapUri(message);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            if (mapIntent.resolveActivity(mMessageMapImageView.getContext().getPackageManager()) != null) {
                mMessageMapImageView.getContext().startActivity(mapIntent);
            }
        });
        // The delete menu is offered only inside the deletion time window, for a message not
        // already deleted, and when the source enables remote deletion. Otherwise a menu left by
        // the holder's previous message is removed.
        if (isDeletable(message)) {
            mMessageMapImageView.setOnCreateContextMenuListener(this);
        } else {
            mMessageMapImageView.setOnCreateContextMenuListener(null);
            mMessageTextView.setOnCreateContextMenuListener(null);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Highlights the cell and hides the chat footer while the menu is open. It also removes
        // the link movement method and the map click listener, so the long press doesn't also open
        // the link or the map. onDismiss restores all of these.
        mBackgroundMessageLocation.setBackgroundColor(mCustomization.selectedMessageCellBackgroundColor);
        mChat.changeFooterVisibility(false);
        mMessageTextView.setMovementMethod(null);
        mMessageMapImageView.setOnClickListener(null);
        RcDeleteMessage.setShowMenuVisibility(true);
        // The holder passes itself as both the item-click and the dismiss listener, so
        // onMenuItemClick and onDismiss receive this menu's events.
        RcDeleteMessage.createMenu(v, this,this, true, false, Gravity.RIGHT, mMessage.isRatableMessage);
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        mBackgroundMessageLocation.setBackgroundColor(Color.TRANSPARENT);
        mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The footer is shown again only when the input bar isn't hidden. The menu-visibility flag
        // is also reset only in that case, so while the bar is hidden it stays set from
        // onCreateContextMenu.
        if (!mChat.isInputBarHidden()) {
            mChat.changeFooterVisibility(true);
            RcDeleteMessage.setShowMenuVisibility(false);
        }

        // Unlike the listener set in bindViewHolder, this one reads mMessage when tapped, so it
        // targets whatever message the holder shows at that moment.
        mMessageMapImageView.setOnClickListener((View v) -> {
            Uri gmmIntentUri = mapUri(mMessage);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            if (mapIntent.resolveActivity(mMessageMapImageView.getContext().getPackageManager()) != null) {
                mMessageMapImageView.getContext().startActivity(mapIntent);
            }
        });

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the delete item is handled: it opens a confirmation dialog that reports to
        // deleteMapsMessageCallback. Returning false for any other item leaves it to other
        // handlers.
        if (menuItem.getItemId() == R.id.delete) {
            mChat.showDialog(this.deleteMapsMessageCallback, mMessage);
            return true;
        }
        return false;
    }

    /** The map's geo query: the encoded address, or the coordinates when there is none. */
    private static Uri mapUri(Message message) {
        // Example: lat 48.85, lng 2.35 and address "Rue A" give "geo:48.85,2.35?q=Rue%20A". With
        // no address the query repeats the coordinates, "q=48.85,2.35".
        return Uri.parse("geo:" + message.location.lat + "," + message.location.lng + "?q=" + (message.location.address == null ? message.location.lat + "," + message.location.lng : Uri.encode(message.location.address)));
    }

    /** Inside the deletion time window, not already deleted, and the source enables remote deletion. */
    private boolean isDeletable(Message message) {
        // The time-window check uses the message date, and remote deletion must also be enabled in
        // the data manager's source info. All three conditions must hold.
        return DMXUtils.isValidMessageToDelete(message.date) && !message.isRemotelyDeleted && mApiInstance.dataManager.getSourceInfo().isEnableRemoteDeletion();
    }

    /**
     * Relies on address and encodedAddress set by bindViewHolder, so it must run after a bind. It
     * is reached when there is no static map URL, or when the map download fails.
     */
    private void displayLocationAsUrl() {
        mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
        mStaticMapContainer.setVisibility(View.GONE);

        // The query uses the percent-encoded address, while the visible text is HTML-escaped. A
        // "<" or "&" in the address therefore shows literally and can't inject markup.
        String linkText = "<a href='https://www.google.com/maps/search/?api=1&query=" + encodedAddress + "'><u>" + Html.escapeHtml(address) + "</u></a>";

        Spanned text = Html.fromHtml(linkText, Html.FROM_HTML_MODE_COMPACT);
        // The default bubble is recolored in place, which assumes the rc_user_message_bubble
        // resource inflates to a GradientDrawable. Otherwise the customization supplies the whole
        // drawable.
        if(mCustomization.isDefaultUserMessageBubble()){
            mMessageTextViewPlaceholder.setBackgroundResource(R.drawable.rc_user_message_bubble);
            GradientDrawable gradientDrawable = (GradientDrawable) mMessageTextViewPlaceholder.getBackground();
            gradientDrawable.setColor(mCustomization.userMessageBackgroundColor);
            mMessageTextViewPlaceholder.setBackground(gradientDrawable);
        }else{
            applyBackground(mMessageTextViewPlaceholder,mCustomization.getUserMessageBubbleDrawable(this.itemView.getContext()));
        }

        // The typeface is replaced only when a custom font exists and differs from the current
        // one. A holder rebound with the same font skips the call.
        if (mCustomization.messageFont != null && mMessageTextView.getTypeface() != mCustomization.messageFont) {
            mMessageTextView.setTypeface(mCustomization.messageFont);
        }

        RcFragment.Customization.Padding padding = mCustomization.userMessageBubblePadding;
        // Without configured padding, the placeholder keeps whatever padding it already has.
        if (padding != null) {
            mMessageTextViewPlaceholder.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }

        // Auto-linking is turned off so that it can't rebuild the spans and drop the anchor built
        // above. LinkMovementMethod is what makes that anchor respond to taps.
        mMessageTextView.setAutoLinkMask(0);
        mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.messageTextSize);
        mMessageTextView.setTextColor(mCustomization.userMessageTextColor);
        mMessageTextView.setLinkTextColor(mCustomization.userMessageTextColor);
        mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The same delete conditions as for the map.
        if (isDeletable(mMessage)) {
            mMessageTextView.setOnCreateContextMenuListener(this);
        }
        mMessageTextView.setText(text);
    }

    /**
     * Receives the result of the deletion dialog opened from onMenuItemClick. It acts on mMessage,
     * the message bound when the result arrives.
     */
    private final DataManager.DeleteMessageViewUpdaterCallback<JSONObject> deleteMapsMessageCallback = new DataManager.DeleteMessageViewUpdaterCallback<JSONObject>() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onTaskStartWaiting() {

        }

        @Override
        public void onSuccess(JSONObject result) {
            // Marks the message deleted and redraws the holder the same way bindViewHolder's
            // deleted branch does: the map is hidden, and the placeholder shows the deleted text
            // on the delete bubble.
            mMessage.setRemotelyDeleted(true);
            mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
            mStaticMapContainer.setVisibility(View.GONE);
            mMessageTextViewPlaceholder.setVisibility(View.VISIBLE);
            RcDeleteMessage.showDeletedMessage(mMessageTextView, mChat, mCustomization);
            applyBackground(mMessageTextViewPlaceholder, mCustomization.getUserMessageDeleteBubbleDrawable(itemView.getContext()));
        }

        @Override
        public void onError(final Message message, MitanixConnection.MitanixError error) {
            /* Nothing */
        }
    };
}
