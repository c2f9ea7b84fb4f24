/*
 * Robolectric tests that drive the SDK's chat screens against the local test server `server`,
 * taking the same path as the host app: `MainActivity` starts, `initMitanix` logs the user in, and
 * `ChatModule.openChat(null)` launches `ThreadsListActivity`, which then shows either the chat
 * fragment or the pre-chat form. The tests cover deleting and rating messages, the pre-chat form
 * in its WebView, inline notification replies, requests queued while offline, runtime permissions,
 * a cached thread, and a kept draft. `startThreads` fills the shared `main`, `threadsCtl` and
 * `threads` fields, and `chat()`, `form()` and `answer()` read them, so a test must open the
 * threads list before using those helpers. Views are found by text with `row`, `shows` and `has`,
 * and popup menu items are found by id with `menu`, `items` and `choose`.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import sg.com.m1.sunshine.AppTest;
import sg.com.m1.sunshine.MainActivity;
import sg.com.m1.sunshine.Chat.ChatModule;

public class ChatActionsTest extends AppTest {
    private MainActivity main;
    /**
     * Kept so a test can pause, stop and destroy the threads activity and then start a fresh one
     * with `startThreads`, as it does to check the cache and the draft.
     */
    private ActivityController<ThreadsListActivity> threadsCtl;
    private ThreadsListActivity threads;

    @Test
    public void ownMessageDeletedFromItsMenu() {
        Chat chat = openChat();
        send(chat, "oops");
        // Waits both for the row to be laid out and for the server to hold the message, so the
        // long press acts on a message the server already knows.
        await(() -> row(chat, "oops") != null && server.messages(USER, null).size() == 1);
        // The long press on the text view opens the message's popup menu, which `choose` then
        // reads.
        row(chat, "oops").findViewById(R.id.text).performLongClick();
        choose(R.id.delete);
        // `button1` is the platform id of the dialog's positive button, so this confirms the
        // deletion.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The server keeps the message but marks it `remotelyDeleted`, and the chat then shows the
        // replacement string in its row.
        await(() -> server.messages(USER, null).get(0).optBoolean("remotelyDeleted"));
        await(() -> row(chat, chat.getString(R.string.rc_deleted_message_replacement_text)) != null);
    }

    @Test
    public void ratableAgentAnswerGetsThumbsAndReason() throws Exception {
        Chat chat = openChat();
        send(chat, "question");
        await(() -> server.messages(USER, null).size() == 1);
        // The agent's answer goes straight into the server's store, with `ratable` set so its row
        // offers thumbs.
        server.post(USER, null, new JSONObject().put("userName", "Bob").put("text", "answer").put("ratable", true));
        await(() -> row(chat, "answer") != null);
        row(chat, "answer").findViewById(R.id.thumbs_up).performClick();
        // Index 1, because the user's question is stored at index 0; the test then polls this same
        // object for the rating the chat sends.
        JSONObject answer = server.messages(USER, null).get(1);
        await(() -> "THUMBS_UP".equals(answer.optString("rating")));
        // The shadow is taken before the reason is typed, so it can be asked after submitting
        // whether the sheet was dismissed.
        ShadowDialog sheet = shadowOf(ShadowDialog.getLatestDialog());
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rating_reason_edit_text)).setText(" too short ");
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_button).performClick();
        await(() -> "too short".equals(answer.optString("ratingReason")));
        assertTrue(sheet.hasBeenDismissed());
    }

    /** The platform WebView ignores a null state; Robolectric's throws. */
    @Implements(WebView.class)
    public static class NullStateWebView extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle state) {
            // A non-null bundle still goes to Robolectric's `restoreState`; only the null case is
            // short-cut.
            return state == null ? null : super.restoreState(state);
        }
    }

    /** The server asks for a pre-chat form; the threads list shows it in place of a new chat. */
    private WebView openPreChatForm() throws Exception {
        // Set before the activity starts and the user logs in, so the source info the SDK reads
        // already names the form's URL.
        server.sourceInfo.put("preChatFormUrl", "http://" + server.host() + "/form");
        main = startMainActivity().get();
        initMitanix(USER);
        await(() -> server.profile(USER) != null);
        startThreads();
        // The form fragment is found by type rather than by tag, and the test waits until its view
        // exists before looking up the WebView inside it.
        await(() -> form() != null && form().getView() != null);
        WebView web = form().getView().findViewById(R.id.preChatForm);
        return web;
    }

    @Test
    @Config(shadows = NullStateWebView.class)
    public void preChatFormOpensChatWithItsMessage() throws Exception {
        server.maxParallelOpenThreads = 5;
        // `openPreChatForm` also resets `main`, `threadsCtl` and `threads`, which the rest of the
        // test uses.
        WebView web = openPreChatForm();
        // The WebView must have loaded exactly the configured form URL.
        assertEquals("http://" + server.host() + "/form", shadowOf(web).getLastLoadedUrl());
        // The object registered as the JavaScript bridge under this name; the test calls on it the
        // method the page's script calls.
        RcPreChatFormFragment.EMWebviewPreChatFormHandler handler = (RcPreChatFormFragment.EMWebviewPreChatFormHandler) shadowOf(web).getJavascriptInterface("EMWebviewPreChatFormHandler");
        // A submit event with first name, last name, email and a message body; the asserts below
        // expect the names stored joined by one space ("Ann Lee"), the email stored on the
        // profile, and the body sent as the thread's first message.
        handler.submitPreChatForm("{\"type\":\"submit\",\"data\":{\"identity\":{\"firstname\":\"Ann\",\"lastname\":\"Lee\",\"email\":\"a@b.c\"},\"message\":{\"body\":\"my router\"}}}");
        // A task at a time, so Back comes before the server's answer to the first message.
        for (long end = System.currentTimeMillis() + 10_000; !has("my router"); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Back is pressed while the first message is still on its way; the message must still
        // reach the server.
        threads.onBackPressed();
        await(() -> server.messages(USER, null).size() == 1);
        assertEquals("my router", server.messages(USER, null).get(0).getString("text"));
        assertEquals("Ann Lee", server.profile(USER).getString("userName"));
        assertEquals("a@b.c", server.profile(USER).getString("email"));
        // Back leaves the chat and returns to the list, whose row previews the sent text prefixed
        // with "You: ".
        await(() -> chat() == null && ThreadsListTest.shown(threads.findViewById(R.id.threads_list)).contains("You: my router"));
    }

    @Test
    public void inlineReplyFromNotificationIsSent() {
        openChat();
        // An explicit intent to the SDK's reply receiver.
        Intent intent = new Intent(app, ReplyBroadcastReceiver.class);
        Bundle results = new Bundle();
        results.putString("KEY_INLINE_REPLY", "on my way");
        // `addResultsToIntent` stores the bundle under the `RemoteInput` key in the way a
        // notification reply does, so the receiver reads "on my way" as the reply text.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("KEY_INLINE_REPLY").build()}, intent, results);
        app.sendBroadcast(intent);
        await(() -> server.messages(USER, null).size() == 1);
        assertEquals("on my way", server.messages(USER, null).get(0).optString("text"));
    }

    @Test
    public void connectivityReturningSendsWhatWaited() throws Exception {
        Chat chat = openChat();
        send(chat, "oops");
        await(() -> row(chat, "oops") != null && server.messages(USER, null).size() == 1);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // With no active network, the delete below has to wait.
        shadowOf(network).setDefaultNetworkActive(false);
        // A delete waiting for the network, then the requests behind it.
        row(chat, "oops").findViewById(R.id.text).performLongClick();
        choose(R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // An agent message arrives while the app is offline; 6 s of looper time later the SDK
        // still has not fetched it.
        server.post(USER, null, "agent", "Bob", "back");
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertFalse(has("back"));
        shadowOf(network).setDefaultNetworkActive(true);
        // The network comes back and the connectivity broadcast announces it, which lets the
        // waiting requests run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // Idles the looper until the agent message appears in the SDK's list, failing after 10 s.
        for (long end = System.currentTimeMillis() + 10_000; !has("back"); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // By then the delete queued ahead of the fetch has also reached the server.
        assertTrue(server.messages(USER, null).get(0).optBoolean("remotelyDeleted"));
    }

    @Test
    public void permissionsAskedThenGranted() {
        // Declares a camera, so the attachment picker offers the camera option.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Chat chat = openChat();
        // The first permission the chat asks for on opening is for notifications; it is denied
        // here.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answer(false));
        chat.getView().findViewById(R.id.mitanix_attachment_image_view).performClick();
        // Opening the attachment picker and tapping the camera triggers the camera permission
        // request.
        chat.getView().findViewById(R.id.photo_camera_image_view).performClick();
        assertEquals(Manifest.permission.CAMERA, answer(true));
        // Consumes the activity started after the grant, so the next `answer` reads the location
        // request and not this one.
        startNext(threads, StartAndValidateAttachmentProvider.class);
        boolean[] located = {false};
        // The listener records that the location button reached the host app.
        Mitanix.getInstance().setMitanixListener(new Mitanix.MitanixListener() {
            @Override
            public void onLocationButtonClick(Chat c) {
                located[0] = true;
            }
        });
        chat.getView().findViewById(R.id.my_location_image_view).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(true));
        // The callback has run once the location permission was granted.
        assertTrue(located[0]);
    }

    @Test
    public void refusedPermissionExplainedWithSettingsLink() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Chat chat = openChat();
        // Denies the notification permission asked when the chat opened.
        answer(false);
        // With the rationale flag set, `askPermission` shows the explanation dialog instead of the
        // system screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MitanixPermission.askPermission(threads, MitanixPermission.Permission.POST_NOTIFICATIONS);
        assertEquals(app.getString(R.string.rc_permission_notification_explanation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        chat.getView().findViewById(R.id.mitanix_attachment_image_view).performClick();
        chat.getView().findViewById(R.id.photo_camera_image_view).performClick();
        // The positive button of the camera rationale dialog leads to the app's settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(threads).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a `package:` URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void cachedThreadShownWhenServerUnreachable() {
        // Posted before the chat opens, so the first load stores it in the cache.
        server.post(USER, null, "agent", "Bob", "hello");
        Chat chat = openChat();
        await(() -> row(chat, "hello") != null);
        // The threads activity is torn down and the server stopped before the activity starts
        // again, so the text can only come from the cache.
        threadsCtl.pause().stop().destroy();
        server.stop();
        startThreads();
        // Searches the whole window, since the text only has to be visible somewhere.
        await(() -> shows(threads.getWindow().getDecorView(), "hello"));
    }

    @Test
    public void onlyOwnMessageDeletedAndOnlyWhenConfirmed() throws Exception {
        Chat chat = openChat();
        send(chat, "mine");
        await(() -> server.messages(USER, null).size() == 1);
        server.post(USER, null, "agent", "Bob", "theirs");
        await(() -> row(chat, "theirs") != null && row(chat, "mine") != null);
        row(chat, "theirs").findViewById(R.id.text).performLongClick();
        // An agent's message offers copy but not delete.
        assertFalse(menu().contains(R.id.delete));
        assertTrue(menu().contains(R.id.copy));
        // Dismissed so that the next `getLatestPopupWindow` returns the menu of the user's own
        // message.
        shadowOf(app).getLatestPopupWindow().dismiss();
        row(chat, "mine").findViewById(R.id.text).performLongClick();
        choose(R.id.delete);
        // `button2` is the negative button, which cancels the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        // Two seconds of looper time leave room for any request to go out before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(server.messages(USER, null).get(0).optBoolean("remotelyDeleted"));
        assertNotNull(row(chat, "mine"));
    }

    @Test
    public void thumbsDownWithoutReasonAndUnratableWithoutThumbs() throws Exception {
        Chat chat = openChat();
        send(chat, "question");
        await(() -> server.messages(USER, null).size() == 1);
        // Posted without `ratable`, so this row shows no thumbs.
        server.post(USER, null, new JSONObject().put("userName", "Bob").put("text", "plain"));
        server.post(USER, null, new JSONObject().put("userName", "Bob").put("text", "answer").put("ratable", true));
        await(() -> row(chat, "answer") != null && row(chat, "plain") != null);
        assertFalse(row(chat, "plain").findViewById(R.id.thumbs_down).isShown());
        row(chat, "answer").findViewById(R.id.thumbs_down).performClick();
        // Index 2 follows the question and the plain message.
        JSONObject answer = server.messages(USER, null).get(2);
        await(() -> "THUMBS_DOWN".equals(answer.optString("rating")));
        // Submits with the reason field left empty, so no `ratingReason` key is stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(answer.has("ratingReason"));
        // Once rated thumbs down, the answer's thumbs-up button is hidden.
        assertFalse(row(chat, "answer").findViewById(R.id.thumbs_up).isShown());
    }

    @Test
    @Config(shadows = NullStateWebView.class)
    public void closedPreChatFormOpensChatAndSendsNothing() throws Exception {
        WebView web = openPreChatForm();
        ((RcPreChatFormFragment.EMWebviewPreChatFormHandler) shadowOf(web).getJavascriptInterface("EMWebviewPreChatFormHandler")).submitPreChatForm("{\"type\":\"close\"}");
        // Closing the form replaces it with the chat.
        await(() -> chat() != null && form() == null);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // After 2 s of looper time the server still has no message, so closing sends nothing.
        assertTrue(server.messages(USER, null).isEmpty());
    }

    @Test
    @Config(shadows = NullStateWebView.class)
    public void preChatFormStaysWhenAnImageOnItIsMissing() throws Exception {
        WebView web = openPreChatForm();
        // A request for a subresource (`isForMainFrame` is false) on the form's host.
        WebResourceRequest icon = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://" + server.host() + "/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A 404 for the icon is delivered to the form's `WebViewClient`.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, icon, new WebResourceResponse("image/x-icon", null, 404, "Not Found", Map.of(), null));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The form stays up and no chat opens for the missing image.
        assertNotNull(form());
        assertNull(chat());
    }

    @Test
    public void preChatFormShownWithoutThreadsIsShownAndSaved() {
        // The form is hosted directly in `MainActivity` with threads turned off; the test has no
        // asserts and passes only if saving the instance state throws nothing.
        ActivityController<MainActivity> host = startMainActivity();
        initMitanix(USER);
        Mitanix.getInstance().setThreadsEnabled(false);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RcPreChatFormFragment()).commitNow();
        host.saveInstanceState(new Bundle());
    }

    @Test
    public void replyWithoutTextSendsNothing() {
        openChat();
        // The broadcast carries no `RemoteInput` results.
        app.sendBroadcast(new Intent(app, ReplyBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(server.messages(USER, null).isEmpty());
    }

    @Test
    public void unsentDraftKeptUntilChatReopens() {
        Chat chat = openChat();
        ((TextView) chat.getView().findViewById(R.id.mitanix_message_field)).setText("half a thought");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        threadsCtl.pause().stop().destroy();
        startThreads();
        // `startThreads` reopens the chat, and its message field must show the draft again.
        Chat reopened = openedChat();
        assertEquals("half a thought", ((TextView) reopened.getView().findViewById(R.id.mitanix_message_field)).getText().toString());
    }

    /** The user answers the system's permission screen the chat opened; returns the permission asked. */
    private String answer(boolean granted) {
        // The next started activity is the permission request the chat made; the extras use the
        // platform's permission request keys.
        Intent request = shadowOf(threads).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (granted) {
            // The grant is recorded before the result is delivered, so a permission check made
            // while the result is handled already sees it.
            shadowOf(app).grantPermissions(names);
        }
        // Only one result code is delivered, so this answers a request for a single permission,
        // and `names[0]` is returned.
        shadowOf(threads).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        // Runs the callbacks the result posts before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
        return names[0];
    }

    /**
     * A depth-first search of the view tree for a visible `TextView` whose text is exactly `text`;
     * the loop's `instanceof` test skips views that have no children.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void startThreads() {
        ((ChatModule) module("ChatModule")).openChat(null);
        // `startNext` picks up the activity `main` started, which is checked to be a
        // `ThreadsListActivity`, and returns its controller.
        threadsCtl = startNext(main, ThreadsListActivity.class);
        threads = threadsCtl.get();
    }

    /**
     * Logs in, waits for the server to have the profile, opens the threads list, and returns the
     * chat once its view exists.
     */
    private Chat openChat() {
        main = startMainActivity().get();
        initMitanix(USER);
        await(() -> server.profile(USER) != null);
        startThreads();
        return openedChat();
    }

    private Chat openedChat() {
        await(() -> chat() != null && chat().getView() != null);
        return chat();
    }

    private Chat chat() {
        // Null until the threads activity adds the chat fragment under this tag.
        return (Chat) threads.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
    }

    private RcPreChatFormFragment form() {
        // The form has no known tag, so it is found by its type.
        for (Fragment f : threads.getSupportFragmentManager().getFragments()) {
            if (f instanceof RcPreChatFormFragment) {
                return (RcPreChatFormFragment) f;
            }
        }
        return null;
    }

    private static boolean has(String text) {
        // Reads the SDK's in-memory message list rather than the views, so this can be true before
        // any row is laid out.
        for (com.mitanix.dimelosdk.Models.Message m : Mitanix.getInstance().mMitanixInternal.dataManager.getMessagesList()) {
            if (text.equals(m.text)) {
                return true;
            }
        }
        return false;
    }

    private static void send(Chat chat, String text) {
        ((TextView) chat.getView().findViewById(R.id.mitanix_message_field)).setText(text);
        chat.getView().findViewById(R.id.mitanix_send_button).performClick();
    }

    /** The message row showing that text, once laid out. */
    private static View row(Chat chat, String text) {
        // Looks only at rows laid out now, so a row scrolled away or not yet bound returns null;
        // callers wrap it in `await`.
        RecyclerView list = chat.getView().findViewById(R.id.message_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.text);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The item ids of the latest popup menu, in adapter order, so an id's index is its position in
     * the list.
     */
    private List<Integer> menu() {
        ListView items = items();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    private ListView items() {
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a view that holds it under
        // `android.R.id.list`.
        return content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
    }

    /** Presses the item of the message's popup menu. */
    private void choose(int itemId) {
        // Clicks the item at the position of that id, with no view and an item id of 0.
        items().performItemClick(null, menu().indexOf(itemId), 0);
    }
}
