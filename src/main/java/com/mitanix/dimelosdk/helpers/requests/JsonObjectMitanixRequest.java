/*
 * A Volley request with an optional JSON body that yields a JSONObject; the response is inflated
 * if compressed, decoded and parsed, and any failure becomes a ParseError for the error listener.
 */
package com.mitanix.dimelosdk.helpers.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON object (or no body) and parses the response as a JSON object. A compressed
 * response is inflated here, because a request that sets Accept-Encoding itself gets the body as
 * sent.
 */
public class JsonObjectMitanixRequest extends MitanixRequest<JSONObject> {

    private final JSONObject mBody;
    private final Response.Listener<JSONObject> mListener;

    public JsonObjectMitanixRequest(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body selects GET and any other body selects POST; the other constructor takes any
        // method.
        this(body == null ? Method.GET : Method.POST, url, body, listener, errorListener);
    }

    public JsonObjectMitanixRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mBody = body;
        mListener = listener;
    }

    @Override
    public byte[] getBody() {
        // Serialized as UTF-8 each time Volley asks; null sends no body.
        return mBody == null ? null : mBody.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A missing header or any other encoding leaves the bytes untouched; the comparison
            // ignores case, so GZIP also inflates.
            String encoding = response.headers.get("Content-Encoding");
            byte[] data = response.data;
            if ("gzip".equalsIgnoreCase(encoding) || "deflate".equalsIgnoreCase(encoding)) {
                data = inflate(data, encoding);
            }
            // The charset comes from Content-Type, defaulting to UTF-8, and applies to the
            // inflated bytes.
            String json = new String(data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // An empty body or a JSON array throws JSONException and ends as a ParseError.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    private static byte[] inflate(byte[] data, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // InflaterInputStream expects zlib-wrapped data; input it cannot read throws an
        // IOException, which becomes a ParseError.
        try (InputStream in = "gzip".equalsIgnoreCase(encoding) ? new GZIPInputStream(new ByteArrayInputStream(data)) : new InflaterInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[4096];
            int len;
            // Copies in 4096-byte chunks until read returns -1; the stream closes even when
            // reading throws.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return out.toByteArray();
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
