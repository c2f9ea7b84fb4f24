// Stand-in for React Native's DefaultNewArchitectureEntryPoint: a() is getFabricEnabled, on as in the new architecture.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
    public static boolean a() {
        return true;
    }
}
