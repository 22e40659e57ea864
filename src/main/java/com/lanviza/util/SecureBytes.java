/*
 * Returns the requested number of random bytes from one shared SecureRandom; a count of zero gives
 * an empty array.
 */
package com.lanviza.util;

import java.security.SecureRandom;

public class SecureBytes {
    private final SecureRandom random = new SecureRandom();

    public byte[] nextBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
