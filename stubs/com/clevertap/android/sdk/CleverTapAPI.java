// Stand-in for CleverTap's CleverTapAPI, a marketing service: takes the calls the app makes and delivers nothing.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;

public class CleverTapAPI {
    private static final CleverTapAPI defaultInstance = new CleverTapAPI();

    public static CleverTapAPI getDefaultInstance(Context context) {
        return defaultInstance;
    }

    public void pushFcmRegistrationId(String fcmToken, boolean register) {
    }

    public static void createNotification(Context context, Bundle extras) {
    }

    public void pushNotificationClickedEvent(Bundle extras) {
    }
}
