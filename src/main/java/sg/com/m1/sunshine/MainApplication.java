package sg.com.m1.sunshine;

import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.T_2;
import com.adobe.marketing.mobile.Y_2;
import com.adobe.marketing.mobile.r0_2;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.react.CleverTapApplication;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.ReactNativeHost;
import com.mitanix.dimelosdk.main.Mitanix;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sg.com.m1.sunshine.Chat.RcConfig;

public class MainApplication extends CleverTapApplication implements ReactApplication {

    private final String mainActivityName = "MainActivity";

    private final ReactNativeHost reactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    return false;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }

                // Adds MainReactPackage to the generated package list, which exposes the app's native
                // modules to JavaScript.
                @Override
                protected List getPackages() {
                    List packages = new PackageList(this).getPackages();
                    packages.add(new MainReactPackage());
                    return packages;
                }

                @Override
                protected boolean isNewArchEnabled()  {
                    return true;
                }
            };
    private void setupAdobeMobile() {
        MobileCore.setApplication(this);

        // Enable debug logging
        MobileCore.setLogLevel(LoggingMode.DEBUG);

        MobileCore.configureWithAppID("YOUR_ADOBE_LAUNCH_APP_ID");

        // Configure Target settings
        Map<String, Object> targetSettings = Maps.mapOf(
            "target.clientCode", "YOUR_TARGET_CLIENT_CODE",
            "target.propertyToken", "YOUR_TARGET_PROPERTY_TOKEN"
        );
        MobileCore.updateConfiguration(targetSettings);

        // Register all extensions at once
        MobileCore.registerExtensions(Arrays.asList(new Class[]{
            com.adobe.marketing.mobile.h_2.EXTENSION,
            r0_2.EXTENSION,
            T_2.EXTENSION,
            Y_2.EXTENSION,
            com.adobe.marketing.mobile.d_2.EXTENSION
        }), s -> {
            MobileCore.lifecycleStart(null);
        });
    }

    private void setupCleverTap() {
        CleverTapAPI.getDefaultInstance(this);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public ReactHost getReactHost() {
        // This host is built from the same ReactNativeHost that getReactNativeHost() returns, so both share one
        // package list.
        return DefaultReactHost.getDefaultReactHost(getApplicationContext(), getReactNativeHost(), null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The native loader must be initialised before anything loads native code. A failure is
        // rethrown unchecked, so startup stops instead of continuing without native libraries.
        try {
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ReactNativeApplicationEntryPoint.loadReactNative(this);
        // This is guarded so Mitanix is set up at most once per process; the messaging service
        // makes the same check. Unlike MainActivity, this path does not depend on a JWT being
        // available.
        if (!Mitanix.isInstantiated()) {
            Mitanix.setup(this);
            RcConfig.setupMitanix(this);
        }
        setupCleverTap();
        setupAdobeMobile();
    }
}
