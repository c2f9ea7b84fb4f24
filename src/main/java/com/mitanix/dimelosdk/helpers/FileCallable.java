package com.mitanix.dimelosdk.helpers;

import android.net.Uri;

/**
 * Called with the FileProvider Uri of a finished download.
 */
public interface FileCallable {
    void onCompleted(Uri uri);
}
