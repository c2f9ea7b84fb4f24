/*
 * Receives FCM messages and new tokens. For each message, the data and any notification title and
 * body are first passed to PushDetectorAndroid so JavaScript sees them. When the app is not in the
 * foreground, Mitanix is set up next. The message is then posted to the main thread, where Mitanix
 * tries to consume it and, if it does not, CleverTap builds a notification. A new token always
 * goes to CleverTap, and to Mitanix only when that is possible.
 */
package sg.com.m1.sunshine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.mitanix.dimelosdk.main.Mitanix;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import sg.com.m1.sunshine.Chat.RcConfig;

public class MyM1PlusFirebaseMessagingServices extends FirebaseMessagingService {

    /**
     * Looks for a process whose name equals the package name and whose importance is foreground. A
     * null process list counts as background. A process running under a different name, such as a
     * ":service" process, never matches.
     */
    boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // CleverTap: Detect and handle push notifications
        PushDetectorAndroid pushDetector = PushDetectorAndroid.getInstance();
        // instance is set only in PushDetectorAndroid's constructor, so messages that arrive
        // before React creates that module are not sent to JavaScript.
        if (pushDetector != null) {
            // This intent is never broadcast. It only carries the data map as string extras, plus
            // title and body when a notification part is present, into handlePushIntent.
            Intent intent = new Intent("sg.com.m1.sunshine.PUSH_RECEIVED");
            for (Map.Entry<String, String> data : remoteMessage.getData().entrySet()) {
                intent.putExtra(data.getKey(), data.getValue());
            }
            if(remoteMessage.getNotification() != null) {
                intent.putExtra("title", remoteMessage.getNotification().getTitle());
                intent.putExtra("body", remoteMessage.getNotification().getBody());
            }
            // false marks this as a delivery rather than a user tap.
            pushDetector.handlePushIntent(intent, false);
        }
        // In the background no activity has configured Mitanix. setupMitanix runs on every such
        // message, even when Mitanix was already instantiated.
        if (!isAppInForeground(this)) {
            Log.d("ChatModule","Mitanix init call on msg receive");
            if (!Mitanix.isInstantiated()) {
                Mitanix.setup(this);
                Log.d("ChatModule","Setup Mitanix on msg received");
            }
            RcConfig.setupMitanix(getApplicationContext());

        }
        // onMessageReceived runs on a worker thread. Posting to the main looper moves Mitanix
        // consumption and CleverTap notification building to the main thread, after this method
        // has returned.
        Mitanix.NotificationDisplayer notificationDisplayer = new MitanixNotificationDisplayer();

        new Handler(Looper.getMainLooper()).post(() ->
                processPushMessage(remoteMessage, notificationDisplayer)
        );
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Any exception from CleverTap or Mitanix is only logged, so a token failure does not
        // propagate out of onNewToken.
        try {
            // CleverTap always receives the token. Mitanix receives it only when instantiated and
            // the token is non-empty.
            CleverTapAPI cleverTapAPI = CleverTapAPI.getDefaultInstance(getApplicationContext());
            cleverTapAPI.pushFcmRegistrationId(token, true);
            if(!Mitanix.isInstantiated() || TextUtils.isEmpty(token)){
                Log.d("ChatModule","OnNewToken Mitanix not init");
                return;
            }
            Mitanix.getInstance().setDeviceToken(token);

        } catch (Exception ex) {
            Log.d("ChatModule", "Token error: " + ex.getMessage());
        }
    }

    private void processPushMessage(RemoteMessage pushMessage, Mitanix.NotificationDisplayer notificationDisplayer) {
        // Mitanix is asked first. Only a message it does not consume is handed to CleverTap.
        boolean success = Mitanix.consumeReceivedRemoteNotification(this, pushMessage.getData(), notificationDisplayer);
        if (success) {
            Log.d("ChatModule", "Push received from Mitanix");
        } else {
            try {
                Bundle extras = new Bundle();
                // The data map is copied into a Bundle of strings, because
                // CleverTapAPI.createNotification takes a Bundle.
                for (Map.Entry<String, String> data : pushMessage.getData().entrySet()) {
                    String key = data.getKey();
                    String value = data.getValue();
                    extras.putString(key, value);
                }
                CleverTapAPI.createNotification(getApplicationContext(), extras);
                Log.d("ChatModule", "Push received from CleverTap");
            } catch (Exception ex) {
                Log.d("ChatModule", "Not a CleverTap notification");
            }
        }
    }
}
