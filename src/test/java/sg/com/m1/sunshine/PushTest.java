/*
 * Covers how the Firebase messaging service handles incoming pushes. A chat push, built by the
 * test server's post, becomes one notification under a fixed id, and tapping it leads from the
 * main activity to the threads screen with the thread id. Other pushes go to JS as an event
 * instead. A chat push that arrives with no SDK instance and no running process sets the SDK up
 * from the cached login. Each push goes straight to onMessageReceived, and the main looper is then
 * drained so posted work has run.
 */
package sg.com.m1.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.mitanix.dimelosdk.main.Mitanix;
import com.mitanix.dimelosdk.main.ThreadsListActivity;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTest {
    /**
     * The id the chat notification is posted under; shown reads the notification back by it.
     */
    private static final int CHAT_NOTIFICATION = 5347;

    private void receive(Map<String, String> data, RemoteMessage.Notification notification) {
        Robolectric.setupService(MyM1PlusFirebaseMessagingServices.class).onMessageReceived(new RemoteMessage(data, notification));
        // Drains the main looper so notification work the service posted has run before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CHAT_NOTIFICATION);
    }

    @Test
    public void chatPushShowsNotificationAndTapOpensChat() {
        // Posted before login, so the unread count of 1 awaited after init shows the SDK has
        // synced with the server.
        Map<String, String> push = server.post(USER, null, "agent", "Bob", "Your order is packed");
        startMainActivity();
        initMitanix(USER);
        await(() -> Mitanix.getInstance().getUnreadCount() == 1);
        server.post(USER, null, "agent", "Bob", "It left the depot");
        // Two more messages bring unread to 3, which the notification's number must show; its text
        // is the latest message.
        push = server.post(USER, null, "agent", "Bob", "Your order shipped");
        receive(push, null);
        Notification n = shown();
        assertEquals("drawable", app.getResources().getResourceTypeName(n.getSmallIcon().getResId()));
        assertEquals(app.getColor(ColorRes.notificationColor), n.color);
        // Chat notifications use channel "5350", which must be created with high importance.
        assertEquals("5350", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class).getNotificationChannel("5350").getImportance());
        assertEquals("Your order shipped", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.number);
        // The saved intent of the content PendingIntent is what a tap delivers; MainActivity
        // started with it must go on to the threads screen for the pushed thread.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent opened = startNext(main, ThreadsListActivity.class).getIntent();
        assertEquals(push.get("t_uuid"), opened.getStringExtra("threadUuidFromNotif"));
    }

    @Test
    public void tapReachesRunningAppThroughNewIntentOnly() {
        ActivityController<MainActivity> main = startMainActivity();
        initMitanix(USER);
        await(() -> server.profile(USER) != null);
        receive(server.post(USER, null, "agent", "Bob", "Hi"), null);
        // A launcher intent through onNewIntent must start nothing; only the notification's intent
        // opens the threads screen.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("from", "launcher"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.newIntent(shadowOf(shown().contentIntent).getSavedIntent());
        startNext(main.get(), ThreadsListActivity.class);
    }

    @Test
    public void otherPushGoesToJsNotToChat() {
        module("PushDetectorAndroid");
        // The notification's title and body are expected in the event; the title from the data map
        // does not win.
        receive(Map.of("wzrk_pn", "true", "title", "data title"), new RemoteMessage.Notification("Sale", "Half price"));
        assertNull(shown());
        assertEquals(1, js.size());
        String event = js.get(0);
        for (String part : new String[] {"PushReceived:{", "wzrk_pn=true", "title=Sale", "body=Half price"}) {
            assertTrue(event, event.contains(part));
        }
    }

    @Test
    public void chatPushInBackgroundSetsUpSdkFromCache() throws Exception {
        Map<String, String> push = server.post(USER, null, "agent", "Bob", "Hello");
        initMitanix(USER);
        await(() -> Mitanix.getInstance().getUnreadCount() == 1);
        java.lang.reflect.Field instance = Mitanix.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // With the singleton cleared and no processes reported, the service sees no running app.
        // It must restore the JWT from the cache and still show the notification.
        instance.set(null, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
        receive(push, null);
        assertEquals(jwt(USER), Mitanix.getInstance().getJwt());
        assertEquals("Hello", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
