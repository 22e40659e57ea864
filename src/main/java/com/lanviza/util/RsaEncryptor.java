/*
 * Encrypts bytes with an RSA public key given as Base64 X.509 text, using PKCS#1 padding, and
 * returns Base64 without line breaks.
 */
package com.lanviza.util;

import android.util.Base64;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;

public class RsaEncryptor {
    private final PublicKey key;

    public RsaEncryptor(String key) throws Exception {
        this.key =
                KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
    }

    public String encrypt(byte[] data) throws Exception {
        // PKCS#1 padding limits one call to the key size in bytes minus 11, e.g. 245 bytes for a
        // 2048-bit key. Longer input throws.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(c.doFinal(data), Base64.NO_WRAP);
    }
}
