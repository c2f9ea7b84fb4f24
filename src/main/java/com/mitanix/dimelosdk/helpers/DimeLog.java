/*
 * Wraps Android logging so debug and warning messages are written only when the Mitanix instance
 * exists and has debug on; otherwise each call returns -1. The one-argument forms use a fixed tag
 * with a version suffix.
 */
package com.mitanix.dimelosdk.helpers;

import android.util.Log;

import com.mitanix.dimelosdk.main.Mitanix;

public class DimeLog {

    private static final String TAG = "Engage Digital Messaging";

    public static int d(String msg) {
        return d(TAG + " - v3.3.9", msg);
    }

    public static int w(String msg) {
        return w(TAG + " - v3.3.9", msg);
    }

    public static int w(String tag, String msg) {
        if (Mitanix.isInstantiated() && Mitanix.getInstance() != null &&Mitanix.getInstance().getDebug())
            return Log.w(tag, msg);

        return -1;
    }

    public static int d(String tag, String msg) {
        if (Mitanix.isInstantiated() && Mitanix.getInstance() != null && Mitanix.getInstance().getDebug())
            return Log.d(tag, msg);
        return -1;
    }
}
