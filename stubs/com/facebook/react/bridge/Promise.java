// Stand-in for React Native's Promise (the JS side's promise that a native module settles).
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable throwable);

    void reject(Throwable throwable);
}
