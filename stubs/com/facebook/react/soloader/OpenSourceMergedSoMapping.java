// Stand-in for React Native's OpenSourceMergedSoMapping (its merged native library names).
package com.facebook.react.soloader;

public class OpenSourceMergedSoMapping {
    public static final OpenSourceMergedSoMapping INSTANCE = new OpenSourceMergedSoMapping();
}
