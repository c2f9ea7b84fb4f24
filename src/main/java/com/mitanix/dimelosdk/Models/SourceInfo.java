/*
 * Holds per-source chat settings (welcome message, embedded-video and remote-deletion flags,
 * pre-chat form URL and a company message thread) and refreshes them from server JSON through
 * updateFromJson. Welcome message and embedded-video changes are also pushed to registered
 * observers, synchronously and in registration order. The welcome message starts from the cached
 * value; the other fields keep defaults until the first update.
 */
package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.main.DataCacheManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceInfo {

    public interface SourceInfoObserver {

        void onEmbeddedVideoChange(boolean isEmbeddedVideoEnabled);
        void onWelcomeMessageChanged(String welcomeMessage);
    }

    private final DataCacheManager mDataCacheManager;

    private RcThread companyMessage;
    private String preChatFormUrl;
    private String mWelcomeMessage;
    private boolean isEmbeddedVideoEnabled = false;
    private boolean isEnableRemoteDeletion = false;

    private final ArrayList<SourceInfoObserver> mObserver;

    public SourceInfo(DataCacheManager dataCacheManager) {
        this.mDataCacheManager = dataCacheManager;
        mObserver = new ArrayList<>();
        // The company message starts as a closed thread with no unread messages and no title, so
        // the first non-empty title is always stored.
        companyMessage = new RcThread();
        companyMessage.closed = true;
        companyMessage.unreadCount = 0;
        // Order matters: invalidateData clears the welcome message, then loadPrefs restores the
        // cached one, without notifying observers.
        invalidateData();
        loadPrefs();
    }

    private void loadPrefs() {
        mWelcomeMessage = mDataCacheManager.loadWelcomeMessage();
    }

    public RcThread getCompanyMessage() {
        return companyMessage;
    }

    public String getPreChatFormUrl() {
        return preChatFormUrl;
    }

    public String getWelcomeMessage() {
        return mWelcomeMessage;
    }

    public void invalidateData() {
        mWelcomeMessage = null;
    }

    public boolean isEmbeddedVideoEnabled() {
        return isEmbeddedVideoEnabled;
    }

    public boolean isEnableRemoteDeletion() {
        return isEnableRemoteDeletion;
    }

    public void registerForDataChanges(SourceInfoObserver observer) {
        mObserver.add(observer);
    }

    public void unregisterForDataChanges(SourceInfoObserver observer) {
        mObserver.remove(observer);
    }

    public void updateCompanyMessage(String companyMessageTitle, String companyMessageSubtitle) {

        if (companyMessageTitle == null || companyMessageTitle.isEmpty()) return;

        // same title : nothing to refresh
        if (companyMessage != null
                && companyMessage.companyMessageTitle != null
                && !companyMessage.companyMessageTitle.isEmpty()
                && companyMessage.companyMessageTitle.equals(companyMessageTitle)
                ) {
                // Returning here also skips the subtitle, so a new subtitle with an unchanged
                // title is not stored.
                return;
        }
        companyMessage.companyMessageTitle = companyMessageTitle;
        // refresh subtitle
        if (companyMessage.companyMessageSubtitle == null
                || companyMessage.companyMessageSubtitle.isEmpty()
                || !companyMessage.companyMessageSubtitle.equals(companyMessageSubtitle)
                ) {
                companyMessage.companyMessageSubtitle = companyMessageSubtitle;
        }
    }

    public void updateEnableEmbeddedVideo(boolean enabled) {
        isEmbeddedVideoEnabled = enabled;
        // Observers are told on every call, even when the flag is unchanged.
        for (SourceInfoObserver observer : mObserver) {
            observer.onEmbeddedVideoChange(enabled);
        }
    }

    public void updateEnableRemoteDeletion(boolean enabled) {
        isEnableRemoteDeletion = enabled;
    }

    public void updateFromJson(JSONObject object) throws JSONException {
        if(object.has("welcomeMessage")) {
            // A key present with JSON null clears the message; an absent key leaves it as is.
            String msg = object.isNull("welcomeMessage") ? null : object.getString("welcomeMessage");
            updateWelcomeMessage(msg);
        }

        // optBoolean yields false for an absent key, so a payload without these flags turns both
        // features off.
        updateEnableEmbeddedVideo(object.optBoolean("enableEmbeddedVideo"));
        updateEnableRemoteDeletion(object.optBoolean("enableRemoteDeletion"));

        // isNull is also true for a missing key, so an absent title becomes null and is ignored,
        // while an absent preChatFormUrl clears the stored URL.
        String title = object.isNull("companyMessageTitle") ? null : object.getString("companyMessageTitle");
        String subtitle = object.isNull("companyMessageSubtitle") ? null : object.getString("companyMessageSubtitle");
        updateCompanyMessage(title, subtitle);
        updatePreChatFormUrl(object.isNull("preChatFormUrl") ? null : object.getString("preChatFormUrl"));
    }

    public void updatePreChatFormUrl(String url) {
        preChatFormUrl = url;
    }

    public void updateWelcomeMessage(String welcomeMessage) {
        // With no stored message, observers fire even for a null value; otherwise only on a real
        // change, e.g. "Hi" to "Hello" notifies, "Hi" to "Hi" does not.
        if(mWelcomeMessage == null || !mWelcomeMessage.equals(welcomeMessage)) {
            mWelcomeMessage = welcomeMessage;
            // notify observers
            for (SourceInfoObserver observer : mObserver) {
                observer.onWelcomeMessageChanged(mWelcomeMessage);
            }
        }
    }
}
