// Stand-in for React Native's DefaultReactActivityDelegate: the activity delegate; no JS component is rendered here.
package com.facebook.react.defaults;

import D5.o_2;
import D5.s_2;

public class DefaultReactActivityDelegate extends s_2 {
    public DefaultReactActivityDelegate(o_2 activity, String mainComponentName, boolean fabricEnabled) {
        super(activity);
    }
}
