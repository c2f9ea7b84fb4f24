// Stand-in for React Native's generated PackageList (minified D5.h_2): the autolinked packages, none here.
package D5;

import java.util.ArrayList;
import java.util.List;

public class h_2 {
    public h_2(K_2 reactNativeHost) {
    }

    public List<a_2> a() {
        return new ArrayList<>();
    }
}
