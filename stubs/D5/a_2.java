// Stand-in for React Native's BaseReactPackage (minified D5.a_2): a package that makes native modules by name.
package D5;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class a_2 {
    public abstract NativeModule getModule(String name, ReactApplicationContext reactContext);

    public abstract a6.a_2 getReactModuleInfoProvider();
}
