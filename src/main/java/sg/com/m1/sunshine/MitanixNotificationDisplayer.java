/*
 * Shows chat notifications for Mitanix, which calls displayNotification. It builds a high-priority
 * message notification with the text, Mitanix's unread count as the number, vibration, the default
 * sound and the accent color. createContentIntent supplies the tap action, which reopens
 * MainActivity. On Android O and later, the "5350" channel is created before the notification is
 * posted.
 */
package sg.com.m1.sunshine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mitanix.dimelosdk.main.Mitanix;

public class MitanixNotificationDisplayer implements Mitanix.NotificationDisplayer {
    /**
     * Set to MainActivity by the constructor; createContentIntent targets this class.
     */
    private final Class mainActivityClass;
    
    public MitanixNotificationDisplayer() {
        mainActivityClass = MainActivity.class;
    }

    public PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(context, this.mainActivityClass);
        // NEW_TASK is needed because the context may not be an activity. CLEAR_TOP brings an
        // existing MainActivity forward, closing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flag;
        // From API 31 (S) a PendingIntent must declare whether it is mutable, and FLAG_IMMUTABLE
        // does that. FLAG_UPDATE_CURRENT makes the PendingIntent with request code 0 take this
        // intent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        Bundle extras = new Bundle();
        // MainActivity passes its intent to RcConfig.handleIntent, so this flag travels with a
        // notification tap.
        intent.putExtra("isFromFCMService", true);
        intent.putExtras(extras);
        return PendingIntent.getActivity(context, 0, intent, flag);
    }

    public int getSmallIcon(Context context) {
        return DrawableRes.notificationIcon;
    }

    @Override
    public final void displayNotification(Context context, String msg) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "5350");
        // setNumber calls Mitanix.getInstance(), so Mitanix must already be set up when this runs.
        builder
            .setAutoCancel(true)
            .setSmallIcon(this.getSmallIcon(context))
            .setContentText(msg)
            .setNumber(Mitanix.getInstance().getUnreadCount())
            .setVibrate(new long[]{200L, 400L, 200L, 400L})
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setColor(context.getColor(ColorRes.notificationColor))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(this.createContentIntent(context))
            .setTicker(msg)
            .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Notification channels exist from API 26 (O). Creating a channel whose ID already exists
        // only updates its name, so calling this for every message keeps the first importance
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("5350");
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("5350", "Chat messages", NotificationManager.IMPORTANCE_HIGH));
        }

        Notification notification = builder.build();
        // The ID is fixed, so each new chat notification replaces the previous one instead of
        // adding another.
        int notificationId = 5347;
        notificationManager.notify(notificationId, notification);
    }
}
