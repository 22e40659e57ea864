/*
 * Tests three things: screenshot capture with hidden views masked, screenshots added by hand, and
 * encryption of log text with an RSA public key. Native graphics mode makes views draw real
 * pixels, so pixel colours can be checked. await polls the session page for the first key":"value
 * pair and decodes the value as Base64. start begins token shot, setting the key first when one is
 * given.
 */
package com.lanviza.modules;

import static android.util.Base64.decode;
import static org.junit.Assert.*;

import android.graphics.*;
import android.util.Base64;
import com.lanviza.Stub;
import com.lanviza.session.SessionController;
import java.math.BigInteger;
import java.security.*;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    /**
     * The lazy group stops at the next quote. JSON escapes slashes as \/, and these are undone
     * before decoding.
     */
    static byte[] await(SessionController c, String key) { // a Base64 field on the session page
        Matcher[] m = new Matcher[1];
        Stub.idleUntil(
                () ->
                        c.getSessionUrl() != null
                                && (m[0] = Pattern.compile(key + "\":\"(.*?)\"").matcher(page(c)))
                                        .find());
        return decode(m[0].group(1).replace("\\/", "/"), 0);
    }

    static String page(SessionController c) {
        return Stub.get(c.getSessionUrl()).toString();
    }

    static SessionController start(String key) {
        var app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions("android.permission.INTERNET");
        var c = new SessionController();
        c.setServerEndpoint(Stub.start());
        if (key != null) c.setPublicKey(key);
        c.begin(app, "shot");
        return c;
    }

    @Test
    public void capturesMaskHiddenViewsAndRunTheHandedOverRunnable() {
        var c = start(null);
        int[] ran = {0};
        c.setOnScreenshot(() -> ran[0]++); // before screenshots exist: handed over
        var ac = Robolectric.buildActivity(android.app.Activity.class).create();
        var a = ac.get();
        var root = new android.widget.LinearLayout(a);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        var views = new android.view.View[4];
        // Four 100 by 80 views, stacked vertically on a white background.
        for (int i = 0; i < 4; i++) root.addView(views[i] = new android.view.View(a), 100, 80);
        a.setContentView(root);
        // Three ways to hide a view follow: directly, by id through a log line, and by tag.
        // views[3] stays visible.
        c.addHiddenView(views[0]);
        views[1].setId(77);
        c.addLog("lanviza-secure-viewid", "77");
        views[2].setTag("secret");
        c.addHiddenTag("secret");
        ac.start().resume().visible();
        var jpeg = await(c, "image");
        var b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] p = new int[2];
        for (int i = 0; i < 4; i++) {
            views[i].getLocationInWindow(p);
            // Samples each view's centre, 50 and 40 pixels in. Masked views must be dark, with red
            // below 40, while the last view shows the white background.
            assertEquals(i < 3, Color.red(b.getPixel(p[0] + 50, p[1] + 40)) < 40);
        }
        int before = ran[0];
        // Runs the runnable handed over by setOnScreenshot.
        c.takeScreenshot();
        assertTrue(ran[0] > before);
        // The 7 by 7 bitmap is told apart from captured screens by its width, so every image on
        // the page is decoded until one matches.
        c.addScreenshot(Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
        Stub.idleUntil(
                () -> {
                    Matcher m = Pattern.compile("image\":\"(.*?)\"").matcher(page(c));
                    while (m.find()) {
                        byte[] j = decode(m.group(1).replace("\\/", "/"), 0);
                        if (BitmapFactory.decodeByteArray(j, 0, j.length).getWidth() == 7)
                            return true;
                    }
                    return false;
                });
        c.stop();
    }

    @Test
    public void publicKeyEncryptsLogsAndBadKeyDisablesIt() throws Exception {
        var kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        var pub = Base64.encodeToString(kp.getPublic().getEncoded(), 0);
        var c = start(pub);
        c.addLog("App", "secret text");
        var rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        var aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(decode(rsa.doFinal(await(c, "aesKey")), 0), "AES"),
                new IvParameterSpec(decode(rsa.doFinal(await(c, "aesIv")), 0)));
        assertEquals("secret text", new String(aes.doFinal(await(c, "text"))));

        // A key that does not parse leaves the text unencrypted and puts type 29 on the page, and
        // a later setPublicKey is refused.
        var bad = start("not a key");
        bad.setPublicKey(pub); // refused
        Stub.idleUntil(() -> bad.getSessionUrl() != null && page(bad).contains("\"type\":29"));
        assertFalse(page(bad).contains("aesKey"));
        // PKCS#1 v1.5 padding takes 11 bytes, so this 32-byte modulus can hold at most 21 bytes of
        // plaintext.
        var small = // a 256-bit key parses but cannot encrypt the AES key
                new RSAPublicKeySpec(
                        BigInteger.probablePrime(128, new Random(1))
                                .multiply(BigInteger.probablePrime(128, new Random(2))),
                        BigInteger.valueOf(65537));
        var weak =
                start(
                        Base64.encodeToString(
                                KeyFactory.getInstance("RSA").generatePublic(small).getEncoded(),
                                0));
        weak.addLog("App", "plain text");
        assertEquals("plain text", new String(await(weak, "text")));
        assertTrue(page(weak).contains("\"type\":29"));
        c.stop();
        bad.stop();
        weak.stop();
    }
}
