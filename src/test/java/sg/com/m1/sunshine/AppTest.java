package sg.com.m1.sunshine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import chatserver.ChatServer;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mitanix.dimelosdk.main.Mitanix;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Base of the tests: the chat-server replacement, the app as Android starts it, and the JS side played here. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String USER = "user-1";

    protected ChatServer server;
    protected MainApplication app;
    /** What the JS side received: "event:data" or "resolve:value" / "reject:error". */
    protected final List<String> js = new ArrayList<>();

    @Before
    public void startServerAndApp() throws Exception {
        server = ChatServer.start();
        Mitanix.RC_DEFAULT_PROTOCOL = "http";
        app = (MainApplication) RuntimeEnvironment.getApplication();
        react().setDeviceEventEmitter((name, data) -> js.add(name + ":" + data));
    }

    @After
    public void stopServerAndSdkQueue() throws ReflectiveOperationException {
        // The SDK's network threads of this test would otherwise answer into the next test's app.
        if (Mitanix.isInstantiated()) {
            ((com.android.volley.RequestQueue) field(field(field(Mitanix.getInstance(), "mMitanixInternal"), "connection"), "mRequestQueue")).stop();
        }
        server.stop();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected ReactApplicationContext react() {
        return app.getReactNativeHost().getCurrentReactContext();
    }

    @SuppressWarnings("unchecked")
    protected <T extends NativeModule> T module(String name) {
        return (T) app.getReactNativeHost().getNativeModule(name);
    }

    protected PromiseImpl promise() {
        return new PromiseImpl(args -> js.add("resolve:" + args[0]), args -> js.add("reject:" + args[0]));
    }

    protected ActivityController<MainActivity> startMainActivity() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Android starts the activity the given one asked for, as the system would. */
    protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started: " + intent);
        }
        // Shown before resumed: on a device the window is added in the same message as onResume, so no network
        // reply can come in between, while Robolectric runs the main looper after each step.
        return Robolectric.buildActivity(expected, intent).create().start().postCreate(null).visible().resume().postResume();
    }

    /** A token as the app's backend would issue it; the server reads the user from its payload. */
    protected static String jwt(String userId) {
        String header = Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String payload = Base64.encodeToString(("{\"userId\":\"" + userId + "\"}").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return header + "." + payload + ".c2lnbmF0dXJl";
    }

    /** JS calls initMitanix as the app does after login: user, account, JWT, API key and the chat host. */
    protected void initMitanix(String user) {
        sg.com.m1.sunshine.Chat.ChatModule chat = module("ChatModule");
        chat.initMitanix(user, "Ann", "acct-7", "svc-3", "m1-5", jwt(user), "api-key", server.host(), null);
    }

    /** Runs the main looper until the condition holds; network replies come on other threads. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
