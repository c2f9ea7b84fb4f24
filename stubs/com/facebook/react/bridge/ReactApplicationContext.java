// Stand-in for React Native's ReactApplicationContext: the application context the native modules share.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;
    private DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** Whoever plays the JS side receives the events the modules emit here. */
    public void setDeviceEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        deviceEventEmitter = emitter;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(deviceEventEmitter);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostDestroy(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
