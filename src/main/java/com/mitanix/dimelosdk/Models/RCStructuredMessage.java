/*
 * Builds a structured message from JSON. A "carousel" type becomes one content item per entry of
 * its items array, with firstStructuredMessage left null. Any other type wraps the whole object as
 * a single item, which is also stored as firstStructuredMessage.
 */
package com.mitanix.dimelosdk.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RCStructuredMessage {

    private static class JSONField {
        private final static String TYPE = "type";
        private final static String ITEMS = "items";
    }
    public Attachments structuredAttachments;
    public String structuredMessageType;
    public RCStructuredMessageContentItem firstStructuredMessage;
    public ArrayList<RCStructuredMessageContentItem> items;

    public RCStructuredMessage(JSONObject data, Attachments structuredAttachments) {
        this.structuredAttachments = structuredAttachments;
        structuredMessageType = data.optString(JSONField.TYPE);
        if(structuredMessageType.equals("carousel")) {
            JSONArray subItems = data.optJSONArray(JSONField.ITEMS);
            items = new ArrayList<>();
            // A carousel without an items array fails here, because optJSONArray returns null.
            for(int i = 0; i < subItems.length(); ++i) {
                RCStructuredMessageContentItem pageItem = new RCStructuredMessageContentItem(subItems.optJSONObject(i));
                items.add(pageItem);
            }
        }
        else {
            RCStructuredMessageContentItem singleItem = new RCStructuredMessageContentItem(data);
            items = new ArrayList<>();
            items.add(singleItem);
            firstStructuredMessage = singleItem;
        }
    }
}
