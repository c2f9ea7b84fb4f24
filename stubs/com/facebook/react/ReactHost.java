// Stand-in for React Native's ReactHost; here the ReactNativeHost is the host.
package com.facebook.react;

public interface ReactHost {
}
