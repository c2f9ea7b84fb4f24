/*
 * Abstract React Native bridge module that JavaScript reaches under the name ChatModule. A
 * concrete subclass supplies the bodies of the annotated methods.
 */
package sg.com.m1.sunshine.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * The spec React Native's code generator gives ChatModule: the name JS reaches it by and the methods JS
 * may call.
 */
public abstract class NativeChatModuleSpec extends ReactContextBaseJavaModule {
    public NativeChatModuleSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ChatModule";
    }

    @ReactMethod
    public abstract void registerForMitanixChatEvents();

    @ReactMethod
    public abstract void setAppDidLoad(boolean appDidLoad);

    @ReactMethod
    public abstract void getJwtDictionary(String userId, String name, String acctNumber, String m1ID,
                                          String serviceID, String token, String domain, Promise promise);

    /**
     * Arguments arrive by position from JavaScript, so their order must match the JS call. Note
     * that serviceId and m1Id appear here in the opposite order to getJwtDictionary.
     */
    @ReactMethod
    public abstract void initMitanix(String userId, String name, String acctNumber, String serviceId, String m1Id,
                                     String jwtToken, String domain, String domainName, String triggerID);

    @ReactMethod
    public abstract void openChat(String triggerId);
}
