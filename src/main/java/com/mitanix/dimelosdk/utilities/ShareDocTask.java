/*
 * Downloads a file with a Volley GET, saves the bytes under the app's external files directory and
 * hands a FileProvider content URI for it to the listener. doInBackground only queues the request
 * and returns. Saving and the callback happen later, when the response arrives. Failures at any
 * step are logged, and the listener is not called.
 */
package com.mitanix.dimelosdk.utilities;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.FileCallable;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareDocTask extends AsyncTask<String, Void, Boolean> {

    private final FileCallable mListener;
    private FragmentActivity activity;

    public ShareDocTask(FragmentActivity activity, FileCallable listener){
        this.activity = activity;
        this.mListener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... strings) {
        // Expects the URL and then the file name. Fewer arguments throw here.
        final String url = strings[0];
        final String fileName = strings[1];

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        if (response!=null) {

                            try {

                                // getExternalFilesDir can return null when shared storage is
                                // unavailable. The resulting exception is caught and logged below.
                                File baseDir = activity.getExternalFilesDir(null);
                                File outputFile = new File(baseDir.getAbsolutePath(), fileName);
                                // Canonical paths resolve "..", so a name like "../x" ends up
                                // outside the directory and is refused. The trailing separator
                                // stops a sibling folder whose name only starts with the same text
                                // from passing the prefix test.
                                String basePath = baseDir.getCanonicalPath() + File.separator;
                                if (!outputFile.getCanonicalPath().startsWith(basePath)) {
                                    throw new IOException("Invalid file name: " + fileName);
                                }
                                FileOutputStream fos = new FileOutputStream(outputFile);
                                fos.write(response);
                                fos.close();
                                // The authority must match the FileProvider declared for this
                                // package with the ".mitanix.fileprovider" suffix, or this throws.
                                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName()+".mitanix.fileprovider",
                                        outputFile);

                                // Called only after the file is written and its URI is built.
                                mListener.onCompleted(uri);

                            } catch (Exception e) {
                                DimeLog.d("Error", e.getLocalizedMessage());
                            }

                        }
                    }
                } ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Download errors are only logged, and the listener hears nothing.
                DimeLog.d("Error", error.getLocalizedMessage());
            }
        }, null);

        // A new queue is created for each task and stopped once its request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(activity.getApplicationContext(), new HurlStack());
        requestQueue.addRequestEventListener((finished, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                // Stopping on the first finished event is enough, because this queue only ever
                // holds one request.
                requestQueue.stop();
            }
        });
        requestQueue.add(request);
        // true means only that the request was queued, not that the file was saved.
        return true;
    }
}
