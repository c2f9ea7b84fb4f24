/*
 * React Native module that forwards push payloads to JavaScript as "PushReceived" events. The
 * constructor stores the module in a static field, where the FCM service finds it, and registers a
 * receiver for four push-related actions. Both that receiver and direct calls from the service go
 * through handlePushIntent. handlePushIntent turns intent extras into a WritableMap, adds
 * userInteraction and platform, and emits the map. The receiver is unregistered when the React
 * instance is destroyed.
 */
package sg.com.m1.sunshine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PushDetectorAndroid extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "PushDetectorAndroid";
    private static final String PUSH_RECEIVED_EVENT = "PushReceived";
    private static final String TAG = "CleverTapLog";
    
    private BroadcastReceiver pushReceiver;
    /**
     * Only the constructor assigns this field, and nothing clears it. It therefore holds the most
     * recently created module, even after that module's React instance is destroyed, and is null
     * before the first one.
     */
    private static PushDetectorAndroid instance;

    public PushDetectorAndroid(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
        setupPushReceiver();
    }

    public static PushDetectorAndroid getInstance() {
        return instance;
    }


    @Override
    public String getName() {
        return MODULE_NAME;
    }

    private void sendEvent(String eventName, WritableMap params) {
        // Any exception from emit is logged and dropped, so a push that cannot be delivered to
        // JavaScript never reaches the caller as an error.
        try {
            getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        } catch (Exception e) {
            Log.e(TAG, "Error sending event: " + e.getMessage());
        }
    }

    private void setupPushReceiver() {
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Deliveries through the receiver are always reported as non-taps.
                handlePushIntent(intent, false);
            }
        };

        IntentFilter pushFilter = new IntentFilter();
        pushFilter.addAction("com.google.android.c2dm.intent.RECEIVE");
        pushFilter.addAction("com.clevertap.PUSH_EVENT");
        pushFilter.addAction("sg.com.m1.sunshine.PUSH_RECEIVED");
        pushFilter.addAction("sg.com.m1.sunshine.HMS_PUSH_RECEIVED");

        // Registration failure is only logged; pushReceiver stays set, so the unregister step
        // later meets a receiver that was never registered.
        try {
            // RECEIVER_NOT_EXPORTED exists from API 33, and with it only this app's own broadcasts
            // reach the receiver. Older versions get the same through ContextCompat's signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getReactApplicationContext().registerReceiver(pushReceiver, pushFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(getReactApplicationContext(), pushReceiver, pushFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error registering push receiver: " + e.getMessage());
        }
    }

    public void handlePushIntent(Intent intent, boolean isUserTap) {
        try {
            Bundle extras = intent.getExtras();
            // An intent with no extras emits nothing.
            if (extras != null) {
                WritableMap pushData = Arguments.createMap();

                // Only String, Integer, Boolean and Double values are copied; others, such as Long
                // or a nested Bundle, are skipped. Extras built by the FCM service are all
                // strings, so none of them are skipped.
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof String) {
                        pushData.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        pushData.putInt(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        pushData.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Double) {
                        pushData.putDouble(key, (Double) value);
                    }
                }

                // These keys are written after the copy, so a payload key named userInteraction or
                // platform is overwritten. For example, "platform"="ios" becomes "android".
                pushData.putBoolean("userInteraction", isUserTap);
                pushData.putString("platform", "android");

                Log.i(TAG, "Android Push detected: " + pushData.toString());

                sendEvent(PUSH_RECEIVED_EVENT, pushData);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling push intent: " + e.getMessage());
        }
    }

    /**
     * Runs when the React instance is torn down. If registration had failed, unregisterReceiver
     * throws IllegalArgumentException, which the catch below logs.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        try {
            if (pushReceiver != null) {
                getReactApplicationContext().unregisterReceiver(pushReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering push receiver: " + e.getMessage());
        }
    }
}
