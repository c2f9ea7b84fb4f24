/*
 * Robolectric tests that exercise the SDK's message, page and thread models directly, without a
 * chat screen. Before each test the SDK is set up and a page is built on a real cache manager. The
 * fromServer helper builds messages from JSON shaped like a server reply. Each test then checks a
 * single round trip, update or parsing case.
 */
package com.mitanix.dimelosdk.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitanix.dimelosdk.main.DataCacheManager;
import com.mitanix.dimelosdk.main.Mitanix;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat's models on their own: messages read back, a page's updates, threads from the server. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    private Page page;

    @Before
    public void setUp() {
        // The SDK is set up before any model is built, with the threads option turned off.
        Mitanix.setup(RuntimeEnvironment.getApplication()).setThreadsEnabled(false);
        // The second page, so not the last one.
        page = new Page(null, new DataCacheManager(RuntimeEnvironment.getApplication()), 1);
    }

    /**
     * Each attachment id becomes an object with that uuid and a dataURL built from it. The message
     * text equals its uuid.
     */
    private static Message fromServer(String uuid, long date, String... attachments) throws Exception {
        JSONArray a = new JSONArray();
        for (String id : attachments) {
            a.put(new JSONObject().put("uuid", id).put("dataURL", "http://host/" + id));
        }
        return new Message(new JSONObject().put("uuid", uuid).put("sender", "agent").put("text", uuid).put("date", date).put("attachments", a), null, null);
    }

    @Test
    public void closedThreadMessageReadsBackClosed() {
        // Written to the preference JSON and read back; both the closed flag and equality with the
        // source message must survive.
        Message message = new Message("t1", true, "bye", null, null, null);
        Message reloaded = new Message(message.toJSONForPref(), null, null);
        assertTrue(reloaded.threadIsClosed);
        assertTrue(reloaded.isEquals(message));
    }

    @Test
    public void messageUpdatedWithFewerAttachments() throws Exception {
        page.add(fromServer("m1", 100, "a1", "a2"));
        // The same uuid and date with one attachment fewer must still count as an update and
        // replace the row rather than add one.
        assertTrue(page.updateMessage(fromServer("m1", 100, "a1"), null, false));
        assertEquals(1, page.size());
    }

    @Test
    public void unsyncedMessageUpdatedBeforeTheLastStaysInPlace() throws Exception {
        page.add(fromServer("a", 100));
        Message sent = new Message(null, false, "mine", null, null, null);
        sent.date = 200L;
        page.add(sent);
        page.add(fromServer("b", 300));
        // The server's copy carries the local message's uuid but a later date (201 against 200).
        // It still sorts between 100 and 300, so the replacement must land at index 1.
        Message confirmed = new Message(new JSONObject().put("uuid", sent.uuid).put("sender", "user").put("text", "mine").put("date", 201), null, null);
        assertTrue(page.updateMessage(confirmed, null, false));
        assertSame(confirmed, page.getList().get(1));
        assertEquals(3, page.size());
    }

    @Test
    public void threadWithNullLastMessage() throws Exception {
        // An explicit JSON null for last_message must parse to a null text instead of failing. The
        // agent's name fills userName.
        RcThread thread = new RcThread(new JSONObject().put("uuid", "t1").put("last_message", JSONObject.NULL).put("agent", new JSONObject().put("name", "Bob")));
        assertEquals("t1", thread.uuid);
        assertEquals("Bob", thread.userName);
        assertNull(thread.text);
    }
}
