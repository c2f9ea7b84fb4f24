/*
 * Shows device images from a MediaStore cursor as a gallery where at most one item is selected. A
 * click calls selectAndNotify, which reports the item being left to the listener, updates the
 * selection fields and asks RecyclerView to rebind the old and new rows. Rebinding the selected
 * row is what calls onSelected. Images load through Glide from the content URI on Android Q and
 * later, and from the DATA column path before that.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.glide.Glide;

public class GalleryCursorAdapter extends CursorRecyclerViewAdapter<GalleryCursorAdapter.ViewHolder> {

    private final GalleryCursorListener mOnClickListener;
    /**
     * Position of the selected row, or -1 when none; selectedPathOrUri holds that row's URI or
     * path alongside it.
     */
    private int selectedItem;
    private Object selectedPathOrUri;

    public GalleryCursorAdapter(Cursor cursor, GalleryCursorListener onClickListener) {
        super(cursor);
        mOnClickListener = onClickListener;
        selectedItem = -1;
        selectedPathOrUri = null;
    }

    /**
     * Prefers a string the host defines under the legacy key s and logs that the rc_ prefixed key
     * should be used. Otherwise it returns the SDK default.
     */
    private String getString(Context context, String s, int defaultStringId) {
        int itemStringId = context.getResources().getIdentifier(s, "string", context.getPackageName());

        if (itemStringId != 0) {
            DimeLog.w(s + " key is deprecated, please use rc_" + s);
            return context.getString(context.getResources().getIdentifier(s, "string", context.getPackageName()));
        }

        return context.getString(defaultStringId);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mitanix_row_gallery_linear, parent, false);

        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mImageView;
        public final View mImageClickableFrame;

        public ViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.image);
            mImageClickableFrame = view.findViewById(R.id.image_clickable_frame);
        }
    }

    /**
     * Selects an item and notifies the interested view holders.
     * We expect to have one item selected at a time (0 or 1)
     * This method then notifies the previously selected view holder that the item has been unselected
     * and notifies the newly selected view holder.
     */
    void selectAndNotify(int position, Object item) {
        // Example: with row 3 selected, clicking row 5 rebinds 3, calls onUnselected(old, true),
        // then selects 5 and rebinds it. Clicking 5 again rebinds 5, calls onUnselected(old,
        // false) and leaves nothing selected.
        if (this.selectedItem != -1) {
            notifyItemChanged(this.selectedItem);
            if (selectedPathOrUri != null) {
                mOnClickListener.onUnselected(selectedPathOrUri, this.selectedItem != position);
            }
        }

        if (this.selectedItem == position) {
            this.selectedItem = -1;
            this.selectedPathOrUri = null;
        } else {
            this.selectedItem = position;
            this.selectedPathOrUri = item;
            notifyItemChanged(this.selectedItem);
        }
    }

    /**
     * Passing the current position takes the toggle-off branch and clears any selection; with
     * nothing selected it changes nothing.
     */
    public void unselectedAllView() {
        selectAndNotify(selectedItem, null);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position, Cursor cursor) {
        // Each row's content URI is built from the image's _ID under the external images
        // collection.
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
        int imageId = cursor.getInt(columnIndex);

        final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
        final Object uriItem = uri;

        final String pathResult = DMXUtils.getPathFromUri(viewHolder.mImageView.getContext(), uri);

        if (mOnClickListener != null) {
            viewHolder.mImageClickableFrame.setOnClickListener(view -> {
                selectAndNotify(position, uri == null ? pathResult : uri);
            });

            // onSelected fires whenever the selected row is bound. That includes the rebind
            // requested by selectAndNotify and any later rebind while the row stays selected, so
            // the listener may hear it more than once.
            if (selectedItem == position) {
                viewHolder.itemView.setSelected(true);
                mOnClickListener.onSelected(uriItem != null ? uriItem : pathResult);
            } else {
                viewHolder.itemView.setSelected(false);
            }
        }

        viewHolder.mImageView.setContentDescription(getString(viewHolder.mImageView.getContext(), "row_gallery_img", R.string.rc_row_gallery_img));

        if (!Glide.isSetup())
            Glide.setModulesEnabled(false);

        Glide.with(viewHolder.mImageView.getContext())
                .load(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? uriItem : "file://" + pathResult)
                .fitCenter()
                .centerCrop()
                .placeholder(R.drawable.gallery_placeholder)
                .into(viewHolder.mImageView);

    }

    public interface GalleryCursorListener {
        void onSelected(Object pathOrUri);

        void onUnselected(Object pathOrUri, boolean hasSelectedOtherItem);
    }
}
