// Stand-in for one of Adobe's extension classes (minified T_2; which one the callers don't tell).
package com.adobe.marketing.mobile;

public class T_2 {
    public static final Class<?> EXTENSION = T_2.class;
}
