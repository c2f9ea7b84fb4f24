package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.collection.LruCache;

import com.mitanix.dimelosdk.helpers.Image.CachedImageRequest;
import com.mitanix.dimelosdk.helpers.Image.ImageData;

/**
 * Image cache whose limit is counted in bytes, because sizeOf reports each entry's memory use
 * rather than 1 per entry.
 */
public class LruImageCache extends LruCache<String, ImageData> implements CachedImageRequest.ImageCache {

    public LruImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public ImageData getImageData(String url) {
        return get(url);
    }

    @Override
    public void putImageData(String url, ImageData imageData) {
        put(url, imageData);
    }

    public LruImageCache(Context context) {
        this(getCacheSize(context));
    }

    /**
     * Budget of three full-screen ARGB_8888 bitmaps. For example, 1080 x 1920 x 4 = 8,294,400
     * bytes per screen, and times 3 gives 24,883,200.
     */
    public static int getCacheSize(Context ctx) {
        final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        // 4 times the size of bitmap ARGB_8888
        final int screenBytes = screenWidth * screenHeight * 4;

        return screenBytes * 3;
    }

    // Default implementation counts the number of items in cache.
    // We want cache limits to deal with total size in memory occupied by images.

    @Override
    protected int sizeOf(String key, ImageData value) {
        // Counts the decoded pixels and the raw bytes together, so both copies are charged against
        // the byte limit.
        return value.bitmap.getRowBytes() * value.bitmap.getHeight() + value.raw.length;
    }
}
