/*
 * Tests the threads list screen that the host app opens through ChatModule.openChat, running
 * against the test server. The tests cover listing threads, opening one in a Chat fragment,
 * starting new threads, drafts, fonts and styles, and a load failure that arrives late. open
 * starts the main activity, signs the user in, waits for the server profile, calls openChat and
 * then catches the ThreadsListActivity this starts. It keeps that activity's controller so a test
 * can drive the lifecycle. rows and shown force measure and layout, so that RecyclerViews create
 * their child views. The Chat and list fragments are found by tag.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import sg.com.m1.sunshine.AppTest;
import sg.com.m1.sunshine.Chat.ChatModule;
import sg.com.m1.sunshine.MainActivity;

public class ThreadsListTest extends AppTest {
    /**
     * Set by open, so that a test can pause, stop and destroy the activity it started.
     */
    private ActivityController<ThreadsListActivity> controller;

    /** The app opens the chat: initMitanix, then openChat from JS, and Android starts the threads list. */
    private ThreadsListActivity open() {
        MainActivity main = startMainActivity().get();
        initMitanix(USER);
        // openChat is called only after the server holds the user's profile.
        await(() -> server.profile(USER) != null);
        ((ChatModule) module("ChatModule")).openChat(null);
        controller = startNext(main, ThreadsListActivity.class);
        return controller.get();
    }

    private static List<View> rows(ThreadsListActivity a) {
        RecyclerView list = a.findViewById(R.id.threads_list);
        // Lays the list out at 1080x4000 so that it creates row views. Only attached children are
        // returned, so the count is the number of rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The texts the view shows, laid out on a tall screen. */
    static String shown(View v) {
        // Only a detached root or a RecyclerView is measured and laid out here, because the views
        // nested inside are laid out by those. A RecyclerView needs layout to create its rows.
        if (v.getParent() == null || v instanceof RecyclerView) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1080, 8000);
        }
        StringBuilder b = new StringBuilder();
        // A view that is not VISIBLE contributes nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each visible TextView adds its text followed by '|', in depth-first order.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(shown(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static TextView field(ThreadsListActivity a) {
        return chat(a).getView().findViewById(R.id.mitanix_message_field);
    }

    private static Chat chat(ThreadsListActivity a) {
        // Returns null while no chat fragment is added, which the tests use to tell that the chat
        // was closed.
        return (Chat) a.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
    }

    private static RcFragment.Customization customization(ThreadsListActivity a) {
        return ((ThreadsListFragment) a.getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment")).getCustomization();
    }

    @Test
    public void listShowsServerThreadsAndOpensOne() {
        // Three messages go into two threads. t1 gets the latest one, so t1 is listed first and
        // shows "more on the first".
        server.post(USER, "t1", "user", "Ann", "first question");
        server.post(USER, "t2", "user", "Ann", "second question");
        server.post(USER, "t1", "user", "Ann", "more on the first");
        ThreadsListActivity a = open();
        await(() -> rows(a).size() == 2);
        List<View> rows = rows(a);
        assertEquals("You: more on the first", text(rows.get(0), R.id.text));
        assertEquals("You: second question", text(rows.get(1), R.id.text));
        // A thread holding only user messages shows "Waiting for an agent" where the agent's name
        // would go.
        assertEquals("Waiting for an agent", text(rows.get(1), R.id.user_name));
        assertEquals(View.GONE, a.findViewById(R.id.create_thread_button).getVisibility());
        assertEquals(null, chat(a));

        rows.get(1).performClick();
        await(() -> chat(a) != null && chat(a).getView() != null);
        await(() -> shown(chat(a).getView()).contains("second question"));
        // The chat opened from the second row shows only t2's messages.
        assertTrue(!shown(chat(a).getView()).contains("first question"));
        a.onBackPressed();
        await(() -> chat(a) == null);
        assertEquals(2, rows(a).size());
    }

    @Test
    public void threadRowsKeepTheAppFonts() {
        // t1 ends with the agent's answer, which is newer than t2, so t1 comes first and shows the
        // answer without a "You:" prefix.
        server.post(USER, "t2", "user", "Ann", "another question");
        server.post(USER, "t1", "user", "Ann", "a question");
        server.post(USER, "t1", "agent", "Bob", "an answer");
        ThreadsListActivity a = open();
        await(() -> rows(a).size() == 2);
        rows(a).get(0).performClick();
        await(() -> chat(a) != null && chat(a).getView() != null && shown(chat(a).getView()).contains("an answer"));
        a.onBackPressed();
        // Opening the thread and going back marks it as read, so its badge disappears.
        await(() -> rows(a).get(0).findViewById(R.id.badge).getVisibility() == View.GONE);
        View read = rows(a).get(0);
        assertEquals("an answer", text(read, R.id.text));
        assertSame(customization(a).threadsListAgentNameFont, ((TextView) read.findViewById(R.id.user_name)).getTypeface());
        assertSame(customization(a).threadsListMessageFont, ((TextView) read.findViewById(R.id.text)).getTypeface());
    }

    @Test
    public void theCompanyHeaderKeepsItsStyleWhenBoundAgain() throws Exception {
        // The company title and subtitle add a header row, so the two threads make three rows.
        server.sourceInfo.put("companyMessageTitle", "M1").put("companyMessageSubtitle", "Here to help");
        server.post(USER, "t1", "user", "Ann", "a question");
        server.post(USER, "t2", "user", "Ann", "another question");
        ThreadsListActivity a = open();
        await(() -> rows(a).size() == 3);
        RcFragment.Customization c = customization(a);
        // a host app without a subtitle font
        c.threadsListCompanyMessageSubtitleFont = null;
        RecyclerView list = a.findViewById(R.id.threads_list);
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        // The header is bound twice, and the second bind with a null subtitle font must keep the
        // title's font, size and color and the subtitle's color.
        list.getAdapter().onBindViewHolder(header, 0);
        list.getAdapter().onBindViewHolder(header, 0);
        TextView title = header.itemView.findViewById(R.id.company_message_title);
        assertSame(c.threadsListCompanyMessageTitleFont, title.getTypeface());
        assertEquals(c.threadsListCompanyMessageTitleTextSize, title.getTextSize(), 0);
        assertEquals(c.threadsListCompanyMessageTitleTextColor, title.getCurrentTextColor());
        assertEquals(c.threadsListCompanyMessageSubtitleTextColor, ((TextView) header.itemView.findViewById(R.id.company_message_subtitle)).getCurrentTextColor());
    }

    @Test
    public void newThreadFromTheButtonReachesTheServer() throws Exception {
        // Allows three open threads. t0 is closed, so its row, listed last, shows the close view
        // while the open t2 row does not.
        server.maxParallelOpenThreads = 3;
        server.post(USER, "t0", "user", "Ann", "closed question");
        server.close("t0", true);
        server.post(USER, "t1", "user", "Ann", "first question");
        server.post(USER, "t2", "user", "Ann", "second question");
        ThreadsListActivity a = open();
        await(() -> rows(a).size() == 3);
        assertEquals(View.VISIBLE, rows(a).get(2).findViewById(R.id.close).getVisibility());
        assertEquals(View.GONE, rows(a).get(1).findViewById(R.id.close).getVisibility());
        View button = a.findViewById(R.id.create_thread_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        await(() -> chat(a) != null && chat(a).getView() != null);
        field(a).setText("a new topic");
        chat(a).getView().findViewById(R.id.mitanix_send_button).performClick();
        // The new topic is the fourth message. Four distinct thread uuids show that it started a
        // thread of its own.
        await(() -> server.messages(USER, null).size() == 4);
        JSONObject sent = server.messages(USER, null).get(3);
        assertEquals("a new topic", sent.getString("text"));
        assertEquals(4, server.messages(USER, null).stream().map(m -> m.optString("threadUuid")).distinct().count());
        // The new thread is listed first with the user's text.
        await(() -> rows(a).size() == 4 && text(rows(a).get(0), R.id.text).equals("You: a new topic"));
    }

    @Test
    public void withoutThreadsANewChatOpensByItselfWithTheWelcomeMessage() throws Exception {
        // With no threads the list opens a new chat by itself, and that chat shows the welcome
        // message from the source info.
        server.sourceInfo.put("welcomeMessage", "Welcome to M1 chat");
        ThreadsListActivity a = open();
        await(() -> chat(a) != null && chat(a).getView() != null);
        await(() -> shown(chat(a).getView()).contains("Welcome to M1 chat"));
        field(a).setText("hello");
        chat(a).getView().findViewById(R.id.mitanix_send_button).performClick();
        await(() -> server.messages(USER, null).size() == 1);
        assertEquals("hello", server.messages(USER, null).get(0).getString("text"));
    }

    @Test
    public void chatOpenedFromTheListShowsTheHostsScrollToBottomImage() {
        server.post(USER, "t1", "user", "Ann", "first question");
        server.post(USER, "t2", "user", "Ann", "second question");
        ThreadsListActivity a = open();
        await(() -> rows(a).size() == 2);
        ((ThreadsListFragment) a.getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment")).getCustomization().setScrollToBottomImage(R.drawable.rc_back);
        rows(a).get(0).performClick();
        await(() -> chat(a) != null && chat(a).getView() != null);
        ImageView scroll = chat(a).getView().findViewById(R.id.scroll_to_the_end_button);
        assertEquals(R.drawable.rc_back, shadowOf(scroll.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void threadsLoadFailingAfterTheListIsGoneIsLeftAlone() throws Exception {
        server.post(USER, "t1", "user", "Ann", "first question");
        ThreadsListActivity a = open();
        await(() -> rows(a).size() == 1);
        // The list asks for its threads; the answer, a failure, comes only once the screen is destroyed.
        server.stop();
        ((ThreadsListFragment) a.getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment")).loadThreads();
        controller.pause().stop().destroy();
        // Twenty rounds of 50 ms real sleep and 100 ms of looper time let the failure arrive after
        // destruction. The test passes if nothing throws.
        for (int i = 0; i < 20; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aDraftStaysWithItsThread() {
        server.post(USER, "t1", "user", "Ann", "first question");
        server.post(USER, "t2", "user", "Ann", "second question");
        ThreadsListActivity a = open();
        await(() -> rows(a).size() == 2);
        // In the first pass the field is empty and "half written" is typed. In the second pass
        // that draft must be back, and it is then cleared.
        for (String draft : new String[] {"half written", ""}) {
            rows(a).get(1).performClick();
            await(() -> chat(a) != null && chat(a).getView() != null);
            assertEquals(draft.isEmpty() ? "half written" : "", field(a).getText().toString());
            field(a).setText(draft);
            // Runs one second of looper time after typing and before leaving the chat.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            a.onBackPressed();
            await(() -> chat(a) == null);
            rows(a).get(0).performClick();
            await(() -> chat(a) != null && chat(a).getView() != null);
            // The other thread never shows the draft of t2.
            assertEquals("", field(a).getText().toString());
            a.onBackPressed();
            await(() -> chat(a) == null);
        }
    }
}
