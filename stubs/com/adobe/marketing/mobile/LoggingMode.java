// Stand-in for Adobe's LoggingMode: MobileCore's log levels.
package com.adobe.marketing.mobile;

public enum LoggingMode {
    DEBUG
}
