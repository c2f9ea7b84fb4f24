// Stand-in for React Native's ReactNativeHost (minified D5.K_2): makes the React context and resolves native
// modules by name through the package list, as React Native does; whoever plays JS reaches the modules here.
package D5;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class K_2 implements w_2 {
    private final Application application;
    private final Map<String, NativeModule> modules = new HashMap<>();
    private ReactApplicationContext reactContext;
    private List packages;

    protected K_2(Application application) {
        this.application = application;
    }

    public abstract boolean t();

    protected abstract String i();

    protected abstract List l();

    protected abstract boolean x();

    public synchronized ReactApplicationContext getCurrentReactContext() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            packages = l();
        }
        return reactContext;
    }

    /** Each module is made once, by the first package whose module infos name it; null if none does. */
    public synchronized NativeModule getNativeModule(String name) {
        ReactApplicationContext context = getCurrentReactContext();
        if (!modules.containsKey(name)) {
            for (Object reactPackage : packages) {
                a_2 p = (a_2) reactPackage;
                if (p.getReactModuleInfoProvider().a().containsKey(name)) {
                    modules.put(name, p.getModule(name, context));
                    break;
                }
            }
        }
        return modules.get(name);
    }
}
