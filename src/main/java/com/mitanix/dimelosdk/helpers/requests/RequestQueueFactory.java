/*
 * Builds the SDK's Volley queue, with a disk cache under the app cache directory and a HurlStack
 * network, plus a hook that sees each request first.
 */
package com.mitanix.dimelosdk.helpers.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class RequestQueueFactory {

    public interface OnPreAddRequestListener {
        void onPreAddRequest(Request<?> request);
    }

    /**
     * A started queue, as Volley.newRequestQueue builds it, that calls the listener with each
     * request just before adding it.
     */
    public static RequestQueue newRequestQueue(Context context, final OnPreAddRequestListener listener) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "mitanix_volley")), new BasicNetwork(new HurlStack())) {
            @Override
            public <T> Request<T> add(Request<T> request) {
                // Runs on the caller's thread before queueing, so the listener can still change
                // the request; if it throws, the request is not added.
                listener.onPreAddRequest(request);
                return super.add(request);
            }
        };
        // Without start the dispatchers never run, so queued requests would never be sent.
        queue.start();
        return queue;
    }
}
