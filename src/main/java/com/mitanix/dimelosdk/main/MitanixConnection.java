/*
 * Sends the SDK's HTTP calls to the messaging API through a Volley request queue. Public methods
 * build a request and its listeners, then pass it to dispatchRequest, or dispatchImageRequest for
 * images. Those either add it to Volley at once or park it in mRequestWaitingQueue until the app
 * is registered and the device is online. The queue's pre-add hook announces network activity and
 * attaches the JWT. Finished requests call requestIsFinished, which announces the end and, on
 * success, releases the next waiting entry, so parked work drains one entry at a time. registerApp
 * is the gate: it is sent directly, moves mRegisterState from NOT_REGISTERED through REGISTERING
 * to REGISTERED, and its response updates unread counts, source info, the static sourceIsActive
 * flag and maxParallelOpenThreads.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.CachedImageRequest;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.helpers.Image.ImageRequest;
import com.mitanix.dimelosdk.helpers.requests.ByteArrayMitanixRequest;
import com.mitanix.dimelosdk.helpers.requests.MitanixRequest;
import com.mitanix.dimelosdk.helpers.requests.JsonObjectMitanixRequest;
import com.mitanix.dimelosdk.helpers.requests.RequestQueueFactory;
import com.mitanix.dimelosdk.utilities.DMXUtils;
import com.mitanix.dimelosdk.utilities.LruImageCache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MitanixConnection {

    /**
     * Registration states held in mRegisterState. NOT_REGISTERED is 0, so a new instance starts
     * unregistered because the int field defaults to 0.
     */
    private static final int REGISTERING = 1;
    public static final int REGISTERED = 2;
    static final int NOT_REGISTERED = 0;
    /**
     * Static, so every instance shares it. It is set from the "active" field of register and
     * send-message responses, and several public methods fail fast with a "Source disabled" error
     * while it is false.
     */
    public static boolean sourceIsActive = true;

    /**
     * apiURLWithPath inserts this after /api/, so every endpoint lives under /api/1.0.
     */
    private static final String API_VERSION = "1.0";

    /**
     * Failure budget for attachment image retries. The check is counter > RETRY_LIMIT, so a
     * download is given up only once the counter has passed 10.
     */
    private static final int RETRY_LIMIT = 10;

    /**
     * Resend budget for sendMessages after no-connection errors. It is compared with each
     * message's own retryCount, so it applies per message, unlike the attachment counters below.
     */
    private final int MAX_RETRY_COUNT = 3;
    /**
     * Counted failures for preview downloads, and on the next line for data downloads. Each is
     * shared by every URL of its kind and is reset to 0 only when an error is finally reported to
     * a callback.
     */
    private int mAttachmentPreviewFailureCount = 0;
    private int mAttachmentDataFailureCount = 0;

    /**
     * Built in the constructor over the same Volley queue, with an LRU cache sized from the
     * context. Image loads go through it rather than through sendRequest.
     */
    private CachedImageRequest mImageLoader;
    private RequestQueue mRequestQueue;

    /**
     * Read by isReadyToSend, fillRequestQueuesWithWaitingQueues and refreshMessageList; written by
     * registerApp, its listeners and setRegisterState.
     */
    private int mRegisterState;
    /**
     * Stays 1 until a register response carries maxParallelOpenThreads.
     */
    private int maxParallelOpenThreads = 1;

    private boolean mIsRegistering;
    /**
     * Cached network availability. It is refreshed from DMXUtils before each readiness check and
     * set directly by connectionStateChanged.
     */
    private boolean mIsDeviceConnected;
    /**
     * FIFO of deferred work. Each entry either sends a Volley request or starts an image load, and
     * entries are taken from the head one at a time.
     */
    private List<Runnable> mRequestWaitingQueue;
    final Context mContext;

    private Mitanix mApiInstance;
    private Mitanix.MitanixInternal mApiPrivateAttr;

    /**
     * Image callbacks. onStartWaiting fires when the load is parked in the waiting queue, and
     * fromCache receives the loader's isImmediate flag.
     */
    public interface ImageDownloadCallback<T> {
        public void onPreExecute();

        public void onStartWaiting();
        public void onPostExecute(T t, boolean fromCache);
        public void onPostExecuteError(MitanixError error);
    }

    /**
     * API callbacks. dispatchRequest calls onPreExecute first, and onTaskStartWaiting follows if
     * the request is parked. onPostExecute or onPostExecuteError then reports the outcome.
     */
    public interface ConnectionCallback<T> {
        public void onPreExecute();

        public void onTaskStartWaiting();
        public void onPostExecute(T t);
        public void onPostExecuteError(MitanixError error);
    }

    /**
     * Error passed to callbacks. Negative codes mark failures with no HTTP response or an
     * unreadable body, 0 marks a disabled source, and other codes come from the HTTP status or the
     * body's status field.
     */
    public static class MitanixError {
        public static final int NO_CONNECTION_ERROR = -3;
        public static final int BODY_PROCESSING_ERROR = -4;
        public static final int UNKNOWN_ERROR = -1;
        public static final int TIMEOUT_ERROR = -2;

        /**
         * Volley errors are matched by fully qualified class name, so a subclass of these error
         * types falls through to UNKNOWN_ERROR.
         */
        private static final String VOLLEY_NO_CONNECTION_EXCEPTION = "com.android.volley.NoConnectionError";
        private static final String VOLLEY_TIMEOUT_EXCEPTION = "com.android.volley.TimeoutError";

        /**
         * Public and mutable, so callers may read or overwrite any field after creation.
         */
        public int    statusCode;
        public String error;
        public String localizedError;

        /**
         * Puts the same text in both message fields; used for errors raised inside the SDK, such
         * as body parsing failures.
         */
        public static MitanixError create(int code, String message) {
            return new MitanixError(code, message, message);
        }

        /**
         * Without a network response, the Volley error type picks the code; for example, a
         * TimeoutError gives statusCode -2 with empty texts. With a response, the HTTP status and
         * body go to the JSON-parsing constructor, and the result is logged before returning.
         */
        public static MitanixError create(VolleyError error) {
            MitanixError mitanixError;
            if (error.networkResponse == null) {
                int code;
                if (error.getClass().getName().equals(VOLLEY_NO_CONNECTION_EXCEPTION)) {
                    code = NO_CONNECTION_ERROR;
                }
                else if (error.getClass().getName().equals(VOLLEY_TIMEOUT_EXCEPTION)) {
                    code = TIMEOUT_ERROR;
                }
                else {
                    code = UNKNOWN_ERROR;
                }
                mitanixError = new MitanixError(code, "", "");
            }
            else {
                int code = error.networkResponse.statusCode;
                // The body bytes are decoded with the platform default charset before being parsed
                // as JSON.
                String errorStr = new String(error.networkResponse.data);
                mitanixError = new MitanixError(code, errorStr);
            }
            DimeLog.d("Request Error:" + mitanixError.statusCode + " and " + mitanixError.error + " and " + mitanixError.localizedError);
            return mitanixError;
        }

        private MitanixError(int statusCode, String error, String localizedError) {
            this.statusCode = statusCode;
            this.error = error;
            this.localizedError = localizedError;
        }

        /**
         * Reads error, localizedError and status from a JSON body. Absent texts become empty
         * strings, and the HTTP code is kept when status is absent. For example, HTTP 500 with
         * body {"error":"x","status":"409"} yields statusCode 409, error "x" and an empty
         * localizedError. A non-JSON body such as an HTML page is kept whole in error with the
         * HTTP code.
         */
        private MitanixError(int statusCode, String error) {

            try {
                JSONObject jsonObject = new JSONObject(error);
                if (jsonObject.has(JsonFields.ERROR)) {
                    this.error = jsonObject.getString(JsonFields.ERROR);
                }
                else {
                    this.error = "";
                }
                if (jsonObject.has(JsonFields.LOCALIZED_ERROR)) {
                    this.localizedError = jsonObject.getString(JsonFields.LOCALIZED_ERROR);
                }
                else {
                    this.localizedError = "";
                }
                if (jsonObject.has(JsonFields.STATUS)) {
                    // status is fetched as a string and parsed, so both 409 and "409" in the body
                    // give 409.
                    this.statusCode = Integer.parseInt(jsonObject.getString(JsonFields.STATUS));
                } else {
                    this.statusCode = statusCode;
                }
            } catch (JSONException e) {
                this.statusCode = statusCode;
                this.error = error;
                this.localizedError = "";
            }
        }

        private static class JsonFields {
            private static final String ERROR = "error";
            private static final String LOCALIZED_ERROR = "localizedError";
            private static final String STATUS = "status";
        }
    }

    /**
     * Sent as the rating field by sendFeedbackMessage.
     */
    public enum MessageFeedback {
        THUMBS_UP,
        THUMBS_DOWN
    }

    /**
     * Checks connectivity, then creates the Volley queue with a pre-add hook and the cached image
     * loader. The hook dereferences mApiInstance, so initWithAPI must run before the first request
     * is added.
     */
    MitanixConnection(Context context) {
        mContext = context;
        refreshIsDeviceConnected();
        mRequestQueue = RequestQueueFactory.newRequestQueue(mContext.getApplicationContext(), new RequestQueueFactory.OnPreAddRequestListener() {
            @Override
            public void onPreAddRequest(Request<?> request) {
                if (mApiInstance.getMitanixListener() != null) {
                    mApiInstance.getMitanixListener().mitanixDidBeginNetworkActivity(mApiInstance);
                }
                // Only MitanixRequest instances get the JWT here; image loads receive it through
                // the header builder below.
                if (request instanceof MitanixRequest) {
                    setJWT((MitanixRequest<?>) request);
                }
            }
        });
        mRequestWaitingQueue = new LinkedList<Runnable>();
        CachedImageRequest.RequestConfiguration requestConfiguration = new CachedImageRequest.RequestConfiguration();
        requestConfiguration.builderListener = new ImageRequest.BuilderListener() {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                updateImageRequestHeader(headers);
                return headers;
            }
        };
        // The image loader shares mRequestQueue, so its downloads pass through the same pre-add
        // hook and network-activity notifications.
        mImageLoader = new CachedImageRequest(requestConfiguration, mRequestQueue, new LruImageCache(LruImageCache.getCacheSize(context)));
    }

    /**
     * Appends one multipart part to the stream. The part header carries the fixed boundary and the
     * form-data name, which is "file" when paramName is null. A filename clause is added only when
     * attachmentName is non-empty. The header is followed by either the UTF-8 text of dataToSend
     * or the raw attachment bytes. With multipart false the leading CRLF is omitted, which suits
     * the first part. Each later part starts with CRLF, which ends the previous part's content.
     */
    private void addData(Object dataToSend, ByteArrayOutputStream byteArrayOutputStream, byte[] attachment, String paramName, String contentType, String attachmentName, boolean multipart) throws IOException {
        String prefix = multipart ? "\r\n" : "";
        byte[] data;
        String multipartContentType = String.format("%s--%s\r\nContent-Disposition: form-data; name=\"%s\"%s\r\nContent-Type: %s\r\nContent-Transfer-Encoding: binary\r\n\r\n", prefix, "DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219", paramName == null ? "file" : paramName, attachmentName.length() > 0 ? String.format("; filename=\"%s\"", attachmentName) : "", contentType);

        // With no attachment bytes, dataToSend is rendered through string concatenation, so a
        // JSONObject becomes its JSON text.
        if (attachment == null) {
            data = (multipartContentType + dataToSend).getBytes(Charset.forName("UTF-8"));
            byteArrayOutputStream.write(data);
        }
        else {
            // The header is encoded as ASCII and the binary follows unchanged; dataToSend is not
            // used on this branch.
            data = multipartContentType.getBytes(Charset.forName("ASCII"));
            byteArrayOutputStream.write(data);
            byteArrayOutputStream.write(attachment);
        }
    }

    /**
     * Parks a request at the tail and notifies onTaskStartWaiting. The runnable later sends it
     * through sendRequest without rechecking readiness.
     */
    private void addToWaitingQueue(final MitanixRequest<?> request, ConnectionCallback<?> callback) {
        if (callback != null) {
            callback.onTaskStartWaiting();
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                sendRequest(request);
            }
        };
        // Appended at the tail, so parked requests run in arrival order.
        mRequestWaitingQueue.add(run);
    }

    private String apiURLWithPath(String path) {
        String hostname = mApiInstance.getHostName() != null ? mApiInstance.getHostName() : mApiInstance.getDomainName() + ".messaging.sdk.example";

        return String.format("%s://%s/api/%s%s", Mitanix.RC_DEFAULT_PROTOCOL, hostname, API_VERSION, path);
    }

    /**
     * Runs the head of the waiting queue, one entry per call. Any exception is caught and printed,
     * including the one next() throws on an empty queue, so an empty queue leaves nothing to run.
     */
    private void browseRequestWaitingQueue() {
        Iterator<Runnable> it = mRequestWaitingQueue.iterator();

        try {
            Runnable run = it.next();
            mRequestWaitingQueue.remove(run);
            run.run();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports a disabled source with status 0 and "Source disabled" in both texts. The parameter
     * is generic because it serves both callback interfaces; anything that is not a
     * ConnectionCallback is cast to ImageDownloadCallback. A null callback only logs.
     */
    private <T> void callbackSourceError(T callback, String endPoint) {
        if (endPoint != null) {
            DimeLog.d("Request \"/" + endPoint + "\" Error: 0 and Source disabled");
        }
        if (callback != null) {
            if (callback instanceof  ConnectionCallback) {
                ((ConnectionCallback<?>)callback).onPostExecuteError(new MitanixError(0, "{\"error\":\"Source disabled\", \"localizedError\":\"Source disabled\"}"));
            }
            else {
                ((ImageDownloadCallback<?>)callback).onPostExecuteError(new MitanixError(0, "{\"error\":\"Source disabled\", \"localizedError\":\"Source disabled\"}"));
            }
        }
    }

    /**
     * optInt falls back to 1 when the field is present but cannot be read as an int.
     */
    private void consumeMaxParallelOpenThreads(JSONObject jsonObject) {
        if (jsonObject.has("maxParallelOpenThreads")) {
            maxParallelOpenThreads = jsonObject.optInt("maxParallelOpenThreads", 1);
        }
    }

    /**
     * Applies the server state carried by a register response: unread count, then source info and
     * the active flag, then the parallel-thread limit.
     */
    private void consumeResponse(JSONObject body) {
        consumeUnreadCount(body);
        consumeSourceInfo(body);
        consumeMaxParallelOpenThreads(body);
    }

    /**
     * The active flag writes the static sourceIsActive, so one register response can disable or
     * re-enable every later guarded call on any instance.
     */
    private void consumeSourceInfo(JSONObject body) {
        if (body.has("sourceInfo")) {
            try {
                JSONObject sourceInfo = body.getJSONObject("sourceInfo");
                mApiInstance.mMitanixInternal.dataManager.getSourceInfo().updateFromJson(sourceInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (body.has("active")) {
            try {
                sourceIsActive = body.getBoolean("active");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the whole response body, together with the SDK's unread-count callback, to the user
     * data store.
     */
    private void consumeUnreadCount(JSONObject body) {
        mApiInstance.mMitanixInternal.dataManager.getUserDatas().updateNumberMessageUnread(body, Mitanix.getInstance().getUnreadCountChangeCallback());
    }

    /**
     * Runs an image load at once only when ready and nothing is queued, so image loads never
     * overtake parked API requests. Otherwise the load is appended and onStartWaiting fires.
     */
    private void dispatchImageRequest(Runnable run, ImageDownloadCallback<ImageData> callback) {
        if (isReadyToSend() && mRequestWaitingQueue.isEmpty()) {
            run.run();
        }
        else {
            if (callback != null) {
                callback.onStartWaiting();
            }
            mRequestWaitingQueue.add(run);
        }
    }

    /**
     * Calls onPreExecute, then sends at once when ready with an empty queue. When ready but work
     * is waiting, the request goes to the tail and the head is released, keeping FIFO order. For
     * example, with A parked and B arriving, A is sent now and B waits for a later successful
     * finish. When not ready, the request only waits. Registration is then started by
     * fillRequestQueuesWithWaitingQueues or by connectionStateChanged.
     */
    private void dispatchRequest(MitanixRequest<?> request, ConnectionCallback<?> callback) {
        if (callback != null) {
            callback.onPreExecute();
        }
        if (isReadyToSend()) {
            if (mRequestWaitingQueue.isEmpty()) {
                sendRequest(request);
            }
            else {
                addToWaitingQueue(request, callback);
                fillRequestQueuesWithWaitingQueues();
            }
        } else {
            addToWaitingQueue(request, callback);
        }
    }

    /**
     * When registered, releases one waiting entry. When unregistered, it starts a registration
     * instead; that registration's success calls back here through requestIsFinished. While
     * REGISTERING nothing happens, so a second registration is not started.
     */
    private void fillRequestQueuesWithWaitingQueues() {
        if (mRequestWaitingQueue != null) {
            if (mRegisterState == REGISTERED) {
                if (mRequestWaitingQueue.size() > 0) {
                    Runnable run = mRequestWaitingQueue.get(0);

                    mRequestWaitingQueue.remove(0);
                    run.run();
                }
            }
            else if (mRegisterState == NOT_REGISTERED) {
                registerApp(null);
            }
        }
    }

    /**
     * Refreshes connectivity first, so the answer reflects the current network. Both REGISTERED
     * and a live network are required.
     */
    private boolean isReadyToSend() {
        refreshIsDeviceConnected();
        return (mRegisterState == REGISTERED && mIsDeviceConnected);
    }

    /**
     * Reconnection path. It registers first if needed and runs one waiting entry after that
     * succeeds; when already registered, it runs the head entry directly. While REGISTERING it
     * does nothing, leaving the queue to the pending registration.
     */
    private void refreshMessageList() {
        if (mRequestWaitingQueue != null) {
            if (mRegisterState == NOT_REGISTERED) {
                registerApp(new ConnectionCallback<JSONObject>() {
                    @Override
                    public void onPreExecute() {}

                    @Override
                    public void onTaskStartWaiting() {}

                    @Override
                    public void onPostExecute(JSONObject jsonObject) {
                        browseRequestWaitingQueue();
                    }

                    @Override
                    public void onPostExecuteError(MitanixError error) {}
                });
            }
            else if (mRegisterState == REGISTERED) {
                browseRequestWaitingQueue();
            }
        }
    }

    /**
     * Request listeners end here. Success pulls the next waiting entry, which is how the queue
     * drains serially; failure leaves the queue as it is. The listener hears that network activity
     * ended in both cases.
     */
    private void requestIsFinished(boolean success) {
        if (success) {
            fillRequestQueuesWithWaitingQueues();
        }
        if (mApiInstance.getMitanixListener() != null) {
            mApiInstance.getMitanixListener().mitanixDidEndNetworkActivity(mApiInstance);
        }
    }

    /**
     * Adds straight to Volley, bypassing readiness checks. The tag lets invalidateData cancel the
     * request. The retry policy starts with a 30 s timeout and allows 3 retries; multiplier 1
     * doubles the timeout each time, giving 30, 60, 120 and 240 s.
     */
    private void sendRequest(MitanixRequest<?> request) {
        request.setShouldCache(false);
        request.setTag(MitanixConnection.this);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 3, 1));

        mRequestQueue.add(request);
    }

    /**
     * Called from the queue's pre-add hook; no header is added while no JWT is set.
     */
    private void setJWT(MitanixRequest<?> request) {
        String jwt = mApiInstance.getJwt();

        if (jwt != null) {
            request.putHeader("X-DML-JWT", jwt);
        }
    }

    /**
     * Headers for image loads: JSON accept and content types, charset, platform and SDK version
     * tags, the language of the default locale, and the JWT when one exists.
     */
    private void updateImageRequestHeader(HashMap<String, String> headers) {

        headers.put("Accept-Language", Locale.getDefault().getLanguage().replace("_", "-"));
        headers.put("Accept", "application/json");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Content-Type", "application/json");
        headers.put("X-Mitanix-Platform", "android");
        headers.put("X-Mitanix-Version", "3.3.9");
        String jwt = mApiInstance.getJwt();
        if (jwt != null) {
            headers.put("X-DML-JWT", jwt);
        }
    }

    /**
     * Sends DELETE /messages/{uuid} and decodes the byte response as UTF-8 JSON.
     */
    public void deleteMessage(final ConnectionCallback<JSONObject> callback, String messageUuid) {
        final String url = apiURLWithPath("/messages/" + messageUuid);

        ByteArrayMitanixRequest request = new ByteArrayMitanixRequest(Request.Method.DELETE, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // The queue advances before parsing, so a body that fails to parse still
                        // counts as a successful request and is reported as BODY_PROCESSING_ERROR.
                        requestIsFinished(true);
                        try {
                            String str = new String(response, "UTF-8");
                            DimeLog.d("Request \"/delete message\" success: " + str);
                            JSONObject jsonObject = new JSONObject(str);
                            callback.onPostExecute(jsonObject);
                        } catch (UnsupportedEncodingException | JSONException e) {
                            callback.onPostExecuteError(new MitanixError(MitanixError.BODY_PROCESSING_ERROR, e.getLocalizedMessage(), e.getLocalizedMessage()));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestIsFinished(false);
                        callback.onPostExecuteError(MitanixError.create(error));
                    }
                }
        );
        dispatchRequest(request, callback);
    }

    /**
     * Called when connectivity changes; only reconnection triggers work, through
     * refreshMessageList.
     */
    void connectionStateChanged(boolean connected) {
        mIsDeviceConnected = connected;
        if (mIsDeviceConnected) {
            refreshMessageList();
        }
    }

    /**
     * Loads an attachment image through the cached loader. On error it calls itself again, so each
     * retry goes back through dispatchImageRequest and may wait in the queue.
     */
    public void getAttachmentData(final String dataURL, final ImageDownloadCallback<ImageData> callback) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mImageLoader.get(dataURL, new CachedImageRequest.RequestListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MitanixError mitanixError = MitanixError.create(error);

                        // The counter is an instance field shared by every attachment download,
                        // not kept per URL. No-connection failures count only while the device
                        // reports a network (the server is then unreachable), so offline
                        // downloads wait in the queue for reconnection and keep retrying.
                        // Otherwise the error is reported when the counter is already 11 (11 >
                        // 10), that is on the 12th counted failure, and the counter is reset to 0.
                        if (mAttachmentDataFailureCount > RETRY_LIMIT) {
                            mAttachmentDataFailureCount = 0;
                            callback.onPostExecuteError(mitanixError);
                        }
                        else {
                            if (mitanixError.statusCode != MitanixError.NO_CONNECTION_ERROR || DMXUtils.isNetworkAvailable(mContext)) {
                                mAttachmentDataFailureCount++;
                            }
                            getAttachmentData(dataURL, callback);
                        }
                        // success is true even after an error, so a failing download still
                        // releases the next waiting entry.
                        requestIsFinished(true);
                    }

                    @Override
                    public void onResponse(ImageData imageData, boolean isImmediate) {
                        // isImmediate is forwarded as fromCache. Only a bitmap that was not
                        // immediate counts as a finished network request. A response without a
                        // bitmap is reported through onPreExecute.
                        if (imageData != null && imageData.bitmap != null) {
                            if (!isImmediate) {
                                requestIsFinished(true);
                            }
                            callback.onPostExecute(imageData, isImmediate);
                        }
                        else {
                            callback.onPreExecute();
                        }
                    }
                });
            }
        };
        dispatchImageRequest(run, callback);
    }

    /**
     * Uses the same retry scheme as getAttachmentData, counted in mAttachmentPreviewFailureCount.
     * A missing previewURL is reported with the source-disabled error.
     */
    public void getAttachmentPreview(final Attachment attachment, final ImageDownloadCallback<ImageData> callback) {
        if (!sourceIsActive || attachment.previewURL == null) {
            callbackSourceError(callback, "previewURL");
            return ;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mImageLoader.get(attachment.previewURL, new CachedImageRequest.RequestListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MitanixError mitanixError = MitanixError.create(error);

                        if (mAttachmentPreviewFailureCount > RETRY_LIMIT) {
                            mAttachmentPreviewFailureCount = 0;
                            callback.onPostExecuteError(mitanixError);
                        }
                        else {
                            // No-connection errors while offline are not counted, so the preview
                            // keeps retrying until connectivity returns.
                            if (mitanixError.statusCode != MitanixError.NO_CONNECTION_ERROR || DMXUtils.isNetworkAvailable(mContext)) {
                                mAttachmentPreviewFailureCount++;
                            }
                            getAttachmentPreview(attachment, callback);
                        }
                        requestIsFinished(true);
                    }

                    @Override
                    public void onResponse(ImageData imageData, boolean isImmediate) {
                        if (imageData != null && imageData.bitmap != null) {
                            if (!isImmediate) {
                                requestIsFinished(true);
                            }
                            callback.onPostExecute(imageData, isImmediate);
                        }
                        else {
                            callback.onPreExecute();
                        }
                    }
                });
            }
        };
        dispatchImageRequest(run, callback);
    }

    /**
     * The last value taken from a register response, or 1.
     */
    public int getMaxParallelOpenThreads() {
        return this.maxParallelOpenThreads;
    }

    /**
     * Builds GET /messages? with optional parameters. threadUuid is sent only when threads are
     * enabled, since and until are omitted when 0, and limit is always sent. For example, limit 20
     * and since 100 with no thread give .../messages?since=100&limit=20. Locale.US keeps the
     * numbers in ASCII digits.
     */
    public void getMessages(int limit, long since, long until, String threadUuid, final ConnectionCallback<JSONObject> callback) {
        if (!sourceIsActive) {
            callbackSourceError(callback, "messages");
            return ;
        }
        String url = apiURLWithPath("/messages?");
        List<String> parameters = new ArrayList<>();
        if (mApiInstance.isThreadsEnabled() && threadUuid != null) {
            parameters.add("threadUuid=" + threadUuid);
        }
        if (since != 0) {
            parameters.add(String.format(Locale.US, "since=%d", since));
        }
        if (until != 0) {
            parameters.add(String.format(Locale.US, "until=%d", until));
        }
        parameters.add("limit=" + limit);
        url += TextUtils.join("&", parameters);
        ByteArrayMitanixRequest request = new ByteArrayMitanixRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        JSONObject jsonObject;

                        // A parse failure is reported as BODY_PROCESSING_ERROR and counted as a
                        // failed request, so the queue does not advance.
                        try {
                            DimeLog.d("Request \"/messages\" success: " + new String(response, "UTF-8"));
                            jsonObject = new JSONObject(new String(response, "UTF-8"));
                            requestIsFinished(true);
                            callback.onPostExecute(jsonObject);
                        } catch (UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                            requestIsFinished(false);
                            callback.onPostExecuteError(new MitanixError(MitanixError.BODY_PROCESSING_ERROR, e.getLocalizedMessage(), e.getLocalizedMessage()));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestIsFinished(false);
                        callback.onPostExecuteError(MitanixError.create(error));
                    }
                }
        );
        DimeLog.d("Request \"/messages\" sent ! -> " + url);
        dispatchRequest(request, callback);
    }

    int getRegisterState() {
        return mRegisterState;
    }

    /**
     * Loads a static map image with no source check, retries or requestIsFinished; errors go
     * straight to the callback.
     */
    public void getStaticMaps(final String url, final ImageDownloadCallback<ImageData> callback) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mImageLoader.get(url, new CachedImageRequest.RequestListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MitanixError mitanixError = MitanixError.create(error);

                        callback.onPostExecuteError(mitanixError);
                    }

                    @Override
                    public void onResponse(ImageData response, boolean isImmediate) {
                        if (response != null && response.bitmap != null) {
                            callback.onPostExecute(response, isImmediate);
                        }
                        else {
                            callback.onPreExecute();
                        }
                    }
                });
            }
        };
        dispatchImageRequest(run, callback);
    }

    /**
     * Fetches /status after the source check; the JSON request type delivers a parsed body.
     */
    public void getStatus(final ConnectionCallback<JSONObject> callback) {
        if (!sourceIsActive) {
            callbackSourceError(callback, "status");
            return ;
        }
        JsonObjectMitanixRequest request = new JsonObjectMitanixRequest(apiURLWithPath("/status"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DimeLog.d("Request \"/status\" success: " + response);
                        requestIsFinished(true);
                        callback.onPostExecute(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestIsFinished(false);
                        callback.onPostExecuteError(MitanixError.create(error));
                    }
                }
        );
        DimeLog.d("Request \"/status\" sent !");
        dispatchRequest(request, callback);
    }

    /**
     * Must run before any request: the pre-add hook, URL building and registration all read these
     * references.
     */
    void initWithAPI(Mitanix api, Mitanix.MitanixInternal apiPrivateAttr) {
        mApiInstance = api;
        mApiPrivateAttr = apiPrivateAttr;
    }

    /**
     * Cancels every request sent through sendRequest, since it tags requests with this instance.
     * Parked work is dropped without calling its callbacks.
     */
    void invalidateData() {
        mRequestQueue.cancelAll(this);

        mRequestWaitingQueue.clear();
    }

    boolean isDeviceConnected() {
        return mIsDeviceConnected;
    }

    /**
     * Fetches /threads. requestIsFinished(true) runs before parsing, and a parse failure goes
     * straight to the callback.
     */
    public void loadThreads(final ConnectionCallback<JSONObject> callback) {
        if (!sourceIsActive) {
            callbackSourceError(callback, "threads");
            return ;
        }
        final String url = apiURLWithPath("/threads");
        ByteArrayMitanixRequest request = new ByteArrayMitanixRequest(Request.Method.GET, url,
            new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    try {
                        String str = new String(response, "UTF-8");
                        DimeLog.d("Request \"/threads\" success: " + str);
                        requestIsFinished(true);
                        JSONObject jsonObject = new JSONObject(str);
                        callback.onPostExecute(jsonObject);
                    } catch (UnsupportedEncodingException | JSONException e) {
                        callback.onPostExecuteError(new MitanixError(MitanixError.BODY_PROCESSING_ERROR, e.getLocalizedMessage(), e.getLocalizedMessage()));
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestIsFinished(false);
                    callback.onPostExecuteError(MitanixError.create(error));
                }
            }
        );
        dispatchRequest(request, callback);
    }

    /**
     * Posts the UUIDs of the given messages, with lastReadMessageDate set to the newest date among
     * them; for example, dates 100 and 250 give 250. An empty list sends an empty array and 0.
     */
    public void markReadMessages(final List<Message> messages, final ConnectionCallback<JSONObject> callback) {
        if (!sourceIsActive) {
            callbackSourceError(callback, "markReadMessages");
            return ;
        }
        JSONObject jsonObjectPost = new JSONObject();
        JSONArray arrayMessageUuid = new JSONArray();
        long maxDate = 0;

        for (Message message : messages) {
            maxDate = Math.max(maxDate, message.date);
            arrayMessageUuid.put(message.uuid);
            DimeLog.d("markReadMessages: add message: " + message.text);
        }
        try {
            jsonObjectPost.put("readMessageUUIDs", arrayMessageUuid);
            jsonObjectPost.put("lastReadMessageDate", maxDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DimeLog.d("markReadMessages: messages: " + messages.size() + " and " + jsonObjectPost);
        JsonObjectMitanixRequest request = new JsonObjectMitanixRequest(Request.Method.POST, apiURLWithPath("/mark_messages"), jsonObjectPost,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        DimeLog.d("markReadMessages: success: " + jsonObject);
                        requestIsFinished(true);
                        callback.onPostExecute(jsonObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MitanixError mitanixError = MitanixError.create(error);
                        callback.onPostExecuteError(mitanixError);
                        requestIsFinished(false);
                    }
                }
        );
        DimeLog.d("markReadMessages sent !");
        dispatchRequest(request, callback);
    }

    /**
     * Overwrites the cached flag with the live network state.
     */
    void refreshIsDeviceConnected() {
        mIsDeviceConnected = DMXUtils.isNetworkAvailable(mContext);
    }

    /**
     * Builds the registration body, skipping empty profile fields and always adding device, app
     * and push details. It is sent directly rather than through the waiting queue, because queued
     * work itself waits for registration.
     */
    public void registerApp(final ConnectionCallback<JSONObject> callback) {
        if (!sourceIsActive) {
            callbackSourceError(null, "register");
            return ;
        }
        JSONObject jsonObjectPost = new JSONObject();

        // The state is reset here and set to REGISTERING only just before sending.
        mRegisterState = NOT_REGISTERED;
        try {
            if (!mApiInstance.getDeviceToken().isEmpty()) {
                jsonObjectPost.put("deviceToken", mApiInstance.getDeviceToken());
            }
            if (!mApiInstance.getUserName().isEmpty()) {
                jsonObjectPost.put("userName", mApiInstance.getUserName());
            }
            if (!mApiInstance.getCompany().isEmpty()) {
                jsonObjectPost.put("company", mApiInstance.getCompany());
            }
            if (!mApiInstance.getEmail().isEmpty()) {
                jsonObjectPost.put("email", mApiInstance.getEmail());
            }
            if (!mApiInstance.getFirstname().isEmpty()) {
                jsonObjectPost.put("firstname", mApiInstance.getFirstname());
            }
            if (!mApiInstance.getLastname().isEmpty()) {
                jsonObjectPost.put("lastname", mApiInstance.getLastname());
            }
            if (!mApiInstance.getHomePhone().isEmpty()) {
                jsonObjectPost.put("home_phone", mApiInstance.getHomePhone());
            }
            if (!mApiInstance.getMobilePhone().isEmpty()) {
                jsonObjectPost.put("mobile_phone", mApiInstance.getMobilePhone());
            }
            jsonObjectPost.put("deviceInfo", String.format("%s %s; %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
            jsonObjectPost.put("appId", mApiPrivateAttr.packageName);
            jsonObjectPost.put("appVersion", mApiPrivateAttr.appVersion);
            jsonObjectPost.put("pushNotificationService", mApiInstance.getPushNotificationService());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectMitanixRequest request = new JsonObjectMitanixRequest(Request.Method.POST, this.apiURLWithPath("/register"), jsonObjectPost,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        DimeLog.d("Register: success: " + response);
                        // Order matters here. The state must be REGISTERED before
                        // requestIsFinished(true); otherwise fillRequestQueuesWithWaitingQueues
                        // would not release the head entry.
                        consumeResponse(response);
                        mRegisterState = REGISTERED;
                        requestIsFinished(true);
                        if (callback != null) {
                            callback.onPostExecute(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Returning to NOT_REGISTERED lets a later reconnection or successful request
                // start registration again.
                mRegisterState = NOT_REGISTERED;

                if (error != null && error.networkResponse != null) {
                    DimeLog.d("Register: failed: " + error.networkResponse.statusCode + " and " + new String(error.networkResponse.data));
                }
                requestIsFinished(false);
                if (callback != null) {
                    MitanixError mitanixError = MitanixError.create(error);
                    callback.onPostExecuteError(mitanixError);
                }
            }
        });
        mRegisterState = REGISTERING;
        sendRequest(request);
    }

    /**
     * Posts rating and, when reason is non-empty, rating_reason to
     * /messages/{uuid}/submit_answer_feedback.
     */
    public void sendFeedbackMessage(final ConnectionCallback<JSONObject> callback, String messageUuid, MessageFeedback feedback, String reason) {
        String url = "/messages/" + messageUuid + "/submit_answer_feedback";
        JSONObject jsonObjectPost = new JSONObject();

        try {
            jsonObjectPost.put("rating", feedback);
            if (reason != null && !reason.isEmpty()) {
                jsonObjectPost.put("rating_reason", reason);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectMitanixRequest request = new JsonObjectMitanixRequest(Request.Method.POST, apiURLWithPath(url), jsonObjectPost,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        requestIsFinished(true);
                        callback.onPostExecute(jsonObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MitanixError mitanixError = MitanixError.create(error);

                        callback.onPostExecuteError(mitanixError);
                        requestIsFinished(false);
                    }
                }
        );
        dispatchRequest(request, callback);

    }

    /**
     * Builds the message JSON and wraps it in a multipart body with optional threadUuid and
     * attachment parts, then posts it to /messages. Offline sends skip the waiting queue, so the
     * no-connection error from Volley feeds the resend logic below.
     */
    public void sendMessages(final Message message, final ConnectionCallback<JSONObject> callback) {
        final JSONObject jsonObjectContextInfo;
        JSONObject jsonObjectPost = new JSONObject();

        // Snapshot of the context info; it is compared on success to decide whether to clear the
        // stored context.
        jsonObjectContextInfo = mApiInstance.getMessageContextInfo();
        try {
            jsonObjectPost.put("uuid", message.uuid);
            jsonObjectPost.put("sender", message.sender);

            if (message.getEdCategorizeWithIds() != null && ! message.getEdCategorizeWithIds().isEmpty()) {
                jsonObjectPost.put("ed_categorize_with_ids", new JSONArray(message.getEdCategorizeWithIds()));
            }

            if (message.text != null && ! message.text.isEmpty()) {
                // Video call requests send an i18n key and structured content in place of the
                // typed text.
                if (message.isVideoCallRequestMessage()) {
                    jsonObjectPost.put("text", "embedded_video.customer_content.body");
			        jsonObjectPost.put("text_as_i18n_key", true);
                    JSONObject structuredContent = new JSONObject(Message.embeddedVideoStructuredContent);
                    jsonObjectPost.put("structured_content", structuredContent);
                } else {
                    jsonObjectPost.put("text", message.text);
                }
            }
            if (message.location != null) {
                jsonObjectPost.put("location", message.location.toJSONForPref());
            }
            if (message.attachments.size() > 0) {
                jsonObjectPost.put("attachments", message.attachments.uuidsToJSON());
            }
            if (mApiInstance.getMessageContextInfo() != null) {
                jsonObjectPost.put("context", mApiInstance.getMessageContextInfo());
            }
            // A structured reply is sent only when both the direct-reply and the in-reply-to UUIDs
            // are non-empty.
            if (message.directReplyUuid != null && message.directReplyUuid.length() > 0) {
                if (message.inReplyToUuid != null && message.inReplyToUuid.length() > 0) {
                    jsonObjectPost.put("structured_reply_uuid", message.directReplyUuid);
                    jsonObjectPost.put("in_reply_to_uuid", message.inReplyToUuid);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // The message JSON is the first part, so it is written without a leading CRLF.
            addData(jsonObjectPost, byteArrayOutputStream, null, "message", "application/json", "", false);

            if (message.threadUuid != null) {
                addData(message.threadUuid, byteArrayOutputStream, null, "threadUuid", "application/json", "", true);
            }
            // Every attachment is listed by UUID in the JSON. Those with in-memory data also
            // become file parts named by their UUID, with filename uuid.type.
            if (message.attachments.size() > 0) {
                for (Attachment a : message.attachments.getList()) {
                    if (a.data != null) {
                        addData(jsonObjectPost, byteArrayOutputStream, a.data, a.uuid, a.contentType, a.uuid + "." + a.attachmentType, true);
                    }
                }
            }
            // Closing boundary; the body is complete only once this is written.
            byteArrayOutputStream.write(String.format("\r\n--%s--", "DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219").getBytes(Charset.forName("UTF-8")));

            MitanixRequest<JSONObject> request = new JsonObjectMitanixRequest(Request.Method.POST, apiURLWithPath("/messages"), jsonObjectPost,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {

                            DimeLog.d("Request \"/sendMessages\" success: " + jsonObject);
                            // A response without an active field keeps the source enabled.
                            sourceIsActive = jsonObject.optBoolean("active", true);
                            requestIsFinished(true);
                            // The context info is cleared only if it still equals the snapshot, so
                            // context set while the message was in flight is kept.
                            if (jsonObjectContextInfo != null && mApiInstance.getMessageContextInfo() != null && mApiInstance.getMessageContextInfo().toString().equals(jsonObjectContextInfo.toString())) {
                                mApiInstance.setMessageContextInfo(null);
                            }
                            callback.onPostExecute(jsonObject);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestIsFinished(false);
                            MitanixError mitanixError = MitanixError.create(error);
                            // No-connection failures are resent while retryCount is below 3. The
                            // delay is 5 s when retryCount is 0 and retryCount × 10 s after that,
                            // so the resends wait 5, 10 and 20 s. The fourth such failure reaches
                            // the callback.
                            if (mitanixError.statusCode == MitanixError.NO_CONNECTION_ERROR && message.retryCount < MAX_RETRY_COUNT) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                Runnable run = new Runnable() {
                                    @Override
                                    public void run() {
                                        sendMessages(message, callback);
                                        // The counter is bumped after the resend is issued, and
                                        // the new response arrives later, so the next failure sees
                                        // the incremented value.
                                        message.retryCount++;
                                    }
                                };
                                handler.postDelayed(run, (message.retryCount == 0) ? 5000 : message.retryCount * 10000);
                            }
                            else {
                                callback.onPostExecuteError(mitanixError);
                            }
                        }
                    }) {

                // The multipart body replaces the plain JSON body
                @Override
                public byte[] getBody() {
                    return byteArrayOutputStream.toByteArray();
                }
            };
            request.putHeader("Accept-Encoding", "gzip,deflate");
            // Replaces the JSON content type for the multipart body; the boundary must match the
            // one written by addData.
            request.putHeader("Content-Type", "multipart/form-data; boundary=DMXMultipart83c4lq15a4Snje4na2h5kqt8lqr97sp219");
            DimeLog.d("Request \"/sendMessages\" sent !");
            refreshIsDeviceConnected();
            // Online sends go through dispatchRequest and may be parked behind other work.
            if (mIsDeviceConnected) {
                dispatchRequest(request, callback);
            }
            else {
                if (callback != null) {
                    callback.onPreExecute();
                }
                sendRequest(request);
            }
        } catch (IOException e) {
            DimeLog.d("Request \"/sendMessages\" failed ! " + e.getLocalizedMessage());
            callback.onPostExecuteError(new MitanixError(MitanixError.BODY_PROCESSING_ERROR, e.getLocalizedMessage(), e.getLocalizedMessage()));
        }
    }

    /**
     * Writing NOT_REGISTERED makes the next drain or reconnection register again. Writing
     * REGISTERED lets queued requests flow without a register call.
     */
    public void setRegisterState(int registerState) {
        this.mRegisterState = registerState;
    }

}
