/*
 * Builds a structured message's content, or one carousel card, from a JSON object. String fields
 * are read with optString and flags with optBoolean, each flag being false when its key is absent.
 * The items array becomes a list of RCStructuredMessageItem in array order, each built from its
 * own JSON element.
 */
package com.mitanix.dimelosdk.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A structured message's content (or one carousel card) and its items. Missing strings read as
 * "", as callers compare them with equals. equals is not overridden: items are looked up by
 * identity.
 */
public class RCStructuredMessageContentItem {

    /**
     * These are the JSON keys that the constructor reads, one per field except the list, which
     * comes from items.
     */
    private static class JSONField {
        private final static String TITLE = "title";
        private final static String SUBTITLE = "subtitle";
        private final static String URL = "url";
        private final static String URL_TEXT = "url_text";
        private final static String ATTACHMENT_UUID = "attachment_uuid";
        private final static String AUTO_OPEN_WEBVIEW = "auto_open_webview";
        private final static String TARGET = "target";
        private final static String WEBVIEW_HEIGHT = "webview_height";
        private final static String DISABLE_TEXT_INPUT = "disable_text_input";
        private final static String CENTER_ITEMS = "center_items";
        private final static String ITEMS = "items";
    }
    public String title;
    public String subtitle;
    public String url;
    public String urlText;
    public String attachmentUuid;
    public boolean autoOpenWebView;
    public String target;
    public String webViewHeight;
    public boolean isTextInputDisabled;
    public boolean isStructuredMessageCenterItems;
    /**
     * The list starts empty, so a message without items leaves it empty rather than null.
     */
    public List<RCStructuredMessageItem> structuredContentItems = new ArrayList<>();

    public RCStructuredMessageContentItem(JSONObject data) {
        title = data.optString(JSONField.TITLE);
        subtitle = data.optString(JSONField.SUBTITLE);
        url = data.optString(JSONField.URL);
        urlText = data.optString(JSONField.URL_TEXT);
        attachmentUuid = data.optString(JSONField.ATTACHMENT_UUID);
        autoOpenWebView = data.optBoolean(JSONField.AUTO_OPEN_WEBVIEW);
        target = data.optString(JSONField.TARGET);
        webViewHeight = data.optString(JSONField.WEBVIEW_HEIGHT);
        isTextInputDisabled = data.optBoolean(JSONField.DISABLE_TEXT_INPUT);
        isStructuredMessageCenterItems = data.optBoolean(JSONField.CENTER_ITEMS);
        JSONArray items = data.optJSONArray(JSONField.ITEMS);
        // The null check is part of the loop condition, so a missing or non-array items value
        // gives zero iterations.
        for (int i = 0; items != null && i < items.length(); ++i) {
            structuredContentItems.add(new RCStructuredMessageItem(items.optJSONObject(i)));
        }
    }
}
