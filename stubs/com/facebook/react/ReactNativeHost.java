// Stand-in for React Native's ReactNativeHost: makes the React context and resolves native
// modules by name through the package list, as React Native does; whoever plays JS reaches the modules here.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost implements ReactHost {
    private final Application application;
    private final Map<String, NativeModule> modules = new HashMap<>();
    private ReactApplicationContext reactContext;
    private List packages;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract String getJSMainModuleName();

    protected abstract List getPackages();

    protected abstract boolean isNewArchEnabled();

    public synchronized ReactApplicationContext getCurrentReactContext() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            packages = getPackages();
        }
        return reactContext;
    }

    /** Each module is made once, by the first package whose module infos name it; null if none does. */
    public synchronized NativeModule getNativeModule(String name) {
        ReactApplicationContext context = getCurrentReactContext();
        if (!modules.containsKey(name)) {
            for (Object reactPackage : packages) {
                BaseReactPackage p = (BaseReactPackage) reactPackage;
                if (p.getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
                    modules.put(name, p.getModule(name, context));
                    break;
                }
            }
        }
        return modules.get(name);
    }
}
