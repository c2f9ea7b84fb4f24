/*
 * Exposes the app's native modules to React Native. getModule turns a module name from JavaScript
 * into a new instance of one of four classes, and returns null for any other name.
 * getReactModuleInfoProvider describes the same four names, with their class names and flags, so
 * React Native knows which modules exist before it asks for them.
 */
package sg.com.m1.sunshine;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

import sg.com.m1.react.CryptoBridge;
import sg.com.m1.sunshine.Chat.ChatModule;

public class MainReactPackage extends BaseReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Each case must match a key in getReactModuleInfos. Every call creates a new module
        // object, so nothing is cached here.
        switch (name) {
            case "ChatModule":
             return  new ChatModule(reactContext);
            case "RNLogging":
                return new RNLogging(reactContext);
            case "PushDetectorAndroid":
                return new PushDetectorAndroid(reactContext);
            case "MY1CryptoBridge":
                return new CryptoBridge(reactContext);
            default:
                return null;
        }    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return new ReactModuleInfoProvider() {

            // Of the six constructor flags, only the last is true. That last flag is the one
            // PushDetectorAndroid and MY1CryptoBridge set to false below, so modules added through
            // addInfo are the ones registered as TurboModules.
            private void addInfo(Map<String, ReactModuleInfo> reactModuleInfoMap, String name, String className) {
                reactModuleInfoMap.put(name, new ReactModuleInfo(
                        name,
                        className,
                        false,
                        false,
                        false,
                        true
                ));
            }

            @Override
            public Map<String, ReactModuleInfo> getReactModuleInfos() {
                // A new map is built on each call, containing only the modules getModule can create;
                // PushDetectorAndroid and MY1CryptoBridge are not TurboModules.
                Map<String, ReactModuleInfo> reactModuleInfoMap = new HashMap<>();
                // ChatModule and RNLogging take the TurboModule flag; RNLogging extends the
                // generated NativeRNLoggingModuleSpec.
                addInfo(reactModuleInfoMap, "ChatModule", ChatModule.class.getName());
                addInfo(reactModuleInfoMap, "RNLogging", RNLogging.class.getName());
                reactModuleInfoMap.put("PushDetectorAndroid", new ReactModuleInfo("PushDetectorAndroid", PushDetectorAndroid.class.getName(), false, false, false, false));
                reactModuleInfoMap.put("MY1CryptoBridge", new ReactModuleInfo("MY1CryptoBridge", CryptoBridge.class.getName(), false, false, false, false));
                return reactModuleInfoMap;
            }
        };
    }
}
