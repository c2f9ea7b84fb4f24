/*
 * Logging module called from JavaScript: log writes each message to Logcat at debug level under
 * the tag RNLogging, with a fixed prefix.
 */
package sg.com.m1.sunshine;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import sg.com.m1.sunshine.modules.NativeRNLoggingModuleSpec;

public class RNLogging extends NativeRNLoggingModuleSpec {
    /**
     * The constructor is package-private, so MainReactPackage in the same package can create the
     * module.
     */
    RNLogging(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public void log(String message) {
        Log.d("RNLogging", "React Native Log, " + message);
    }
}
