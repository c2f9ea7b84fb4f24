/*
 * Builds a chat thread summary from JSON: uuid, the last message's sender and text, closed and
 * text-input flags, last message date, agent name and unread count. The JSON constructor delegates
 * to update. The other constructors set fields directly, with every unset field left at its Java
 * default.
 */
package com.mitanix.dimelosdk.Models;

import org.json.JSONObject;

public class RcThread {

    @SuppressWarnings("CanBeFinal")
    private static class JSONField {
        private final static String UUID = "uuid";
        private final static String LAST_MESSAGE = "last_message";
        private final static String TEXT = "text";
        private final static String SENDER = "sender";
        private final static String CLOSED = "closed";
        private final static String DATE = "last_message_at";
        private final static String USERNAME = "name";
        private final static String AGENT = "agent";
        private static final String UNREAD_COUNT = "unread_count";
        private static final String DISABLE_TEXT_INPUT = "disable_text_input";
    }

    public String uuid;
    public String text;
    public String sender;
    public boolean closed;
    public Long date;
    public String userName;
    public int unreadCount;
    public String companyMessageTitle;
    public String companyMessageSubtitle;
    public boolean disableTextInput;

    public RcThread(JSONObject data) {
        update(data);
    }

    /**
     * Without last_message, or with it null, sender and text keep their previous values. A null or
     * absent text becomes "" rather than the string optString returns for JSON null. An absent
     * date reads as 0. data must contain an agent object.
     */
    private void update(JSONObject data) {
        uuid = data.optString(JSONField.UUID);
        // Checks both that the key exists and that it is not JSON null, since optJSONObject alone
        // would return null for either case.
        if(data.has(JSONField.LAST_MESSAGE) && !data.isNull(JSONField.LAST_MESSAGE)) {
            JSONObject lastMessage = data.optJSONObject(JSONField.LAST_MESSAGE);
            sender = lastMessage.optString(JSONField.SENDER);
            if(lastMessage.has(JSONField.TEXT) && !lastMessage.isNull(JSONField.TEXT)) text = lastMessage.optString(JSONField.TEXT);
            else text = "";
        }
        closed = data.optBoolean(JSONField.CLOSED);
        // Defaults to false when absent, so text input stays enabled.
        disableTextInput = data.optBoolean(JSONField.DISABLE_TEXT_INPUT, false);
        date = data.optLong(JSONField.DATE);
        JSONObject agent = data.optJSONObject(JSONField.AGENT);
        userName = agent.optString(JSONField.USERNAME);
        unreadCount = data.optInt(JSONField.UNREAD_COUNT);
    }

    /**
     * companyMessageTitle is not set by any constructor or by update, so it must be assigned
     * directly for this to return true.
     */
    public boolean isValidCompanyMessage() {
        return (companyMessageTitle != null && !companyMessageTitle.isEmpty());
    }

    /**
     * closed and disableTextInput stay false.
     */
    public RcThread(String uuid, String sender, String text, Long date, String userName, int unreadCount) {
        this.uuid = uuid;
        this.sender = sender;
        this.text = text;
        this.date = date;
        this.userName = userName;
        this.unreadCount = unreadCount;
    }

    public RcThread() {
    }
}
