// Stand-in for Adobe's MobileCore, a marketing SDK: takes the calls the app makes and delivers nothing.
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.List;
import java.util.Map;

public class MobileCore {
    public static void setApplication(Application application) {
    }

    public static void setLogLevel(LoggingMode mode) {
    }

    public static void configureWithAppID(String appId) {
    }

    public static void updateConfiguration(Map<String, Object> configuration) {
    }

    /** Registers the extension classes, then calls back at once: there is nothing to register with. */
    public static void registerExtensions(List extensions, AdobeCallback<Object> completion) {
        completion.call(null);
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
    }
}
