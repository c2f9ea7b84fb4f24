// Stand-in for one of Adobe's extension classes (minified d_2; which one the callers don't tell).
package com.adobe.marketing.mobile;

public class d_2 {
    public static final Class<?> EXTENSION = d_2.class;
}
