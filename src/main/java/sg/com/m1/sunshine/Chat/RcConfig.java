/*
 * Configures the shared Mitanix chat instance from values cached in SecurePrefs and handles
 * notification intents. setupMitanixWithToken can cache login values through cacheItems and then
 * calls setupMitanix. setupMitanix reads those values back, initializes the instance with the JWT
 * and hostname, sets user, authentication and trigger context, chooses the push service and
 * requests a device token. setupMitanixUsingTokenCache runs the same setup from the cache alone
 * when a public key is stored. handleIntent opens the chat for intents flagged as coming from FCM
 * and reports the extras to CleverTap on API level 31 and above.
 */
package sg.com.m1.sunshine.Chat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.mitanix.dimelosdk.main.Mitanix;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.m1.sunshine.SecurePrefs;

/**
 * Static helpers that configure Mitanix. setupMitanix takes every value from SecurePrefs, so the
 * cache is the single source for the SDK settings.
 */
public class RcConfig {


    /**
     * Uses the same log tag as ChatModule.
     */
    private static final String TAG = "ChatModule";
    /**
     * Each value is stored under the key that setupMitanix reads. A null triggerId is skipped,
     * which keeps the trigger cached earlier. If one write throws, the keys after it are not
     * written and the failure is only logged.
     */
    private static void cacheItems(Context context, String publicKey, String hostName,
                                   String jwtToken, String userIdentifier, String accountNumber,
                                   String m1Id, String serviceId, String triggerId) {

        try {
            SecurePrefs.putSecureString(context, "publicKey", publicKey);
            SecurePrefs.putSecureString(context, "hostname", hostName);
            SecurePrefs.putSecureString(context, "jwtToken", jwtToken);
            SecurePrefs.putSecureString(context, "userIdentifier", userIdentifier);
            SecurePrefs.putSecureString(context, "acct_nbr", accountNumber);
            SecurePrefs.putSecureString(context, "m1_id", m1Id);
            SecurePrefs.putSecureString(context, "service_id", serviceId);
            if (triggerId != null) {
                SecurePrefs.putSecureString(context, "triggerId", triggerId);
            }
            Log.d(TAG,"Mitanix data cached completed");
        } catch (Exception e) {
            Log.e(TAG,"Mitanix data cached failed, error: " + e.getMessage());
        }
    }

    public static void handleIntent(Context context, Intent intent) {

        if (intent != null) {
            Mitanix rcInstance = Mitanix.getInstance();
            try {

                // The chat opens only when the intent carries isFromFCMService set to true; a
                // missing extra counts as false.
                boolean isFromFCMService =
                        intent.getBooleanExtra("isFromFCMService", false);


                if (isFromFCMService) {
                    rcInstance.openRcActivity(context);
                }else{
                    Log.d( TAG,"onNewIntent isFromFCMService is false");
                }
            } catch (Exception e) {
                Log.d(TAG,"onNewIntent isFromFCMService error: "
                        + e.getMessage());
            }

            // The CleverTap report is independent of the chat branch above; it runs on API level
            // 31 and above and only when the intent has extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                CleverTapAPI cleverTapDefaultInstance =
                        CleverTapAPI.getDefaultInstance(context);
                if (cleverTapDefaultInstance != null
                        && intent.getExtras() != null) {
                    cleverTapDefaultInstance.pushNotificationClickedEvent(
                            intent.getExtras());
                }
            }
        } else {
            Log.d(TAG,"onNewIntent- isFromFCMService NO INTENT");
        }

    }



    public static void initiateMitanixDeviceToken() {
        // A non-empty token means one was set earlier, so no Firebase request is made.
        String deviceToken =  Mitanix.getInstance().getDeviceToken();

        if(!deviceToken.isEmpty()){
            Log.d(TAG,"Mitanix device token already initialized");
            return;
        }


        try{
            // The callback runs later, so this method returns before any token is set.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                            task -> {
                                if (!task.isSuccessful()) {
                                    Log.d(TAG,"Fetching FCM registration token failed");
                                    return;
                                }

                                String token = task.getResult();
                                // The token arrives asynchronously, so the Mitanix instance is
                                // checked again when it does.
                                if (Mitanix.isInstantiated()) {
                                    Mitanix.getInstance().setDeviceToken(token);
                                    Log.d(TAG,"Mitanix Device token is initialized now");
                                }else{
                                    Log.d(TAG,"Mitanix instance can not initialized");
                                }
                            });

        }catch (Error err){
            Log.e(TAG,"Mitanix token initialization error: " + err.getMessage());
        }
    }

    public static boolean isHmsAvailable(Context context) {
        // The value is always false, so setupMitanix always selects "fcm".
        boolean hmsAvailable = false;

        Log.d(TAG,"isHmsAvailable: " + hmsAvailable);
        return hmsAvailable;
    }

    public static Boolean isJwtAvailable(Context context) {
        Boolean jwtAvailable = false;
        // The result is true only when a non-empty token is stored; a null value makes isEmpty
        // throw, and the catch then leaves false.
        try {
            String jwtToken = SecurePrefs.getSecureString(context, "jwtToken");
            if (!jwtToken.isEmpty()) {
                jwtAvailable = true;
                Log.e(TAG,"Jwt token available");
            }

        } catch (Exception e) {
            Log.e(TAG,"Jwt token not available");
        }

        return jwtAvailable;
    }

    public static Mitanix setupMitanix(Context context) {

        // The shared instance is returned even when the configuration below throws partway
        // through.
        Mitanix rcInstance = Mitanix.getInstance();

        // setupMitanixWithToken sets this flag as well, so it is false on both entry paths.
        Mitanix.interactiveNotification = false;

        try {

            String hostname = SecurePrefs.getSecureString(context, "hostname");
            String jwtToken = SecurePrefs.getSecureString(context, "jwtToken");
            String userIdentifier = SecurePrefs.getSecureString(context, "userIdentifier");
            String acctNumber = SecurePrefs.getSecureString(context, "acct_nbr");
            String m1Id = SecurePrefs.getSecureString(context, "m1_id");
            String serviceId = SecurePrefs.getSecureString(context, "service_id");
            String triggerId = SecurePrefs.getSecureString(context, "triggerId");


            String apiKey = SecurePrefs.getSecureString(context, "publicKey");

            Map<String, String> authenticationInfo = new HashMap<>();

            authenticationInfo.put("service_id", serviceId);
            authenticationInfo.put("m1_id", m1Id);
            authenticationInfo.put("acct_nbr", acctNumber);


            // Initializes with the cached JWT and hostname; when called through
            // setupMitanixWithToken, that hostname is its domainName argument.
            rcInstance.initializeWithToken(jwtToken,hostname, null);

            /*
            If you want to set additional user's information
            */

            if(userIdentifier!=null){
                // The identifier also serves as the display name.
                rcInstance.setUserIdentifier(userIdentifier);
                rcInstance.setUserName(userIdentifier);
            }

            rcInstance.setAuthenticationInfo(new JSONObject(authenticationInfo));


            if (jwtToken != null) {
                rcInstance.setJwt(jwtToken);
            }

            // Restores the trigger cached by cacheItems or openChatSafe; an empty value sets no
            // context.
            if (triggerId != null && !triggerId.isEmpty()) {
                Log.d("ChatModule", "Trigger ID added: " + triggerId);
                JSONObject messageContextInfo = new JSONObject();
                try {
                    messageContextInfo.put("triggerId", triggerId);
                } catch (JSONException e) {
                    Log.e("ChatModule", "Error setting message context info", e);
                }
                rcInstance.setMessageContextInfo(messageContextInfo);
            }

            // mitanix initialize with token ends
            rcInstance.setDebug(false);
            rcInstance.setThreadsEnabled(Boolean.TRUE);
            // isHmsAvailable returns false, so this branch sets "fcm".
            if(isHmsAvailable(context)){
                rcInstance.setPushNotificationService("hms");
            }else{
                rcInstance.setPushNotificationService("fcm");
            }


            // Requested after configuration; the token is applied in the Firebase callback, which
            // checks isInstantiated again at that point.
            initiateMitanixDeviceToken();

        } catch (Exception e) {
            // Any setup failure is logged at debug level, and the instance is still returned
            // below.
            Log.d("ChatModule", "SetupMitanix instance error " + e.getMessage());
        }


        return rcInstance;
    }

    public static Mitanix setupMitanixUsingTokenCache(Context context) {
        try {

            String publicKey = SecurePrefs.getSecureString(context, "publicKey");
            // Only a null public key skips setup; the other cached values may still be null and
            // are passed on as they are.
            if (publicKey != null) {
                String hostname = SecurePrefs.getSecureString(context, "hostname");
                String jwtToken = SecurePrefs.getSecureString(context, "jwtToken");
                String userIdentifier = SecurePrefs.getSecureString(context, "userIdentifier");
                String accountNumber = SecurePrefs.getSecureString(context, "acct_nbr");
                String m1Id = SecurePrefs.getSecureString(context, "m1_id");
                String serviceId = SecurePrefs.getSecureString(context, "service_id");
                String triggerId = SecurePrefs.getSecureString(context, "triggerId");

                Map<String, String> authenticationInfo = new HashMap<>();

                authenticationInfo.put("service_id", serviceId);
                authenticationInfo.put("m1_id", m1Id);
                authenticationInfo.put("acct_nbr", accountNumber);

                // cacheData is false, so nothing is rewritten and setupMitanix uses the cache just
                // read.
                return setupMitanixWithToken(
                        context,
                        publicKey,
                        hostname,
                        jwtToken,
                        userIdentifier,
                        accountNumber,
                        m1Id,
                        serviceId,
                        authenticationInfo,
                        triggerId,
                        false
                );
            } else {
                Log.d(TAG,"Mitanix setup with cache failed, no cache data found.");
            }

        } catch (Exception e) {
            Log.e(TAG,"Mitanix setup with cache failed " + e.getMessage());
        }

        // Reached when no public key is cached or a read failed; callers get null instead of an
        // instance.
        return null;
    }

    /**
     * The arguments are used only for caching. setupMitanix rereads SecurePrefs, so
     * authenticationInfo has no effect here, and with cacheData false the earlier cache decides
     * the setup.
     */
    public static Mitanix setupMitanixWithToken( Context context,
                                               String domain,
                                               String domainName,
                                               String jwtToken,
                                               String userIdentifier,
                                               String accountNumber,
                                               String m1Id,
                                               String serviceId,
                                               Map<String, String> authenticationInfo,
                                               String addTriggerId,
                                               boolean cacheData
    ) {
        Mitanix.interactiveNotification = false;
        Mitanix rcInstance = Mitanix.getInstance();

        // For example, initMitanix passes true with non-null domain, domainName and jwtToken, so
        // seven values, plus triggerId when it is non-null, are written. If jwtToken is null,
        // nothing is written and setupMitanix runs with the previous cache.
        if (cacheData) {
            // Only cache if all required fields are not null
            if (domain != null && domainName != null && jwtToken != null) {
                cacheItems(context, domain, domainName, jwtToken, userIdentifier, accountNumber, m1Id, serviceId, addTriggerId);
            }
        }

        return setupMitanix(context);
    }
}
