// Stand-in for React Native's ReactNativeApplicationEntryPoint: no native code to load here.
package com.facebook.react;

import android.content.Context;

public class ReactNativeApplicationEntryPoint {
    public static void loadReactNative(Context context) {
    }
}
