// Stand-in for one of Adobe's extension classes (minified r0_2; which one the callers don't tell).
package com.adobe.marketing.mobile;

public class r0_2 {
    public static final Class<?> EXTENSION = r0_2.class;
}
