/*
 * Starts the main activity, signs the chat SDK in as USER and waits until the in-memory chat
 * server has that user's registration. It then has an agent post a greeting, opens the chat
 * through the chat module and waits for the chat screen. Finally it prints every visible text on
 * that screen.
 */
package sg.com.m1.sunshine;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitanix.dimelosdk.main.ThreadsListActivity;

import org.junit.Test;

/** The README's start: the app as a user finds it, the chat opened against the server, the screen's texts printed. */
public class Start extends AppTest {
    @Test
    public void start() {
        MainActivity main = startMainActivity().get();
        initMitanix(USER);
        // The server's profile for a user stays null until the app's POST /register reaches it, so
        // this wait orders the greeting after registration.
        await(() -> server.profile(USER) != null);
        // A null thread makes the server post into this user's latest thread, or create a new
        // thread if the user has none.
        server.post(USER, null, "agent", "Lea", "Welcome! How can I help you today?");
        sg.com.m1.sunshine.Chat.ChatModule chat = module("ChatModule");
        chat.openChat(null);
        Activity top = startNext(main, ThreadsListActivity.class).get();
        // Requires both the notification string in js and the greeting in the view tree, so the
        // printout below is taken after the thread's messages are on screen.
        await(() -> js.contains("MitanixChatDidAppearNotification:") && texts(top.getWindow().getDecorView(), new StringBuilder()).indexOf("Welcome!") >= 0);
        System.out.println("Screen of " + top.getClass().getName() + " (texts top to bottom, hints of empty fields in []):\n"
                + texts(top.getWindow().getDecorView(), new StringBuilder()));
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        // Only TextViews that are shown count; a non-empty text wins over the hint, and an empty
        // field with no hint adds nothing.
        if (v instanceof TextView t && t.isShown()) {
            if (t.getText().length() > 0) out.append("  ").append(t.getText()).append('\n');
            else if (t.getHint() != null) out.append("  [").append(t.getHint()).append("]\n");
        }
        // The type test sits in the loop condition, so a view that is not a ViewGroup runs no
        // iterations. Recursing depth-first lists a parent's text before its children's, in
        // child-index order.
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        return out;
    }
}
