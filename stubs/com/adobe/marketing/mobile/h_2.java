// Stand-in for one of Adobe's extension classes (minified h_2; which one the callers don't tell).
package com.adobe.marketing.mobile;

public class h_2 {
    public static final Class<?> EXTENSION = h_2.class;
}
