// Stand-in for React Native's ReactModuleInfoProvider (minified a6.a_2): a package's module infos by name.
package a6;

import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Map;

public interface a_2 {
    Map<String, ReactModuleInfo> a();
}
