package sg.com.m1.sunshine;

import D5.J_2;
import D5.K_2;
import D5.u_2;
import D5.w_2;

import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.T_2;
import com.adobe.marketing.mobile.Y_2;
import com.adobe.marketing.mobile.r0_2;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.react.CleverTapApplication;
import com.mitanix.dimelosdk.main.Mitanix;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sg.com.m1.sunshine.Chat.RcConfig;

public class MainApplication extends CleverTapApplication implements u_2 {

    private final String mainActivityName = "MainActivity";

    private final K_2 reactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                public boolean t() {
                    return false;
                }

                @Override
                protected String i() {
                    return "index";
                }

                // Adds MainReactPackage to the list from h_2, which exposes the app's native
                // modules to JavaScript.
                @Override
                protected List l() {
                    List packages = new D5.h_2(this).a();
                    packages.add(new MainReactPackage());
                    return packages;
                }

                @Override
                protected boolean x()  {
                    return true;
                }
            };
    private void setupAdobeMobile() {
        MobileCore.s(this);

        // Enable debug logging
        MobileCore.u(LoggingMode.DEBUG);

        MobileCore.d("YOUR_ADOBE_LAUNCH_APP_ID");

        // Configure Target settings
        Map<String, Object> targetSettings = Maps.mapOf(
            "target.clientCode", "YOUR_TARGET_CLIENT_CODE",
            "target.propertyToken", "YOUR_TARGET_PROPERTY_TOKEN"
        );
        MobileCore.B(targetSettings);

        // Register all extensions at once
        MobileCore.p(Arrays.asList(new Class[]{
            com.adobe.marketing.mobile.h_2.a,
            r0_2.a,
            T_2.a,
            Y_2.a,
            com.adobe.marketing.mobile.d_2.a
        }), s -> {
            MobileCore.n(null);
        });
    }

    private void setupCleverTap() {
        CleverTapAPI.t0(this);
    }

    @Override
    public K_2 a() {
        return reactNativeHost;
    }

    @Override
    public w_2 b() {
        // This host is built from the same ReactNativeHost that a() returns, so both share one
        // package list.
        return DefaultReactHost.b(getApplicationContext(), a(), null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The native loader must be initialised before anything loads native code. A failure is
        // rethrown unchecked, so startup stops instead of continuing without native libraries.
        try {
            SoLoader.l(this, OpenSourceMergedSoMapping.a);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        J_2.a(this);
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
