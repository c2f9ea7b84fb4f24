// Stand-in for React Native's ReactActivityDelegate (minified D5.s_2): tells the host's React context which
// activity is current.
package D5;

import android.app.Activity;

public class s_2 {
    private final Activity activity;

    public s_2(Activity activity) {
        this.activity = activity;
    }

    void onResume() {
        host().getCurrentReactContext().onHostResume(activity);
    }

    void onDestroy() {
        host().getCurrentReactContext().onHostDestroy(activity);
    }

    private K_2 host() {
        return ((u_2) activity.getApplication()).a();
    }
}
