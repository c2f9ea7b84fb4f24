// Stand-in for one of Adobe's extension classes (minified h_2; which one the callers don't tell): a is its EXTENSION.
package com.adobe.marketing.mobile;

public class h_2 {
    public static final Class<?> a = h_2.class;
}
