/*
 * Keeps the SDK's per-user, per-host cache in a private Android preferences file. updatePrefFile
 * picks the file from the SDK singleton's current state, and every load and save method then goes
 * through mSharedPreferences. The constructor selects the file and at once clears it, keeping only
 * the default draft. Loads return fixed defaults for absent keys, and drafts can be kept apart per
 * suffix. After the user or host changes, updatePrefFile must run again, or reads and writes keep
 * going to the old file.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * @brief Handles the SDK data cache stored in shared preferences
 */
public class DataCacheManager {
    /**
     * Null until updatePrefFile runs, which is why both removePrefs overloads check it first.
     */
    private SharedPreferences mSharedPreferences = null;
    private final Context mContext;

    /**
     * Changing any of these strings leaves values already stored under the old key unreachable.
     */
    private static class DataKey {
        private static final String USER_IDENTIFIER = "user_identifier";
        private static final String JWT = "jwt";
        private static final String LOCAL_DRAFT_TEXT = "local_draft_text";
        private static final String USER_NAME = "user_name";
        private static final String USER_FIRSTNAME = "firstname";
        private static final String USER_LASTNAME = "lastname";
        private static final String USER_COMPANY = "company";
        private static final String USER_EMAIL = "email";
        private static final String USER_HOMEPHONE = "home_phone";
        private static final String USER_MOBILEPHONE = "mobile_phone";
        private static final String HOST_NAME = "host_name";
        private static final String DOMAIN_NAME = "domain_name";
        private static final String API_KEY = "api_key";
        private static final String API_SECRET = "api_secret";
        private static final String DEVICE_TOKEN = "device_token";
        private static final String AUTHENTICATION_INFO = "authentication_info";
        private static final String MESSAGE_CONTEXT_INFO = "message_context_info";
        private static final String MESSAGE = "message";
        private static final String MESSAGE_PAGE = "message_page_";
        private static final String MESSAGE_PAGE_COUNT = "message_page_number";
        private static final String DEBUG = "debug";
        private static final String WELCOME_MESSAGE = "welcome_message";
    }

    public DataCacheManager(final Context context) {
        mContext = context;
        updatePrefFile();
        removePrefs();
    }

    public void updatePrefFile() {
        Mitanix instance = Mitanix.getInstance();

        // The preferences file name is derived from the user (JWT or identifier) and the host
        String prefFileName = "";
        // The JWT names the file only when no API secret is set; otherwise the user identifier is
        // used if present.
        if(instance.getJwt() != null && instance.getApiSecret() == null) {
            prefFileName = prefFileName + instance.getJwt();
            // Caps the user part of the name, so a 200-character JWT keeps its first 150
            // characters and the host part is appended after it.
            if(prefFileName.length() > 150)
                prefFileName = prefFileName.substring(0, 150);
        }
        else if(instance.getUserIdentifier() != null) {
            prefFileName = prefFileName + instance.getUserIdentifier();
        }

        // A host name takes precedence, and a domain name is used only without one, with a fixed
        // messaging host suffix appended.
        if(instance.getHostName() != null)
            prefFileName = prefFileName + instance.getHostName();
        else if(instance.getDomainName() != null)
            prefFileName = prefFileName + instance.getDomainName() + ".messaging.mitanix.com";

        // The same name always opens the same file, so each user and host combination gets its own
        // cache.
        mSharedPreferences = mContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    public String loadUserIdentifier() {
        return mSharedPreferences.getString(DataKey.USER_IDENTIFIER, "");
    }

    public String loadDomainName() {
        return mSharedPreferences.getString(DataKey.DOMAIN_NAME, "");
    }

    public String loadApiKey() {
        return mSharedPreferences.getString(DataKey.API_KEY, "");
    }

    public byte[] loadApiSecret() {
        String secret = mSharedPreferences.getString(DataKey.API_SECRET, "");
        // The secret is kept as Base64 text and decoded with default flags; text that is not valid
        // Base64 makes decode throw IllegalArgumentException.
        return Base64.decode(secret, Base64.DEFAULT);
    }

    public String loadDeviceToken() {
        return mSharedPreferences.getString(DataKey.DEVICE_TOKEN, "");
    }

    public String loadAuthenticationInfo() {
        return mSharedPreferences.getString(DataKey.AUTHENTICATION_INFO, "");
    }

    public String loadMessageContextInfo() {
        return mSharedPreferences.getString(DataKey.MESSAGE_CONTEXT_INFO, "");
    }

    public String loadMessages() {
        return mSharedPreferences.getString(DataKey.MESSAGE, "");
    }

    public String loadUserName() {
        return mSharedPreferences.getString(DataKey.USER_NAME, "");
    }

    public int loadMessagesPageCount() {
        // Defaults to 1 rather than 0 when no count has been stored.
        return mSharedPreferences.getInt(DataKey.MESSAGE_PAGE_COUNT, 1);
    }

    public String loadWelcomeMessage() {
        // Unlike the other string loads this defaults to null, so callers can tell a missing
        // message from one stored as an empty string.
        return mSharedPreferences.getString(DataKey.WELCOME_MESSAGE, null);
    }

    public boolean loadDebug() {
        return mSharedPreferences.getBoolean(DataKey.DEBUG, false);
    }

    public void saveLocalDraft(final String message, final String suffix) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The suffix is appended directly, so suffix "abc" gives key "local_draft_textabc"; a null
        // suffix uses the bare key, and removeLocalDraft and loadLocalDraft build keys the same
        // way.
        if(suffix != null)
            editor.putString(DataKey.LOCAL_DRAFT_TEXT + suffix, message);
        else
            editor.putString(DataKey.LOCAL_DRAFT_TEXT, message);
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    public void removeLocalDraft(final String suffix) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        if(suffix != null)
            editor.remove(DataKey.LOCAL_DRAFT_TEXT + suffix);
        else
            editor.remove(DataKey.LOCAL_DRAFT_TEXT);
        editor.apply();
    }

    public String loadLocalDraft(final String suffix) {
        if(suffix != null)
            return mSharedPreferences.getString(DataKey.LOCAL_DRAFT_TEXT + suffix, null);
        return mSharedPreferences.getString(DataKey.LOCAL_DRAFT_TEXT, null);
    }

    // Clears all cached data except the local draft for the given suffix
    private void removePrefs(final String suffix) {
        if(mSharedPreferences != null) {
            // The draft is read before clear, because clear would discard it; if none was stored,
            // putString with null removes the key instead.
            String localdraft = mSharedPreferences.getString(DataKey.LOCAL_DRAFT_TEXT + suffix, null);
            mSharedPreferences.edit().clear().putString(DataKey.LOCAL_DRAFT_TEXT + suffix, localdraft).apply();
        }
    }

    // Clears all cached data except the default local draft
    private void removePrefs() {
        if(mSharedPreferences != null) {
            // The same read-before-clear order keeps the default draft, and suffixed drafts are
            // wiped by the clear.
            String localdraft = mSharedPreferences.getString(DataKey.LOCAL_DRAFT_TEXT, null);
            mSharedPreferences.edit().clear().putString(DataKey.LOCAL_DRAFT_TEXT, localdraft).apply();
        }
    }
}
