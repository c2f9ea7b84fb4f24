// Stand-in for SoLoader, React Native's native library loader, with no native libraries here.
package com.facebook.soloader;

import android.content.Context;

import com.facebook.react.soloader.OpenSourceMergedSoMapping;

public class SoLoader {
    public static void init(Context context, OpenSourceMergedSoMapping soMapping) {
    }
}
