package com.lanviza.modules;

import static android.util.Base64.decode;
import static org.junit.Assert.*;

import android.graphics.*;
import android.util.Base64;
import com.lanviza.Stub;
import com.lanviza.session.SessionController;
import java.security.KeyPairGenerator;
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
    public void periodicCaptureMasksHiddenView() {
        var c = start(null);
        var ac = Robolectric.buildActivity(android.app.Activity.class).create();
        var a = ac.get();
        var root = new android.widget.FrameLayout(a);
        root.setBackgroundColor(Color.WHITE);
        var secret = new android.view.View(a);
        root.addView(secret, 100, 100);
        a.setContentView(root);
        c.addHiddenView(secret);
        ac.start().resume().visible();
        var jpeg = await(c, "image");
        var b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] p = new int[2];
        secret.getLocationInWindow(p);
        assertTrue(Color.red(b.getPixel(p[0] + 50, p[1] + 50)) < 40);
        assertTrue(Color.red(b.getPixel(p[0] + 50, p[1] + 150)) > 200);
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

        var bad = start("not a key");
        bad.setPublicKey(pub); // refused
        Stub.idleUntil(() -> bad.getSessionUrl() != null && page(bad).contains("\"type\":29"));
        assertFalse(page(bad).contains("aesKey"));
        c.stop();
        bad.stop();
    }
}
