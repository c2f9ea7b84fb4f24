// Stand-in for Adobe's AdobeCallback: a callback MobileCore calls with a value.
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
