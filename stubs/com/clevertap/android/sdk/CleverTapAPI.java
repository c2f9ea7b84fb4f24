// Stand-in for CleverTap's CleverTapAPI, a marketing service: takes the calls the app makes and delivers nothing.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;

public class CleverTapAPI {
    private static final CleverTapAPI defaultInstance = new CleverTapAPI();

    public static CleverTapAPI getDefaultInstance(Context context) {
        return defaultInstance;
    }

    public static CleverTapAPI t0(Context context) {
        return getDefaultInstance(context);
    }

    public void y1(String fcmToken, boolean register) {
    }

    public static void E(Context context, Bundle extras) {
    }

    public void pushNotificationClickedEvent(Bundle extras) {
    }
}
