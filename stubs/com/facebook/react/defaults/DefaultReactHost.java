// Stand-in for React Native's DefaultReactHost: b() is getDefaultReactHost, here the ReactNativeHost itself.
package com.facebook.react.defaults;

import android.content.Context;

import D5.K_2;
import D5.w_2;

public class DefaultReactHost {
    public static w_2 b(Context context, K_2 reactNativeHost, Object jsRuntimeFactory) {
        return reactNativeHost;
    }
}
