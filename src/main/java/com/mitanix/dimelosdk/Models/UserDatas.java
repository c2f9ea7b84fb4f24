/*
 * Keeps the user's unread message count, refreshed from an organization JSON object, and forwards
 * local draft load, save and remove calls to the data cache manager. The draft overloads without a
 * thread uid pass null as the uid. The count starts at 0 and invalidateData resets it to 0.
 */
package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.main.DataCacheManager;
import com.mitanix.dimelosdk.main.Mitanix;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDatas {

    private final DataCacheManager mDataCacheManager;

    private int mNumberMessageUnread;

    public UserDatas(DataCacheManager dataCacheManager) {
        this.mDataCacheManager = dataCacheManager;
        invalidateData();
    }

    public int getNumberMessageUnread() {
        return mNumberMessageUnread;
    }

    public void invalidateData() {
        mNumberMessageUnread = 0;
    }

    public String loadLocalDraft(String threadUid) {
        return mDataCacheManager.loadLocalDraft(threadUid);
    }

    public void removeLocalDraft() {
        removeLocalDraft(null);
    }

    public void saveLocalDraft(String text) {
        saveLocalDraft(text, null);
    }

    public void updateNumberMessageUnread(final JSONObject organization, Mitanix.UnreadCountChangedCallback unreadCallback) {
        try {
            // Kept so the callback fires only on a real change: 3 to 5 calls onChanged(5), 3 to 3
            // does not.
            int oldNumberMessageUnread = mNumberMessageUnread;

            // The long key wins when both are present; with neither key the count stays as it was.
            if (organization.has(JSONField.UNREAD_COUNT)) {
                mNumberMessageUnread = organization.getInt(JSONField.UNREAD_COUNT);
            } else if (organization.has(JSONField.UNREAD_COUNT_SHORT)) {
                mNumberMessageUnread = organization.getInt(JSONField.UNREAD_COUNT_SHORT);
            }

            if(unreadCallback != null && oldNumberMessageUnread != mNumberMessageUnread) {
                unreadCallback.onChanged(mNumberMessageUnread);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String loadLocalDraft() {
        return loadLocalDraft(null);
    }

    public void removeLocalDraft(String threadUid) {
        mDataCacheManager.removeLocalDraft(threadUid);
    }

    public void saveLocalDraft(String text, String threadUid) {
        mDataCacheManager.saveLocalDraft(text, threadUid);
    }

    private static class JSONField {

        private static final String UNREAD_COUNT = "unreadCount";
        private static final String UNREAD_COUNT_SHORT = "n";
    }
}
