// Stand-in for React Native's DefaultNewArchitectureEntryPoint: Fabric is on, as in the new architecture.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
    public static boolean getFabricEnabled() {
        return true;
    }
}
