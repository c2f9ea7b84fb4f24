// Stand-in for React Native's PromiseImpl: the promise the JS side hands a module, settled through two callbacks.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private final Callback resolve;
    private final Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    public void resolve(Object value) {
        resolve.invoke(value);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        WritableMap error = Arguments.createMap();
        error.putString("code", code != null ? code : "EUNSPECIFIED");
        error.putString("message", message != null ? message : throwable.getMessage());
        reject.invoke(error);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, null, throwable);
    }
}
