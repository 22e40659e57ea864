/*
 * Encrypts bytes with AES in CBC mode with PKCS5 padding, using the key and IV given at
 * construction, and returns Base64 text without line breaks.
 */
package com.lanviza.util;

import android.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor implements Encryptor {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AesEncryptor(byte[] key, byte[] iv, boolean unused) {
        // The key must be 16, 24 or 32 bytes long, or the cipher init in encrypt throws.
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
    }

    public String encrypt(byte[] data) throws Exception {
        // A new Cipher is built on each call, so calls share no cipher state.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        return Base64.encodeToString(c.doFinal(data), Base64.NO_WRAP);
    }
}
