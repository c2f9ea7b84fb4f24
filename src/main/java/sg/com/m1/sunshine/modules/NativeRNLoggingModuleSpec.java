package sg.com.m1.sunshine.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/** The spec React Native's code generator gives RNLogging: the name JS reaches it by and its log method. */
public abstract class NativeRNLoggingModuleSpec extends ReactContextBaseJavaModule {
    public NativeRNLoggingModuleSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNLogging";
    }

    @ReactMethod
    public abstract void log(String message);
}
