/*
 * Lets JavaScript drive the Mitanix chat SDK. initMitanix passes the login values to
 * RcConfig.setupMitanixWithToken, which caches them in SecurePrefs and configures the shared
 * Mitanix instance. openChat later finds the current activity and, if it is MainActivity, waits
 * until that activity is ready; openChatSafe then attaches the two listeners and opens the chat
 * activity. The listeners style the chat screen with bundled fonts and icons and report open and
 * close back to JavaScript as device events. getJwtDictionary sets up the SDK through
 * Mitanix.setup from its own arguments and resolves its promise with the SDK's JWT dictionary as a
 * map.
 */
package sg.com.m1.sunshine.Chat;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mitanix.dimelosdk.main.Mitanix;
import com.mitanix.dimelosdk.main.MitanixConnection;
import com.mitanix.dimelosdk.main.RcFragment;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.m1.sunshine.DrawableRes;
import sg.com.m1.sunshine.SecurePrefs;
import sg.com.m1.sunshine.modules.NativeChatModuleSpec;

/**
 * React Native bridge to the Mitanix chat SDK. Failures are logged rather than thrown, except in
 * getJwtDictionary, which rejects its promise.
 */
public class ChatModule extends NativeChatModuleSpec {

    /**
     * Of these fields, only jwtToken, chatUserID and chatUsername are assigned, by setJwtToken and
     * initChatModule; the SDK setup takes its values from method arguments and SecurePrefs
     * instead.
     */
    private Map<String, String> authenticationInfo;
    private String userIdentifier;
    private String userName;
    private String acct_nbr;
    private String m1_id;
    private String service_id;
    private String publicKey;
    private String hostname;
    private String jwtToken;
    private String chatUserID;
    private String chatUsername;

    private String domainName;


    /**
     * The triggerId parameters of openChat and openChatSafe shadow this field, and those methods
     * read the parameters.
     */
    private String triggerId;

    /**
     * openChatSafe hands this to the SDK, which calls it with the chat screen's Customization; it
     * fills that object with two bundled typefaces, two icons and the avatar flag.
     */
    Mitanix.OnActivitySetupAppearanceListener onActivitySetupAppearanceListener = new Mitanix.OnActivitySetupAppearanceListener() {
        @Override
        public void onSetupAppearance(RcFragment.Customization customization) {
            try {

                // Both fonts are loaded from the app assets on each call; if either file fails to
                // load, createFromAsset throws, the catch logs it and none of the assignments
                // below take effect.
                final Typeface fontBold = Typeface.createFromAsset(getReactApplicationContext().getApplicationContext().getAssets(), "fonts/DINRoundPro-Bold.ttf");
                final Typeface fontLight = Typeface.createFromAsset(getReactApplicationContext().getApplicationContext().getAssets(), "fonts/DINRoundPro.ttf");


                // The bold face goes to titles and names, the light face to message bodies, dates,
                // times, badges and thread list rows.
                customization.webViewTitleFont = fontBold;
                customization.backToAllChatsFont = fontBold;
                customization.agentStructuredMessageTitleFont = fontBold;
                customization.deletedMessageTextFont = fontBold;
                customization.threadsListCompanyMessageTitleFont = fontBold;
                customization.agentNameFont = fontBold;

                customization.messageFont = fontLight;
                customization.systemMessageFont = fontLight;
                customization.dateFont = fontLight;
                customization.agentStructuredMessageSubTitleFont = fontLight;
                customization.agentStructuredMessageUrlFont = fontLight;
                customization.agentTimeFont = fontLight;
                customization.hourTimeFont = fontLight;
                customization.videoCallRequestedStatusMessageTextFont = fontLight;
                customization.threadsListCompanyMessageSubtitleFont = fontLight;
                customization.badgeFont = fontLight;
                customization.threadsListAgentNameFont = fontLight;
                customization.threadsListMessageFont = fontLight;
                customization.threadsListDateFont = fontLight;


                // The icon ids come from the app's DrawableRes class.
                customization.setWebViewCloseButtonIcon(DrawableRes.secondaryIcon);
                customization.setAttachmentIcon(DrawableRes.primaryIcon);

                customization.showAgentAvatarImage = true;


            } catch (Exception e) {

                // The exception is logged here so that it does not propagate back into the SDK's
                // appearance callback.
                Log.e("ChatModule","Mitanix error onSetupAppearance" ,  e);
            }
        }

    };



    /**
     * openChatSafe attaches this listener before each open; it relays open and close to JavaScript
     * and logs failed sends.
     */
    Mitanix.MitanixListener mitanixListener = new Mitanix.MitanixListener() {
        @Override
        public void mitanixChatDidSendMessage() {
        }

        @Override
        public void mitanixChatMessageSendFail(MitanixConnection.MitanixError error) {
            String errorDescription;
            // Only no connection and timeout get their own text. Every other status code falls back
            // to the generic message.
            switch (error.statusCode) {
                case MitanixConnection.MitanixError.NO_CONNECTION_ERROR:
                    errorDescription = "Please check your Internet connection and try again later.";
                    break;
                case MitanixConnection.MitanixError.TIMEOUT_ERROR:
                    errorDescription = "The server is not responding, please try again later";
                    break;
                default:
                    errorDescription = "An error occurred";
            }
            // The description is only logged; JavaScript gets no event for a failed send.
            Log.e("on error : ", "userIdentifier :" + errorDescription);
        }

        @Override
        public void onOpen(Mitanix mitanix) {
            try {


                // Runs the base MitanixListener behaviour before the event is emitted.
                super.onOpen(mitanix);

                // JavaScript listeners subscribe by this exact event name; the payload is an empty
                // string.
                emitEvent("MitanixChatDidAppearNotification", "");
                Log.d("ChatModule", "onOpen " + mitanix);

            } catch (RuntimeException e) {
                Log.e("ChatModule", "Runtime error in onOpen: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e("ChatModule", "Unexpected error in onOpen: " + e.getMessage(), e);
            }
        }

        @Override
        public void onClose(Mitanix mitanix) {
            try {


                // As in onOpen, the base handling runs before the disappear event is sent.
                super.onClose(mitanix);

                // Emit an event to notify when the chat disappears
                emitEvent("MitanixChatDidDisappearNotification", "");
                Log.d("ChatModule", "onClose " + mitanix);

            } catch (RuntimeException e) {
                Log.e("ChatModule", "Runtime error in onClose: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e("ChatModule", "Unexpected error in onClose: " + e.getMessage(), e);
            }
        }
    };


    // Method to convert JSONObject to WritableMap recursively
    private WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        // Each key is copied according to the runtime type of its value; for example
        // {"a":1,"b":{"c":true}} becomes a map with int a and a nested map b holding boolean c.
        WritableMap map = Arguments.createMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value)); // Recursively convert nested JSONObject
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                // Only Integer values become ints; a number that org.json parses as a Long, such
                // as 10000000000, falls through to the last branch and arrives as the string
                // "10000000000".
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                // This branch also takes JSONArray values, stored as their JSON text, and
                // JSONObject.NULL, which becomes the string "null".
                map.putString(key, value.toString()); // For other types that cannot  be handled directly
            }
        }
        return map;
    }

    public ChatModule(ReactApplicationContext context) {
        super(context);
    }


    /**
     * Sends through RCTDeviceEventEmitter, so JavaScript must subscribe with the same eventName
     * used here.
     */
    private void emitEvent(String eventName, String eventData) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventData);
    }

    /**
     * Does nothing on the native side; the SDK listeners are attached in openChatSafe instead.
     */
    @Override
    public void registerForMitanixChatEvents() {
    }

    /**
     * The flag is accepted and ignored.
     */
    @Override
    public void setAppDidLoad(boolean appDidLoad) {


    }

    // Helper method to check if activity is safe for operations
    private boolean isActivitySafe(Activity activity) {
        // getMethod finds only public methods, so an activity whose isActivitySafe is not public
        // takes the isFinishing fallback.
        try {
            // Use reflection to call the isActivitySafe method if it exists
            java.lang.reflect.Method method = activity.getClass().getMethod("isActivitySafe");
            // If the invoked method returns null, unboxing throws; that exception is not one of
            // those caught below and reaches the caller.
            return (Boolean) method.invoke(activity);
        } catch (NoSuchMethodException e) {
            // Method doesn't exist, use basic safety check
            Log.d("ChatModule", "isActivitySafe method not found, using fallback");
            // The fallback treats any activity that is not finishing as ready.
            return !activity.isFinishing();
        } catch (IllegalAccessException e) {
            Log.e("ChatModule", "Cannot access isActivitySafe method", e);
            return !activity.isFinishing();
        } catch (InvocationTargetException e) {
            Log.e("ChatModule", "Error invoking isActivitySafe method", e);
            return !activity.isFinishing();
        }
    }

    // Helper method to check if current activity is MainActivity by its simple class name
    private boolean isMainActivity(Activity activity) {
        // Only the simple name is compared, so a class named MainActivity in any package matches.
        return activity.getClass().getSimpleName().equals("MainActivity");
    }

    // Helper method to safely open chat with proper state checks
    private void openChatSafe(String triggerId, Activity currentActivity) {
        try {

            // Uses the shared instance as RcConfig.setupMitanix left it; this method does no
            // initialization of its own.
            Mitanix rcInstance = Mitanix.getInstance();

            // Set trigger context if provided
            if (triggerId != null && !triggerId.isEmpty()) {
                JSONObject messageContextInfo = new JSONObject();
                try {
                    messageContextInfo.put("triggerId", triggerId);
                    // Caching the trigger lets a later setupMitanix, which reads triggerId from
                    // SecurePrefs, apply the same context again.
                    SecurePrefs.putSecureString(getReactApplicationContext(), "triggerId", triggerId);
                } catch (JSONException e) {
                    Log.e("ChatModule", "Error setting message context info", e);
                }
                // This runs even when put failed, and then sets an empty context object.
                rcInstance.setMessageContextInfo(messageContextInfo);
            }

            // Both listeners are attached before the open so that onOpen and the appearance
            // callback reach this module for this opening.
            rcInstance.setMitanixListener(mitanixListener);
            rcInstance.setOnActivitySetupAppearenceListener(onActivitySetupAppearanceListener);

            // Try to open chat with additional safety
            try {
                rcInstance.openRcActivity(currentActivity);
                Log.d("ChatModule", "Set Mitanix");
            } catch (IllegalStateException e) {
                Log.e("ChatModule", "Mitanix Fragment state exception, retrying", e);
                // Retry after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        if (!currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
                            rcInstance.openRcActivity(currentActivity);
                        }
                    } catch (Exception retryException) {
                        Log.e("ChatModule", "Retry failed", retryException);
                    }
                }, 200);
            } catch (NullPointerException e) {
                // A NullPointerException from the open is logged, with no retry.
                Log.e("ChatModule", "Mitanix View null exception", e);
            }

        } catch (Exception e) {
            Log.e("ChatModule", "Open Mitanix error " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: React Native may call this when a listener is registered.
        // No action required on native side.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: React Native may call this when listeners are removed.
        // No native cleanup required for emitted events.
    }

    @Override
    public void getJwtDictionary(String userId, String name,
                                 String acctNumber, String m1ID,
                                 String serviceID, String token,
                                 String domain, Promise promise) {

        try {
            // The SDK is keyed from the arguments, with token as the API key and domain as the
            // host name; nothing here reads or writes SecurePrefs.
            Mitanix rcInstance = Mitanix.setup(getReactApplicationContext());
            rcInstance.initializeWithApiKeyAndHostName(token, domain, null);
            rcInstance.setUserIdentifier(userId);
            rcInstance.setUserName(name);

            JSONObject authInfo = new JSONObject();
            // org.json removes a key when put gets a null value, so a null account number leaves
            // acct_nbr out of the object, while null service and m1 ids become empty strings.
            authInfo.put("acct_nbr", acctNumber);
            authInfo.put("service_id", (serviceID != null) ? serviceID : "");
            authInfo.put("m1_id", (m1ID != null) ? m1ID : "");

            rcInstance.setAuthenticationInfo(authInfo);

            // The SDK builds the dictionary from the identifier, name and authentication info set
            // above.
            JSONObject jwtDictJson = rcInstance.getJwtDictionary();

            // Convert JSONObject to WritableMap recursively
            WritableMap jwtDictMap = convertJsonToMap(jwtDictJson);
            promise.resolve(jwtDictMap);

        } catch (Exception ex) {
            // Any failure, whether in setup or in the map conversion, rejects with the code
            // "exception".
            promise.reject("exception", "Exception creating JWT dictionary", ex);
        }
    }

    @ReactMethod
    public void initChatModule(String name, String userid) {
        // The values are only stored on this module; no other method of this class reads them.
        this.chatUserID = userid;
        this.chatUsername = name;
    }

    @ReactMethod
    public void setJwtToken(String token) {
        // Only stored; initMitanix receives its token as an argument and does not read this field.
        this.jwtToken = token;
    }

    @ReactMethod
    public void initDeviceToken() {
        Log.d("ChatModule", "Mitanix initDeviceToken Chat");
        try {
            // Returns at once if the SDK already has a device token; otherwise it asks Firebase
            // for one, and the answer arrives later.
            RcConfig.initiateMitanixDeviceToken();
        } catch (Exception e) {
            Log.e("ChatModule", "Mitanix initDeviceToken error " + e.getMessage(), e);
        }

    }

    @Override
    public void initMitanix(String userId, String name, String acctNumber, String serviceId,
                           String m1Id, String jwtToken, String domain, String domainName, String triggerID) {


        // isInstantiated is only logged; setup goes ahead either way.
        Log.d("ChatModule","initMitanix is:"+Mitanix.isInstantiated());

        // This map is passed on, but setupMitanix rebuilds auth info from SecurePrefs and never
        // reads it.
        Map<String, String> authenticationInfo = new HashMap<>();
        authenticationInfo.put("service_id", serviceId);
        authenticationInfo.put("m1_id", m1Id);
        authenticationInfo.put("acct_nbr", acctNumber);

        // setup Mitanix
        try {

            // cacheData is true, so when domain, domainName and jwtToken are all non-null the
            // values are written to SecurePrefs, with domain stored as publicKey and domainName as
            // hostname, and setupMitanix then reads them back from there.
            RcConfig.setupMitanixWithToken(
                    getReactApplicationContext(),
                    domain,
                    domainName,
                    jwtToken,
                    userId,
                    acctNumber,
                    m1Id,
                    serviceId,
                    authenticationInfo,
                    triggerID,
                    true
            );

        } catch (Exception e) {
            Log.e("ChatModule", "Error initializing Mitanix", e);
        }
    }

    @Override
    public void openChat(String triggerId) {
        Log.d("ChatModule","Open Chat "+triggerId);
        
        try {

            // Without a current activity there is nothing to open the chat from, so the call logs
            // and returns.
            final Activity currentActivity = getCurrentActivity();

            if (currentActivity == null) {
                Log.d("ChatModule","Failed to get current activity.");
                return;
            }

            // Check activity state before opening chat
            if (isMainActivity(currentActivity) && !isActivitySafe(currentActivity)) {
                Log.d("ChatModule","Activity not safe for fragment transactions, deferring chat open");
                // Instead of just returning, try again after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isActivitySafe(currentActivity)) {
                        openChatSafe(triggerId, currentActivity);
                    }
                }, 100);
                return;
            }

            // Runs on the path where MainActivity is ready or the current activity is a different
            // class.
            openChatSafe(triggerId, currentActivity);

        } catch (Exception e) {

            // Errors are logged and never returned to JavaScript, so the caller gets no signal
            // that the open failed.
            Log.e("ChatModule", "Open CHAT error " + e.getMessage(), e);
        }
    }
}
