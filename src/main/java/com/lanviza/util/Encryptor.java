/*
 * Turns raw bytes into encrypted text; implementations may throw on failure.
 */
package com.lanviza.util;

public interface Encryptor {
    String encrypt(byte[] data) throws Exception;
}
