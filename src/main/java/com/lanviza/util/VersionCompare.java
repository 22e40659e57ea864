/*
 * Tells whether current differs from last, comparing the boxed values with equals.
 */
package com.lanviza.util;

public class VersionCompare {
    public static boolean hasChanged(Long current, Long last) {
        return !current.equals(last);
    }
}
