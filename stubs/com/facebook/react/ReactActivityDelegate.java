// Stand-in for React Native's ReactActivityDelegate: tells the host's React context which activity is current.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
    private final Activity activity;

    public ReactActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    void onResume() {
        host().getCurrentReactContext().onHostResume(activity);
    }

    void onDestroy() {
        host().getCurrentReactContext().onHostDestroy(activity);
    }

    private ReactNativeHost host() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }
}
