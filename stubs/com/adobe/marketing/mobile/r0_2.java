// Stand-in for one of Adobe's extension classes (minified r0_2; which one the callers don't tell): a is its EXTENSION.
package com.adobe.marketing.mobile;

public class r0_2 {
    public static final Class<?> a = r0_2.class;
}
