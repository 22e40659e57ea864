/*
 * Gives the same output form as the encrypting implementations, Base64 without line breaks, but
 * the bytes are only encoded.
 */
package com.lanviza.util;

import android.util.Base64;

/** Set after a bad key: plain Base64. */
public class NoEncryption implements Encryptor {
    public String encrypt(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
