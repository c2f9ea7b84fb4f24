/*
 * A Volley GET that decodes the body into an ImageData on a worker thread and passes it to the
 * listener; headers are fetched from the BuilderListener each time Volley asks.
 */
package com.mitanix.dimelosdk.helpers.Image;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mitanix.dimelosdk.helpers.BitmapHelper;

import java.util.Map;

/**
 * Downloads an image with the headers the BuilderListener gives at send time.
 */
public class ImageRequest extends Request<ImageData> {

    public interface BuilderListener {
        Map<String, String> getHeaders();
    }

    /** Decodes one image at a time, as Volley's own ImageRequest does, to limit memory use. */
    private static final Object DECODE_LOCK = new Object();

    private final BuilderListener builderListener;
    private final Response.Listener<ImageData> listener;

    public ImageRequest(String url, BuilderListener builderListener, Response.Listener<ImageData> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.builderListener = builderListener;
        this.listener = listener;
    }

    /**
     * Volley calls this at send time, so headers changed after construction still apply.
     */
    @Override
    public Map<String, String> getHeaders() {
        return builderListener.getHeaders();
    }

    @Override
    protected Response<ImageData> parseNetworkResponse(NetworkResponse response) {
        synchronized (DECODE_LOCK) {
            try {
                Bitmap bitmap = BitmapHelper.getBitmap(response.data);
                // A body that yields no bitmap is reported as a ParseError rather than an
                // ImageData without a bitmap.
                if (bitmap == null) {
                    return Response.error(new ParseError(response));
                }
                // The undecoded bytes are kept so ImageData can read the format from them.
                return Response.success(new ImageData(bitmap, response.data), HttpHeaderParser.parseCacheHeaders(response));
            } catch (OutOfMemoryError e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    @Override
    protected void deliverResponse(ImageData response) {
        listener.onResponse(response);
    }
}
