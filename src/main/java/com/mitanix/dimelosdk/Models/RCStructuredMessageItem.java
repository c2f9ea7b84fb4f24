/*
 * Reads one structured-message item from a JSON object, copying six keys into public string fields
 * with optString.
 */
package com.mitanix.dimelosdk.Models;

import org.json.JSONObject;

/**
 * One button or quick reply of a structured message. Missing strings read as "", as callers
 * compare them with equals.
 */
public class RCStructuredMessageItem {

    private static class JSONField {
        private final static String TITLE = "title";
        private final static String UUID = "uuid";
        private final static String TYPE = "type";
        private final static String URL = "url";
        private final static String TARGET = "target";
        private final static String WEBVIEW_HEIGHT = "webview_height";
    }
    public String title;
    public String uuid;
    /**
     * This field is not read from JSON here, so it stays null until some other code assigns it.
     */
    public String inReplyToUuid;
    public String type;
    public String url;
    public String target;
    public String webViewHeight;

    public RCStructuredMessageItem(JSONObject data) {
        title = data.optString(JSONField.TITLE);
        uuid = data.optString(JSONField.UUID);
        type = data.optString(JSONField.TYPE);
        url = data.optString(JSONField.URL);
        target = data.optString(JSONField.TARGET);
        webViewHeight = data.optString(JSONField.WEBVIEW_HEIGHT);
    }
}
