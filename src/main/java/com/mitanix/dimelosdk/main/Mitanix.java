package com.mitanix.dimelosdk.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's process-wide entry point: holds the configuration, owns the connection and the data
 * manager, opens the chat screens and consumes chat pushes. Setters may be called from any thread;
 * work on the connection and on the screens runs on the main thread.
 */
public class Mitanix {
    /**
     * Not final, so a start or a test can point the SDK at a plain-HTTP server.
     */
    public static String RC_DEFAULT_PROTOCOL = "https";
    /**
     * Adds an inline reply to the SDK's own notification (shown when no displayer is given).
     */
    public static boolean interactiveNotification = true;

    private static final int NOTIFICATION_ID = 5346;
    private static final int MESSAGE_LIMIT = 20;

    private static volatile Mitanix sInstance;

    MitanixInternal mMitanixInternal;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile String jwt;
    private volatile String apiKey;
    private volatile String apiSecret;
    private volatile String hostName;
    private volatile String domainName;
    private volatile String userIdentifier;
    private volatile String userName = "";
    private volatile String firstname = "";
    private volatile String lastname = "";
    private volatile String company = "";
    private volatile String email = "";
    private volatile String homePhone = "";
    private volatile String mobilePhone = "";
    private volatile String deviceToken = "";
    private volatile String pushNotificationService;
    private volatile JSONObject authenticationInfo;
    private volatile JSONObject messageContextInfo;
    private volatile boolean debug;
    private volatile boolean threadsEnabled;
    private volatile String threadUuid;
    private volatile String threadUuidFromNotif;
    private volatile boolean notificationConsumptionAllowed = true;
    private volatile MitanixListener mitanixListener;
    private volatile OnActivitySetupAppearanceListener onActivitySetupAppearanceListener;
    private volatile UnreadCountChangedCallback unreadCountChangedCallback;

    // Guarded by this: one posted registration serves several configuration changes in a row.
    private boolean registrationPosted;
    private boolean cacheResetPending;

    // Main thread only.
    private Chat registeredChat;
    private ThreadsListFragment registeredThread;
    private final ConnectionChangeReceiver connectionChangeReceiver = new ConnectionChangeReceiver();
    private int connectionReceiverCount;

    private Mitanix(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance on the first call; later calls return it unchanged.
     */
    public static synchronized Mitanix setup(Context context) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            Mitanix mitanix = new Mitanix(appContext);
            MitanixInternal internal = new MitanixInternal();
            internal.packageName = appContext.getPackageName();
            try {
                internal.appVersion = appContext.getPackageManager().getPackageInfo(internal.packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Only the locale, so applying it later does not bring back stale screen fields.
            internal.defaultConfigurationLocale = new Configuration();
            internal.defaultConfigurationLocale.setLocale(Locale.getDefault());
            internal.connection = new MitanixConnection(appContext);
            internal.connection.initWithAPI(mitanix, internal);
            mitanix.mMitanixInternal = internal;
            // The data manager's cache reads the configuration through getInstance() while built.
            sInstance = mitanix;
            internal.dataManager = new DataManager(appContext, internal);
        }
        return sInstance;
    }

    /**
     * Null until setup has run.
     */
    public static Mitanix getInstance() {
        return sInstance;
    }

    /**
     * Used by screens and receivers the system may re-create in a new process.
     */
    static Mitanix getInstancePrivate(Context context) {
        return setup(context);
    }

    public static boolean isInstantiated() {
        return sInstance != null;
    }

    /**
     * A push carrying the "mitanix" key belongs to the chat and answers true, whether or not it is
     * shown; any other push answers false. It is not shown while a chat for its thread is on screen.
     */
    public static boolean consumeReceivedRemoteNotification(Context context, Map<String, String> data, NotificationDisplayer displayer) {
        if (data == null || !data.containsKey("mitanix")) {
            return false;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        Message message;
        try {
            message = new Message(bundle);
        } catch (RuntimeException e) {
            DimeLog.d("Unreadable chat push: " + e);
            return true;
        }
        // Events other than messages leave the uuid unset and show nothing.
        if (message.uuid != null) {
            Mitanix mitanix = getInstancePrivate(context);
            mitanix.mMitanixInternal.dataManager.getUserDatas().updateNumberMessageUnread(DMXUtils.bundleToJsonObject(bundle), mitanix.getUnreadCountChangeCallback());
            mitanix.consumeMessage(context, message, displayer);
        }
        return true;
    }

    private void consumeMessage(Context context, Message message, NotificationDisplayer displayer) {
        if (registeredThread != null) {
            registeredThread.loadThreads();
        }
        if (registeredChat != null && (!threadsEnabled || TextUtils.equals(message.threadUuid, threadUuid))) {
            // A fetch already in flight brings this message too.
            if (notificationConsumptionAllowed) {
                registeredChat.requestNewMessages(MESSAGE_LIMIT, threadsEnabled ? message.threadUuid : null);
            }
            return;
        }
        if (registeredThread != null && registeredChat == null) {
            return;
        }
        threadUuidFromNotif = message.threadUuid;
        if (displayer != null) {
            displayer.displayNotification(context, message.text);
        }
    }

    /**
     * Sets Glide up once from code, so no manifest GlideModule is applied.
     */
    public static synchronized void disableGlideModules() {
        if (sInstance != null && !Glide.isSetup()) {
            Glide.setup(new GlideBuilder(sInstance.mContext));
        }
    }

    public void initializeWithToken(String jwt, String hostName, MitanixListener listener) {
        setJwt(jwt);
        setHostName(hostName);
        if (listener != null) {
            setMitanixListener(listener);
        }
    }

    public void initializeWithApiKeyAndHostName(String apiKey, String hostName, MitanixListener listener) {
        this.apiKey = apiKey;
        setHostName(hostName);
        if (listener != null) {
            setMitanixListener(listener);
        }
    }

    /**
     * Applies the configuration carried by the extras of an SDK screen or notification intent.
     */
    void fillMitanixWithParameters(String deviceToken, String apiKey, boolean debug, String apiSecret, String domainName, String hostName,
                                   String messageContextInfo, String authenticationInfo, String userIdentifier, String userName,
                                   String company, String email, String firstname, String lastname, String homePhone, String mobilePhone,
                                   String jwt, String threadUuid, boolean threadsEnabled, String rcToken, String rcJwtKeyId, String rcJwtSecret) {
        setDeviceToken(deviceToken);
        this.apiKey = apiKey;
        this.debug = debug;
        synchronized (this) {
            scheduleRegistration(!TextUtils.equals(this.apiSecret, apiSecret), true);
            this.apiSecret = apiSecret;
            scheduleRegistration(!TextUtils.equals(this.domainName, domainName), true);
            this.domainName = domainName;
        }
        setHostName(hostName);
        setMessageContextInfo(parseJson(messageContextInfo));
        setAuthenticationInfo(parseJson(authenticationInfo));
        setUserIdentifier(userIdentifier);
        setUserName(userName);
        setCompany(company);
        setEmail(email);
        setFirstname(firstname);
        setLastname(lastname);
        setHomePhone(homePhone);
        setMobilePhone(mobilePhone);
        setJwt(jwt);
        this.threadUuid = threadUuid;
        this.threadsEnabled = threadsEnabled;
    }

    private static JSONObject parseJson(String json) {
        try {
            return json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * After a change of who or where the user is, the cache moves to that user's file and the
     * server learns the change; a new device token only needs the registration.
     */
    private synchronized void scheduleRegistration(boolean changed, boolean resetCache) {
        if (!changed) {
            return;
        }
        cacheResetPending |= resetCache;
        if (registrationPosted) {
            return;
        }
        registrationPosted = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean reset;
                synchronized (Mitanix.this) {
                    reset = cacheResetPending;
                    cacheResetPending = false;
                    registrationPosted = false;
                }
                if (reset) {
                    mMitanixInternal.dataManager.invalidateCacheFile();
                }
                // Without a host or domain there is no server to register with yet.
                if (hostName != null || domainName != null) {
                    mMitanixInternal.connection.registerApp(null);
                }
            }
        });
    }

    public synchronized void setJwt(String jwt) {
        scheduleRegistration(!TextUtils.equals(this.jwt, jwt), true);
        this.jwt = jwt;
    }

    public String getJwt() {
        return jwt;
    }

    String getApiSecret() {
        return apiSecret;
    }

    /**
     * The claims a JWT for this user carries, for the host to have signed.
     */
    public synchronized JSONObject getJwtDictionary() throws JSONException {
        JSONObject dictionary = new JSONObject();
        String[][] claims = {{"userId", userIdentifier}, {"userName", userName}, {"company", company}, {"email", email},
                {"firstname", firstname}, {"lastname", lastname}, {"home_phone", homePhone}, {"mobile_phone", mobilePhone}, {"apiKey", apiKey}};
        for (String[] claim : claims) {
            if (!TextUtils.isEmpty(claim[1])) {
                dictionary.put(claim[0], claim[1]);
            }
        }
        // Kept apart from the chat cache, which is wiped on every start.
        SharedPreferences preferences = mContext.getSharedPreferences("mitanix_installation", Context.MODE_PRIVATE);
        String installationId = preferences.getString("installationId", null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            preferences.edit().putString("installationId", installationId).apply();
        }
        dictionary.put("installationId", installationId);
        dictionary.put("iat", (int) (System.currentTimeMillis() / 1000L));
        dictionary.put("extra", authenticationInfo);
        return dictionary;
    }

    private synchronized void setHostName(String hostName) {
        scheduleRegistration(!TextUtils.equals(this.hostName, hostName), true);
        this.hostName = hostName;
    }

    /**
     * Null when unset, so the domain name is used instead.
     */
    public String getHostName() {
        return hostName;
    }

    public String getDomainName() {
        return domainName;
    }

    public synchronized void setUserIdentifier(String userIdentifier) {
        scheduleRegistration(!TextUtils.equals(this.userIdentifier, userIdentifier), true);
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    public void setUserName(String userName) {
        this.userName = nonNull(userName);
    }

    public String getUserName() {
        return userName;
    }

    void setFirstname(String firstname) {
        this.firstname = nonNull(firstname);
    }

    String getFirstname() {
        return firstname;
    }

    void setLastname(String lastname) {
        this.lastname = nonNull(lastname);
    }

    String getLastname() {
        return lastname;
    }

    void setCompany(String company) {
        this.company = nonNull(company);
    }

    String getCompany() {
        return company;
    }

    void setEmail(String email) {
        this.email = nonNull(email);
    }

    String getEmail() {
        return email;
    }

    void setHomePhone(String homePhone) {
        this.homePhone = nonNull(homePhone);
    }

    String getHomePhone() {
        return homePhone;
    }

    void setMobilePhone(String mobilePhone) {
        this.mobilePhone = nonNull(mobilePhone);
    }

    String getMobilePhone() {
        return mobilePhone;
    }

    public void setAuthenticationInfo(JSONObject authenticationInfo) {
        this.authenticationInfo = authenticationInfo;
    }

    public void setMessageContextInfo(JSONObject messageContextInfo) {
        this.messageContextInfo = messageContextInfo;
    }

    /**
     * The stored object itself: callers change it in place.
     */
    public JSONObject getMessageContextInfo() {
        return messageContextInfo;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setThreadsEnabled(boolean threadsEnabled) {
        this.threadsEnabled = threadsEnabled;
    }

    public boolean isThreadsEnabled() {
        return threadsEnabled;
    }

    public void setPushNotificationService(String pushNotificationService) {
        this.pushNotificationService = pushNotificationService;
    }

    String getPushNotificationService() {
        return pushNotificationService;
    }

    public synchronized void setDeviceToken(String deviceToken) {
        String token = nonNull(deviceToken);
        scheduleRegistration(!this.deviceToken.equals(token), false);
        this.deviceToken = token;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * The host's com.google.android.geo.API_KEY meta-data; null disables map thumbnails.
     */
    public String getStaticMapsApiKey() {
        try {
            Bundle metaData = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString("com.google.android.geo.API_KEY") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public int getUnreadCount() {
        return mMitanixInternal.dataManager.getUserDatas().getNumberMessageUnread();
    }

    public void setUnreadCountChangedCallback(UnreadCountChangedCallback callback) {
        unreadCountChangedCallback = callback;
    }

    UnreadCountChangedCallback getUnreadCountChangeCallback() {
        return unreadCountChangedCallback;
    }

    public void setMitanixListener(MitanixListener mitanixListener) {
        this.mitanixListener = mitanixListener;
    }

    public MitanixListener getMitanixListener() {
        return mitanixListener;
    }

    public void setOnActivitySetupAppearenceListener(OnActivitySetupAppearanceListener listener) {
        onActivitySetupAppearanceListener = listener;
    }

    void setupActivityAppearance(RcFragment.Customization customization) {
        OnActivitySetupAppearanceListener listener = onActivitySetupAppearanceListener;
        if (listener != null) {
            listener.onSetupAppearance(customization);
        }
    }

    /**
     * Opens the threads list when threads are enabled, else the chat; with the thread of the last
     * chat push, which is then forgotten.
     */
    public void openRcActivity(Context context) {
        Intent intent = rcActivityIntent(context, threadUuidFromNotif);
        threadUuidFromNotif = null;
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private Intent rcActivityIntent(Context context, String threadUuidFromNotif) {
        Intent intent = new Intent(context, threadsEnabled ? ThreadsListActivity.class : ChatActivity.class);
        if (threadsEnabled && threadUuidFromNotif != null) {
            intent.putExtra("threadUuidFromNotif", threadUuidFromNotif);
        }
        return intent;
    }

    Chat newChatFragment() {
        return new Chat();
    }

    ThreadsListFragment newThreadsListFragment() {
        return new ThreadsListFragment();
    }

    void setThreadUuid(String threadUuid) {
        this.threadUuid = threadUuid;
    }

    public String getThreadUuid() {
        return threadUuid;
    }

    String getThreadUuidFromNotif() {
        return threadUuidFromNotif;
    }

    void registerChat(Chat chat, String reason) {
        DimeLog.d("registerChat: " + reason);
        registeredChat = chat;
    }

    void unRegisterChat(Chat chat, String reason) {
        DimeLog.d("unRegisterChat: " + reason);
        if (registeredChat == chat) {
            registeredChat = null;
        }
    }

    void registerThread(ThreadsListFragment threadsListFragment) {
        registeredThread = threadsListFragment;
    }

    void unRegisterThread(ThreadsListFragment threadsListFragment) {
        if (registeredThread == threadsListFragment) {
            registeredThread = null;
        }
    }

    /**
     * Counted, since the chat and the threads list can both be resumed. Registering delivers the
     * current connectivity at once.
     */
    void startConnectionStateReceiver(Context context) {
        if (connectionReceiverCount++ == 0) {
            context.getApplicationContext().registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    void stopConnectionStateReceiver(Context context) {
        if (connectionReceiverCount > 0 && --connectionReceiverCount == 0) {
            try {
                context.getApplicationContext().unregisterReceiver(connectionChangeReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    void setIsDeviceConnected(boolean connected) {
        mMitanixInternal.connection.connectionStateChanged(connected);
    }

    void allowNotificationConsumption() {
        notificationConsumptionAllowed = true;
    }

    void preventNotificationConsumption() {
        notificationConsumptionAllowed = false;
    }

    /**
     * Removes the notification replied to once the reply is sent or has failed, which also ends
     * the progress shown on it.
     */
    DataManager.AddMessageViewUpdaterCallback<Void> addMessageViewUpdaterCallback(final NotificationManagerCompat manager) {
        return new DataManager.AddMessageViewUpdaterCallback<Void>() {
            @Override
            public void onError(Message message, MitanixConnection.MitanixError error) {
                manager.cancel(NOTIFICATION_ID);
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onSuccess(Void result) {
                manager.cancel(NOTIFICATION_ID);
            }

            @Override
            public void onTaskStartWaiting() {
            }
        };
    }

    /**
     * The process may have started for this reply, so registration comes first if needed.
     */
    void sendReplyMessage(String text, DataManager.AddMessageViewUpdaterCallback<Void> callback) {
        mMitanixInternal.dataManager.sendMessageAfterRegistrationIfNeeded(new Message(threadsEnabled ? threadUuid : null, false, text, null, null, null), callback);
    }

    /**
     * A host string with the old unprefixed key wins over the SDK's default, with a warning.
     */
    int getStringIdentifier(Context context, String key, int defaultResId) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id == 0) {
            return defaultResId;
        }
        DimeLog.w(key + " key is deprecated, please use rc_" + key);
        return id;
    }

    String getString(Context context, String key, int defaultResId) {
        return context.getString(getStringIdentifier(context, key, defaultResId));
    }

    /**
     * Made once per process and kept in retained fragments, so it is changed, never replaced.
     */
    static class MitanixInternal {
        DataManager dataManager;
        MitanixConnection connection;
        Configuration defaultConfigurationLocale;
        String packageName;
        String appVersion;
    }

    /**
     * Every callback does nothing by default; links are opened by the SDK unless delegated.
     */
    public static class MitanixListener {
        public void mitanixChatDidSendMessage() {
        }

        public void mitanixChatMessageSendFail(MitanixConnection.MitanixError error) {
        }

        public void onOpen(Mitanix mitanix) {
        }

        public void onClose(Mitanix mitanix) {
        }

        public void mitanixChatDidReceiveNewMessages() {
        }

        public void onLocationButtonClick(Chat chat) {
        }

        public boolean rcShouldDelegateUrlOpening(URI uri) {
            return false;
        }

        public void mitanixDidBeginNetworkActivity(Mitanix mitanix) {
        }

        public void mitanixDidEndNetworkActivity(Mitanix mitanix) {
        }
    }

    public interface NotificationDisplayer {
        void displayNotification(Context context, String message);
    }

    interface RecyclerViewClickListener {
        void recyclerViewListClicked(int position, boolean isUserVisibleHint);
    }

    public interface UnreadCountChangedCallback {
        void onChanged(int unreadCount);
    }

    public interface OnActivitySetupAppearanceListener {
        void onSetupAppearance(RcFragment.Customization customization);
    }
}
