// Stand-in for one of Adobe's extension classes (minified Y_2; which one the callers don't tell).
package com.adobe.marketing.mobile;

public class Y_2 {
    public static final Class<?> EXTENSION = Y_2.class;
}
