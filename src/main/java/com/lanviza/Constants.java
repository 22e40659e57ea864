/*
 * Holds one shared constant, the tag string named TAG.
 */
package com.lanviza;

public class Constants {
    public static final String TAG = "LanviZa";
}
