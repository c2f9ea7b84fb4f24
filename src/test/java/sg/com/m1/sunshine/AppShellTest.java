/*
 * Drives the app shell as the React Native side would. Tests call native modules on the real
 * application, and results and events come back as strings in the js list. A local chat server
 * records what the SDK registers. The tests cover SDK setup at app start, caching the login
 * encrypted and reloading it after a simulated restart, the claim dictionary, opening the chat
 * screen, push tokens, push broadcasts forwarded to JS, and RSA encryption through the crypto
 * bridge. State is shared through the SDK singleton and the app's preferences, so several tests
 * clear or restart them in a set order.
 */
package sg.com.m1.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mitanix.dimelosdk.main.Mitanix;
import com.mitanix.dimelosdk.main.ThreadsListActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import sg.com.m1.react.CryptoBridge;

import sg.com.m1.sunshine.Chat.ChatModule;

public class AppShellTest extends AppTest {
    private ChatModule chat() {
        // Looked up by its registered name through the React host.
        return module("ChatModule");
    }

    private static String firebaseToken() {
        // Reads the token task's result directly; tests compare it with what the SDK and the
        // server received.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    /** The process starts anew: no SDK instance, MainApplication.onCreate again on the same storage. */
    private void restartProcess() {
        // Runs application setup again on the same instance, so preferences written earlier are
        // what setup finds.
        app.onCreate();
    }

    @Test
    public void appStartSetsUpSdkAndReactHost() {
        // Lets everything app start posted to the main thread run before SDK state is read.
        shadowOf(Looper.getMainLooper()).idle();
        Mitanix sdk = Mitanix.getInstance();
        assertTrue(sdk.isThreadsEnabled());
        assertFalse(Mitanix.interactiveNotification);
        assertEquals(firebaseToken(), sdk.getDeviceToken());
        MainActivity main = startMainActivity().get();
        // Starting the activity must reuse the instance made at app start, not build a new one.
        assertSame(sdk, Mitanix.getInstance());
        assertSame(main, react().getCurrentActivity());
    }

    @Test
    public void initMitanixCachesEncryptedAndRegisters() throws Exception {
        initMitanix(USER);
        // Registration goes over the network, so the looper is run until the server holds the
        // profile.
        await(() -> server.profile(USER) != null);
        assertEquals(firebaseToken(), server.profile(USER).optString("deviceToken"));
        assertEquals("fcm", server.profile(USER).optString("pushNotificationService"));
        Map<String, ?> stored = app.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getAll();
        assertFalse(stored.isEmpty());
        String all = stored.toString();
        // None of the JWT, the host, the key name "jwtToken" or the account number may appear in
        // plain text in the stored preferences; the failure message prints the whole map.
        for (String plain : new String[] {jwt(USER), server.host(), "jwtToken", "acct-7"}) {
            assertFalse(all, all.contains(plain));
        }
        // After the restart every value must come back, decrypted from the same store.
        restartProcess();
        Mitanix sdk = Mitanix.getInstance();
        assertEquals(jwt(USER), sdk.getJwt());
        assertEquals(server.host(), sdk.getHostName());
        assertEquals(USER, sdk.getUserIdentifier());
        // These come from the arguments initMitanix passes in the base class: account, id and
        // service.
        JSONObject extra = sdk.getJwtDictionary().getJSONObject("extra");
        assertEquals("acct-7", extra.getString("acct_nbr"));
        assertEquals("m1-5", extra.getString("m1_id"));
        assertEquals("svc-3", extra.getString("service_id"));
        startMainActivity();
        assertSame(sdk, Mitanix.getInstance());
    }

    @Test
    public void initMitanixWithoutHostKeepsTheCache() {
        initMitanix(USER);
        // A second login with a null host must leave the first user's cached identity and JWT in
        // place.
        chat().initMitanix("user-2", "Bo", "a", "s", "m", jwt("user-2"), "api-key", null, null);
        assertEquals(USER, Mitanix.getInstance().getUserIdentifier());
        assertEquals(jwt(USER), Mitanix.getInstance().getJwt());
    }

    @Test
    public void jwtDictionaryResolvesClaims() {
        // The m1 id argument is null here; its claim is still expected, with an empty value
        // followed directly by a comma or closing brace.
        chat().getJwtDictionary(USER, "Ann", "acct-7", null, "svc-3", "api-key", server.host(), promise());
        assertEquals(1, js.size());
        String claims = js.get(0);
        for (String claim : new String[] {"resolve:{", "userId=" + USER, "userName=Ann", "apiKey=api-key", "iat=", "installationId=",
                "extra={", "acct_nbr=acct-7", "service_id=svc-3"}) {
            assertTrue(claims, claims.contains(claim));
        }
        assertTrue(claims, claims.matches(".*m1_id=[,}].*"));
    }

    @Test
    public void jwtDictionaryErrorRejects() throws Exception {
        // Clears the private singleton so the module must build a new SDK from the context below.
        java.lang.reflect.Field instance = Mitanix.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Any preference access through this context throws. getApplicationContext returns the
        // wrapper itself, so the throwing override is reached instead of the real app.
        Context locked = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("storage locked");
            }
        };
        new ChatModule(new ReactApplicationContext(locked)).getJwtDictionary(USER, "Ann", "a", "m", "s", "k", server.host(), promise());
        assertEquals(1, js.size());
        // The storage failure must reach JS as exactly one reject carrying code "exception".
        assertTrue(js.toString(), js.get(0).startsWith("reject:") && js.get(0).contains("code=exception"));
    }

    @Test
    public void openChatShowsThreadsAndTellsJs() {
        MainActivity main = startMainActivity().get();
        initMitanix(USER);
        chat().openChat(null);
        // startNext fails unless the main activity asked for ThreadsListActivity.
        ActivityController<ThreadsListActivity> threads = startNext(main, ThreadsListActivity.class);
        // The appear event is awaited by running the looper. The disappear event must already be
        // in js once the activity is destroyed.
        await(() -> js.contains("MitanixChatDidAppearNotification:"));
        threads.pause().stop().destroy();
        assertTrue(js.toString(), js.contains("MitanixChatDidDisappearNotification:"));
    }

    @Test
    public void openChatKeepsTriggerForLaterStarts() {
        MainActivity main = startMainActivity().get();
        initMitanix(USER);
        // The trigger id must be stored in the message context info and still be there after a
        // restart.
        chat().openChat("trigger-4");
        startNext(main, ThreadsListActivity.class);
        assertEquals("trigger-4", Mitanix.getInstance().getMessageContextInfo().optString("triggerId"));
        restartProcess();
        assertEquals("trigger-4", Mitanix.getInstance().getMessageContextInfo().optString("triggerId"));
    }

    @Test
    public void openChatNeedsALiveActivity() {
        initMitanix(USER);
        chat().openChat(null);
        // With no activity yet, nothing may be launched from the app.
        assertNull(shadowOf(app).getNextStartedActivity());
        MainActivity main = startMainActivity().get();
        main.finish();
        chat().openChat(null);
        // After main finishes, 300 ms of main-looper time must still not start anything from it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tokensReachSdkAndServer() {
        initMitanix(USER);
        await(() -> server.profile(USER) != null);
        // Emptying the SDK's token so initDeviceToken has to fetch it again.
        Mitanix.getInstance().setDeviceToken("");
        chat().initDeviceToken();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firebaseToken(), Mitanix.getInstance().getDeviceToken());
        // A token from onNewToken must reach the server profile, not only the SDK.
        Robolectric.setupService(MyM1PlusFirebaseMessagingServices.class).onNewToken("token-2");
        await(() -> "token-2".equals(server.profile(USER).optString("deviceToken")));
    }

    @Test
    public void tokenIsKeptAgainstEmptyAndRepeatedInit() {
        initMitanix(USER);
        MyM1PlusFirebaseMessagingServices service = Robolectric.setupService(MyM1PlusFirebaseMessagingServices.class);
        service.onNewToken("token-2");
        // An empty token after a real one is ignored, and the later initDeviceToken must not
        // replace "token-2" either.
        service.onNewToken("");
        chat().initDeviceToken();
        assertEquals("token-2", Mitanix.getInstance().getDeviceToken());
    }

    @Test
    public void logAndPushBroadcastReachJs() {
        ((RNLogging) module("RNLogging")).log("hello");
        assertEquals("React Native Log, hello", ShadowLog.getLogsForTag("RNLogging").get(0).msg);
        // Fetching the module registers its broadcast receiver; the return value is not needed.
        module("PushDetectorAndroid");
        // The extras are forwarded as event data, with userInteraction false and platform android
        // added.
        app.sendBroadcast(new Intent("com.clevertap.PUSH_EVENT").setPackage(app.getPackageName()).putExtra("title", "Hi").putExtra("n", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, js.size());
        String event = js.get(0);
        for (String part : new String[] {"PushReceived:{", "title=Hi", "n=3", "userInteraction=false", "platform=android"}) {
            assertTrue(event, event.contains(part));
        }
    }

    @Test
    public void pushBroadcastKeepsOnlyPlainValues() {
        module("PushDetectorAndroid");
        // A broadcast without extras sends no event. For the second one, the long extra is
        // dropped, the boolean and double are kept, and userInteraction is reported as false
        // although true was sent.
        app.sendBroadcast(new Intent("sg.com.m1.sunshine.PUSH_RECEIVED").setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent("sg.com.m1.sunshine.PUSH_RECEIVED").setPackage(app.getPackageName())
                .putExtra("at", 5L).putExtra("userInteraction", true).putExtra("ok", true).putExtra("x", 1.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(js.toString(), 1, js.size());
        String event = js.get(0);
        assertFalse(event, event.contains("at="));
        for (String part : new String[] {"userInteraction=false", "ok=true", "x=1.5"}) {
            assertTrue(event, event.contains(part));
        }
    }

    @Test
    public void pushReceiverBelowApi33AsksTheAppsSignaturePermission() {
        String permission = app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        // The receiver registered below API 33 demands this permission, so granting it lets the
        // test broadcast through.
        shadowOf(app).grantPermissions(permission);  // the manifest gives it to the app alone
        // API 32 is in effect only while the module registers; finally restores 35 even if
        // registration throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            module("PushDetectorAndroid");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        ShadowApplication.Wrapper receiver = shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction("com.clevertap.PUSH_EVENT")).findFirst().get();
        assertEquals(permission, receiver.broadcastPermission);
        app.sendBroadcast(new Intent("com.clevertap.PUSH_EVENT").setPackage(app.getPackageName()).putExtra("title", "Hi"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(js.toString(), 1, js.size());
    }

    @Test
    public void cryptoEncryptsForThePrivateKey() throws Exception {
        // A fresh RSA pair. The public key is sent as Base64 of its encoded form, and the private
        // key stays here to decrypt.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        CryptoBridge crypto = module("MY1CryptoBridge");
        crypto.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT), promise());
        crypto.encrypt("4111 1111", promise());
        // setPublicKey resolves with null. The second resolve carries the Base64 ciphertext, which
        // must decrypt with PKCS#1 padding to the original text.
        assertEquals("resolve:null", js.get(0));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] plain = cipher.doFinal(Base64.decode(js.get(1).substring("resolve:".length()), Base64.DEFAULT));
        assertEquals("4111 1111", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void cryptoRejectsWithoutAUsableKey() {
        CryptoBridge crypto = module("MY1CryptoBridge");
        // Encrypting before any key is set and setting bytes that are not a key must each reject.
        crypto.encrypt("x", promise());
        crypto.setPublicKey(Base64.encodeToString("not a key".getBytes(), Base64.DEFAULT), promise());
        assertEquals(2, js.size());
        assertTrue(js.toString(), js.get(0).startsWith("reject:") && js.get(1).startsWith("reject:"));
    }
}
