/*
 * Hosts the React Native UI. On creation it sets up Mitanix, configures it through RcConfig when a
 * JWT is available, and passes the launch intent to RcConfig.handleIntent. Later intents delivered
 * to the running activity take the same route.
 */
package sg.com.m1.sunshine;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.mitanix.dimelosdk.main.Mitanix;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

import sg.com.m1.sunshine.Chat.RcConfig;

public class MainActivity extends ReactActivity {
    protected String getMainComponentName() {
        return "My M1+";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null rather than savedInstanceState means no saved state is restored, so the
        // activity always starts fresh.
        super.onCreate(null);
        // Unlike MainApplication and the messaging service, this call does not first check
        // Mitanix.isInstantiated().
        Mitanix.setup(getApplicationContext());
        boolean jwtAvailable = RcConfig.isJwtAvailable(getApplicationContext());
        // Mitanix is configured here only when a JWT is available.
        if (jwtAvailable) {
            RcConfig.setupMitanix(getApplicationContext());
        }
        Intent intent = getIntent();
        RcConfig.handleIntent(this, intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        RcConfig.handleIntent(this, intent);
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // The Fabric flag comes from the default new-architecture entry point; the empty braces
        // only create an anonymous subclass of the delegate.
        return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled()){};
    }
}
