package sg.com.m1.sunshine;

import com.mitanix.dimelosdk.main.Mitanix;

import java.lang.reflect.Field;

/**
 * The app as the tests start it: the device keystore stand-in is installed before MainApplication.onCreate reads
 * SecurePrefs, and the SDK singleton and file-provider roots left by an earlier test in the same sandbox are dropped.
 */
public class TestApp extends MainApplication {
    @Override
    public void onCreate() {
        FakeAndroidKeyStore.install();
        try {
            Field instance = Mitanix.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // FileProvider keeps the roots of the first test's directories; each test has its own.
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
