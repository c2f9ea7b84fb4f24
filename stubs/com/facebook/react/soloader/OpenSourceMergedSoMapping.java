// Stand-in for React Native's OpenSourceMergedSoMapping (its merged native library names); a is INSTANCE.
package com.facebook.react.soloader;

public class OpenSourceMergedSoMapping {
    public static final OpenSourceMergedSoMapping a = new OpenSourceMergedSoMapping();
}
