/*
 * Robolectric tests of the chat fragment against the local test server: `open` starts
 * `MainActivity`, logs the user in and opens `ThreadsListActivity` through `ChatModule`, which
 * goes on to the chat of the thread it picks. `rows` sums up each laid-out row as its view
 * holder's class name plus the texts it shows, and `rowsEnd` compares the last rows with expected
 * kinds. `history` fills a thread with dated messages, and `refresh` calls the `DataManager`
 * directly and spins the main looper until its callback returns a list. The tests cover paging and
 * sending, unread counts, retrying a failed send, message kinds and typing, closed threads and
 * disabled input, server errors, refresh bounds, typing row removal, and an expired token.
 */
package com.mitanix.dimelosdk.main;

import static com.mitanix.dimelosdk.main.ThreadsListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import chatserver.ChatServer;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.utilities.DMXJWT;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import sg.com.m1.sunshine.AppTest;
import sg.com.m1.sunshine.Chat.ChatModule;
import sg.com.m1.sunshine.MainActivity;

public class ChatTest extends AppTest {
    /**
     * Set by `open`; `chat`, `inputBar` and the title and badge lookups read it.
     */
    private ThreadsListActivity activity;

    /** Opens the chat as the app does; the threads list goes on to the chat of the thread it picks. */
    private Chat open() {
        MainActivity main = startMainActivity().get();
        initMitanix(USER);
        await(() -> server.profile(USER) != null);
        ((ChatModule) module("ChatModule")).openChat(null);
        activity = startNext(main, ThreadsListActivity.class).get();
        await(() -> chat() != null && chat().getView() != null);
        return chat();
    }

    private Chat chat() {
        return (Chat) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
    }

    /** One line a row of the chat: its kind and the texts it shows. */
    private List<String> rows() {
        RecyclerView list = chat().getView().findViewById(R.id.message_list);
        shown(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each entry starts with the holder's simple class name followed by a colon, which is
            // what `rowsEnd` matches against.
            rows.add(list.getChildViewHolder(list.getChildAt(i)).getClass().getSimpleName() + ":" + shown(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * True when the last `kinds.length` rows start with those kinds, in order; for example, with
     * rows [User, Agent, Typing] and kinds (Agent, Typing), rows 1 and 2 are compared. It is false
     * when there are fewer rows than kinds.
     */
    private boolean rowsEnd(String... kinds) {
        List<String> rows = rows();
        for (int i = 0; i < kinds.length; i++) {
            if (rows.size() < kinds.length || !rows.get(rows.size() - kinds.length + i).startsWith(kinds[i])) return false;
        }
        return true;
    }

    private void send(String text) {
        ((TextView) chat().getView().findViewById(R.id.mitanix_message_field)).setText(text);
        chat().getView().findViewById(R.id.mitanix_send_button).performClick();
    }

    private View inputBar() {
        return chat().getView().findViewById(R.id.mitanix_chat_inputbar);
    }

    private View errorIcon() {
        RecyclerView list = chat().getView().findViewById(R.id.message_list);
        shown(list);
        // The error icon of the last laid-out row, which is the latest message sent.
        return list.getChildAt(list.getChildCount() - 1).findViewById(R.id.mitanix_user_text_message_error_icon);
    }

    private int unread() {
        return Mitanix.getInstance().mMitanixInternal.dataManager.getUserDatas().getNumberMessageUnread();
    }

    /** Posts n user messages into the thread, each a second after the one before. */
    private void history(String thread, int n) throws Exception {
        // Dates run in seconds; with n = 25, message i is dated now − 25 + i, so m0 is the oldest
        // and m24 is one second before now.
        long start = System.currentTimeMillis() / 1000 - n;
        for (int i = 0; i < n; i++) {
            server.post(USER, thread, "user", "Ann", "m" + i);
            List<JSONObject> all = server.messages(USER, thread);
            // The date is overwritten on the stored message after each post.
            all.get(all.size() - 1).put("date", start + i);
        }
    }

    /** The messages a refresh of the data manager returns; the main looper runs without its clock moving, so no poll of the chat's comes in between. */
    private static List<Message> refresh(Consumer<DataManager.MessageViewUpdaterCallback> request) throws InterruptedException {
        // `onSuccess` adds the returned list and `onError` does nothing, so a failed request ends
        // in the 10 s timeout assert.
        List<List<Message>> got = new ArrayList<>();
        request.accept(new DataManager.MessageViewUpdaterCallback() {
            @Override
            public void onError(MitanixConnection.MitanixError error) {
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onStartWaiting() {
            }

            @Override
            public void onSuccess(List<Message> managedList, long since, long until, boolean more, boolean closed, boolean disabled, boolean bot) {
                got.add(managedList);
            }
        });
        for (long end = System.currentTimeMillis() + 10_000; got.isEmpty(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got.get(0);
    }

    @Test
    public void chatLoadsPagesAndSendsText() throws Exception {
        history("t1", 25);
        open();
        // All 25 history messages are shown, oldest first.
        await(() -> rows().size() == 25);
        assertTrue(rows().get(0), rows().get(0).contains("m0|"));
        send("hello there");
        await(() -> server.messages(USER, "t1").size() == 26);
        // The sent message is the 26th on the server, sent by "user".
        JSONObject sent = server.messages(USER, "t1").get(25);
        assertEquals("hello there", sent.getString("text"));
        assertEquals("user", sent.getString("sender"));
        await(() -> rows().size() == 26 && rows().get(25).contains("hello there"));
    }

    @Test
    public void openingAThreadMarksItReadAndTheBadgeCountsTheOthers() {
        server.post(USER, "t1", "agent", "Bob", "one for t1");
        server.post(USER, "t2", "agent", "Eve", "one for t2");
        server.post(USER, "t2", "agent", "Eve", "two for t2");
        open();
        // The chat shown is t2, which holds the newest messages; opening it leaves only t1's one
        // message unread.
        await(() -> unread() == 1);
        assertTrue(rows().toString(), rowsEnd("RcAgentMessageViewHolder", "RcAgentMessageViewHolder"));
        assertTrue(shown(chat().getView()).contains("two for t2"));
        TextView badge = activity.findViewById(R.id.backBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The back badge shows that count from the other thread.
        assertEquals("1", badge.getText().toString());
        // The title is the name of the agent in the open thread.
        assertEquals("Eve", ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void aFailedSendIsRetried() throws Exception {
        server.post(USER, "t1", "user", "Ann", "hi");
        open();
        await(() -> rows().size() == 1);
        // With the server down, the send fails.
        server.stop();
        send("are you there");
        long end = System.currentTimeMillis() + 20_000;
        // Moves the looper clock a second at a time, failing after 20 s of wall time, until the
        // new row shows its error icon.
        while (rows().size() < 2 || errorIcon().getVisibility() != View.VISIBLE) {
            assertTrue("no error shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        // A fresh server starts and the user logs in again, so the retry goes to an empty store
        // and lands at index 0.
        server = ChatServer.start();
        initMitanix(USER);
        errorIcon().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.messages(USER, null).size() == 1);
        assertEquals("are you there", server.messages(USER, null).get(0).optString("text"));
        // The message is shown and its error icon is gone once it was sent.
        await(() -> rows().toString().contains("are you there") && errorIcon().getVisibility() == View.GONE);
    }

    @Test
    public void agentAndSystemMessagesAndTypingAreShown() throws Exception {
        server.post(USER, "t1", "user", "Ann", "hi");
        server.post(USER, "t1", "agent", "Bob", "Hello, Bob here");
        // Posted with sender "system", so it gets a row of its own kind.
        server.post(USER, "t1", new JSONObject().put("sender", "system").put("text", "Bob joined the chat"));
        server.post(USER, "t1", "user", "Ann", "still there?");
        // With typing on, a typing row follows the last message.
        server.typing("t1", true);
        open();
        await(() -> rowsEnd("RcUserMessageViewHolder", "RcAgentMessageViewHolder", "RcSystemMessageViewHolder", "RcUserMessageViewHolder", "RcChatTypingViewHolder"));
        assertTrue(rows().get(1), rows().get(1).contains("Hello, Bob here"));
        assertTrue(rows().get(2), rows().get(2).contains("Bob joined the chat"));
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());
        server.post(USER, "t1", "agent", "Bob", "Yes");
        // The agent's new message takes the last row, so the typing row is no longer at the end.
        await(() -> rowsEnd("RcUserMessageViewHolder", "RcAgentMessageViewHolder"));
        assertTrue(rows().get(4), rows().get(4).contains("Yes"));
        // The open chat leaves nothing unread.
        await(() -> unread() == 0);
    }

    @Test
    public void aClosedThreadAndDisabledInputAreShown() {
        server.post(USER, "t1", "agent", "Bob", "Bye");
        server.close("t1", true);
        open();
        await(() -> rowsEnd("RcAgentMessageViewHolder", "RcClosedThreadViewHolder"));
        assertTrue(rows().get(1), rows().get(1).contains("This conversation has been closed."));
        // A closed thread adds a closed notice and hides the input bar.
        assertEquals(View.GONE, inputBar().getVisibility());
        server.close("t1", false);
        server.disableInput("t1", true);
        // Reopened but with input disabled, the closed notice goes and the bar stays hidden.
        await(() -> rowsEnd("RcAgentMessageViewHolder") && rows().size() == 1);
        assertEquals(View.GONE, inputBar().getVisibility());
        server.disableInput("t1", false);
        // Enabling input shows the bar again.
        await(() -> inputBar().getVisibility() == View.VISIBLE);
    }

    @Test
    public void theClosedNoticeKeepsItsStyleWhenBoundAgain() {
        server.post(USER, "t1", "agent", "Bob", "Bye");
        server.close("t1", true);
        open();
        await(() -> rowsEnd("RcAgentMessageViewHolder", "RcClosedThreadViewHolder"));
        RecyclerView list = chat().getView().findViewById(R.id.message_list);
        RcClosedThreadViewHolder closed = (RcClosedThreadViewHolder) list.getChildViewHolder(list.getChildAt(list.getChildCount() - 1));
        // On the first bind, the notice's text color comes from the customization.
        assertEquals(closed.mCustomization.closedThreadMessageTextColor, closed.closedTextView.getCurrentTextColor());
        // a host app with a font for it
        closed.mCustomization.closedThreadMessageTextFont = closed.mCustomization.messageFont;
        // Bound twice, so the asserted typeface is the one the second bind leaves behind.
        list.getAdapter().onBindViewHolder(closed, closed.getAdapterPosition());
        list.getAdapter().onBindViewHolder(closed, closed.getAdapterPosition());
        // The same `Typeface` object as the customization's message font.
        assertSame(closed.mCustomization.messageFont, closed.closedTextView.getTypeface());
    }

    @Test
    public void anUnreachableServerEndsStatusAndDownloadWithAnError() {
        open();
        // Stopped after opening, so both requests below are made against an unreachable host.
        server.stop();
        DataManager data = Mitanix.getInstance().mMitanixInternal.dataManager;
        List<String> errors = new ArrayList<>();
        data.requestStatus(new DataManager.ViewUpdaterCallback<Integer>() {
            @Override
            public void onError(MitanixConnection.MitanixError error) {
                errors.add("status " + error.statusCode);
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onStartWaiting() {
            }

            @Override
            public void onSuccess(Integer result) {
            }
        });
        data.getAttachmentData("http://" + server.host() + "/api/1.0/attachments/a1", new DataManager.AttachmentViewUpdaterCallback() {
            @Override
            public void onError(MitanixConnection.MitanixError error) {
                errors.add("download " + error.statusCode);
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onSuccess(ImageData result, boolean mIsLocalImage) {
            }

            @Override
            public void onTaskStartWaiting() {
            }
        });
        await(() -> errors.size() == 2);
        // Each request reports its error through its own callback, and both carry status code -3.
        assertTrue(errors.toString(), errors.containsAll(List.of("status -3", "download -3")));
    }

    @Test
    public void newestRefreshAsksFromTheLatestMessageSeen() throws Exception {
        history("t1", 25);
        open();
        await(() -> rows().size() == 25);
        DataManager data = Mitanix.getInstance().mMitanixInternal.dataManager;
        // The oldest page, then what came since the latest message: that message alone (since is inclusive).
        refresh(cb -> data.requestOldestMessages(20, "t1", cb));
        // Exactly one message: the latest one seen, and nothing newer.
        assertEquals(1, refresh(cb -> data.requestNewestMessages(20, "t1", cb)).size());
        // The cache dropped, as when another thread is opened; a message arrives before the thread is fetched again.
        data.invalidateCacheFileExceptLocalDraftAndWelcomeMessage("t1");
        server.post(USER, "t1", "agent", "Bob", "later");
        refresh(cb -> data.requestMessages(20, "t1", cb));
        // Again one message, so the bound follows the newest message fetched after the cache was
        // dropped ("later"); a bound from before would also return m24.
        assertEquals(1, refresh(cb -> data.requestNewestMessages(20, "t1", cb)).size());
    }

    @Test
    public void theTypingBubbleIsReportedRemovedAtItsOwnRow() {
        server.post(USER, "t1", "user", "Ann", "hi");
        server.typing("t1", true);
        open();
        await(() -> rowsEnd("RcUserMessageViewHolder", "RcChatTypingViewHolder"));
        List<String> removed = new ArrayList<>();
        // Records each removal as "start+count".
        chat().mMessagesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart + "+" + itemCount);
            }
        });
        send("more");
        // The removal is reported during the send itself, at position 2 with a count of 1.
        assertEquals("[2+1]", removed.toString());
        // The typing row comes back after the new message.
        await(() -> rowsEnd("RcUserMessageViewHolder", "RcUserMessageViewHolder", "RcChatTypingViewHolder"));
        server.typing("t1", false);
        await(() -> removed.size() == 2);
        // Turning typing off removes it again at position 2.
        assertEquals("[2+1, 2+1]", removed.toString());
    }

    @Test
    public void anExpiredJwtClosesTheFullScreenChat() throws Exception {
        startMainActivity();
        initMitanix(USER);
        await(() -> server.profile(USER) != null);
        // A token for this user whose `iat` is a minute in the past, signed with the given key.
        String expired = new DMXJWT().initWithPayload(new JSONObject().put("userId", USER).put("iat", System.currentTimeMillis() / 1000 - 60)).signedTokenWithSecret("k".getBytes(), null);
        Intent intent = new Intent(app, ChatActivity.class).putExtra("mitanix_jwt", expired);
        // The full-screen chat finishes during `setup` when given that token.
        assertTrue(Robolectric.buildActivity(ChatActivity.class, intent).setup().get().isFinishing());
    }
}
