/*
 * A Volley request whose result is the response body exactly as received.
 */
package com.mitanix.dimelosdk.helpers.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Delivers the response body as it came, leaving decoding to the listener.
 */
public class ByteArrayMitanixRequest extends MitanixRequest<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public ByteArrayMitanixRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Nothing here can fail, so errors come only from the network or HTTP status; cache
        // headers still reach the disk cache.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
