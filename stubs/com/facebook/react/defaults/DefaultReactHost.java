// Stand-in for React Native's DefaultReactHost: the default React host is here the ReactNativeHost itself.
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;

public class DefaultReactHost {
    public static ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost, Object jsRuntimeFactory) {
        return reactNativeHost;
    }
}
