// Stand-in for React Native's Callback: a JS function that native code invokes.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
