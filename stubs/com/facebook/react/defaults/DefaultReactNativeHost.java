// Stand-in for React Native's DefaultReactNativeHost: the ReactNativeHost (D5.K_2) an application subclasses.
package com.facebook.react.defaults;

import android.app.Application;

import D5.K_2;

public abstract class DefaultReactNativeHost extends K_2 {
    protected DefaultReactNativeHost(Application application) {
        super(application);
    }
}
