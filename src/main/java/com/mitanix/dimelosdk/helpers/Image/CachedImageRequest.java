package com.mitanix.dimelosdk.helpers.Image;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

/**
 * Loads images by URL through an in-memory cache, like Volley's ImageLoader but returning the raw
 * bytes with the bitmap.
 */
public class CachedImageRequest {

    public interface ImageCache {
        ImageData getImageData(String url);

        void putImageData(String url, ImageData imageData);
    }

    /**
     * onResponse(data, true) is a cache hit; onResponse(null, true) means a download has started;
     * onResponse(data, false) delivers the download.
     */
    public interface RequestListener extends Response.ErrorListener {
        void onResponse(ImageData imageData, boolean isImmediate);
    }

    public static class RequestConfiguration {
        public ImageRequest.BuilderListener builderListener;
    }

    private final RequestConfiguration configuration;
    private final RequestQueue requestQueue;
    private final ImageCache cache;

    public CachedImageRequest(RequestConfiguration configuration, RequestQueue requestQueue, ImageCache cache) {
        this.configuration = configuration;
        this.requestQueue = requestQueue;
        this.cache = cache;
    }

    public void get(final String url, final RequestListener listener) {
        ImageData cached = cache.getImageData(url);
        if (cached != null) {
            listener.onResponse(cached, true);
            return;
        }
        listener.onResponse(null, true);
        requestQueue.add(new ImageRequest(url, configuration.builderListener, imageData -> {
            cache.putImageData(url, imageData);
            listener.onResponse(imageData, false);
        }, listener));
    }
}
