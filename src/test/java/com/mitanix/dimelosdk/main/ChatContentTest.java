package com.mitanix.dimelosdk.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.Models.Message;

import org.json.JSONObject;

import java.util.List;

import sg.com.m1.sunshine.AppTest;
import sg.com.m1.sunshine.MainActivity;
import sg.com.m1.sunshine.Chat.ChatModule;

/** The chat opened as the app does, on a thread the agent has written into; finders for what it shows. */
abstract class ChatContentTest extends AppTest {
    protected ThreadsListActivity threads;
    protected Chat chat;

    protected Chat openChatWith(JSONObject... agentMessages) {
        MainActivity main = startMainActivity().get();
        initMitanix(USER);
        await(() -> server.profile(USER) != null);
        for (JSONObject m : agentMessages) server.post(USER, null, m);
        ((ChatModule) module("ChatModule")).openChat(null);
        threads = startNext(main, ThreadsListActivity.class).get();
        await(() -> (chat = (Chat) threads.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment")) != null
                && chat.mMessagesRecyclerView != null && chat.mMessagesRecyclerView.getChildCount() >= agentMessages.length);
        return chat;
    }

    protected static JSONObject json(String s) {
        try {
            return new JSONObject(s.replace('\'', '"'));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shown row of that holder class (the last one), once it is there. */
    protected <T> T row(Class<T> type) {
        Object[] found = new Object[1];
        await(() -> {
            RecyclerView list = chat.mMessagesRecyclerView;
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
                if (type.isInstance(h)) found[0] = h;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Binds the row again through the chat's adapter, to that message, as a recycled row is bound. */
    protected void rebind(RecyclerView.ViewHolder row, Message message) {
        ((RcMitanixChatAdapter) chat.mMessagesRecyclerView.getAdapter()).onBindViewHolder((RcMitanixChatAdapter.MitanixViewHolder) row, RcMitanixChatAdapter.mDataset.indexOf(message));
    }

    /** The visible text view showing exactly that text, or null. */
    protected static TextView text(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the view, or the nearest ancestor that handles taps. */
    protected static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The last message the server stored from the user, once one with that text arrived. */
    protected JSONObject sentByUser(String text) {
        JSONObject[] m = new JSONObject[1];
        await(() -> {
            List<JSONObject> all = server.messages(USER, null);
            m[0] = all.get(all.size() - 1);
            return m[0].optString("sender").equals("user") && m[0].optString("text").equals(text);
        });
        return m[0];
    }
}
