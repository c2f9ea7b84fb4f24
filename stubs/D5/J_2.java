// Stand-in for React Native's ReactNativeApplicationEntryPoint (minified D5.J_2): no native code to load here.
package D5;

import android.content.Context;

public class J_2 {
    public static void a(Context context) {
    }
}
