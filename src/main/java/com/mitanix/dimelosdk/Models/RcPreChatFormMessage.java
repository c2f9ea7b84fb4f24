/*
 * Holds a pre-chat form message: a body text and a list of category ids, read and set through
 * accessors; the id list is also a public field.
 */
package com.mitanix.dimelosdk.Models;

import java.util.List;

public class RcPreChatFormMessage {

    private String body;
    public List<String> ed_categorize_with_ids;

    public RcPreChatFormMessage() {

    }

    public String getBody() {
        return body;
    }

    public List<String> getEdCategorizeWithIds() {
        return ed_categorize_with_ids;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setEdCategorizeWithIds(List<String> edCategorizeWithIds) {
        ed_categorize_with_ids = edCategorizeWithIds;
    }
}
