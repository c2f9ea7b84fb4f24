// Stand-in for CleverTap's React Native CleverTapApplication: the Application base class MainApplication extends.
package com.clevertap.react;

import android.app.Application;

public class CleverTapApplication extends Application {
}
