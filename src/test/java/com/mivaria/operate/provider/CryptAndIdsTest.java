/*
 * Tests crypt and id handling under Robolectric: TheeCryptMiddleware installed in the static
 * NetworkContext, TokenProvider's unscramble and sign rules, and VendingIdsProvider's sources for
 * ids. The ids test is one ordered sequence. The vending service's answer is stored in
 * SdkPreference, and a second provider reads that stored copy. Once the package is gone and an
 * older value is stored, the ids block inside a built APK wins.
 */
package com.mivaria.operate.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.provider.security.TheeCryptMiddleware;
import com.mivaria.operate.provider.security.TheeCryptProvider;
import com.mivaria.operate.provider.security.TokenProvider;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.security.Sign;
import com.mivaria.operate.testing.Sdk;
import com.ssbq.vending.m.services.IIdsBinder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CryptAndIdsTest {

    Application app;

    @Before
    public void setUp() {
        app = Sdk.app();
    }

    @Test
    public void middlewareCryptsOnlyTheListedUris() {
        // Only pay-order and user-login get encrypted; any other last path segment passes through.
        TheeCryptMiddleware middleware = new TheeCryptMiddleware().setKey("0123456789abcdef", "fedcba9876543210")
                .setUris(Collections.singletonList("pay-order"), Collections.singletonList("user-login"));
        NetworkContext.setCryptMiddleware(middleware);
        byte[] plain = "a=1&b=2".getBytes();
        byte[] sent = NetworkContext.applyEncryptMiddleware("http://h/stk/pc/v1.0/pay-order", plain);
        assertFalse(Arrays.equals(plain, sent));
        assertArrayEquals(plain, NetworkContext.applyDecryptMiddleware("http://h/stk/pc/v1.0/pay-order", true, sent));
        // The user-login output, query string and all, opens with TheeCryptProvider.decrypt and
        // the same two keys.
        assertArrayEquals(plain, TheeCryptProvider.decrypt(
                NetworkContext.applyEncryptMiddleware("http://h/stk/pc/v1.0/user-login?x=1", plain), "0123456789abcdef", "fedcba9876543210"));
        assertArrayEquals(plain, NetworkContext.applyEncryptMiddleware("http://h/stk/pc/v1.0/conf-init", plain));
        // pay-order-x is not a match, so the URI must match whole, not as a prefix.
        assertArrayEquals(sent, NetworkContext.applyDecryptMiddleware("http://h/stk/pc/v1.0/pay-order-x", true, sent));
        assertTrue(middleware.isParamsExpired("{\"code\":1}".getBytes()));
        assertFalse(middleware.isParamsExpired(sent));
        // The middleware is static, so it is cleared for the tests that follow.
        NetworkContext.setCryptMiddleware(null);
    }

    @Test
    public void tokenRulesUnscrambleAndSign() {
        TokenProvider tokens = new TokenProvider(TheeCryptProvider.PUBLIC_KEY);
        // Worked: abcdefg becomes ebgdafc, swapping positions 0 and 4 and positions 2 and 6, so
        // applying it twice restores the input.
        assertEquals("ebgdafc", tokens.unscramble("abcdefg"));
        assertEquals("a-_", tokens.toStandardBase64("a-_"));
        // scrambling is its own inverse: the server's url-safe, scrambled form of base64("abcXYZ|mid|123tail")
        String std = Base64.encodeToString("abcXYZ|mid|123tail".getBytes(), Base64.NO_WRAP);
        // toStandardBase64 must undo both the character mapping and the scramble to give std back.
        String raw = tokens.unscramble(std).replace('+', '-').replace('/', '_').replace('=', '.');
        assertEquals(std, tokens.toStandardBase64(raw));
        // The payload splits on |, and here the first three characters of the first and last
        // pieces are dropped. So the sign is the MD5 of XYZ, mid and tail joined.
        assertEquals(Sign.md5("XYZmidtail"), tokens.computeSign(raw));
        // With only two pieces there is no sign.
        assertEquals(null, tokens.computeSign(tokens.unscramble(Base64.encodeToString("a|b".getBytes(), Base64.NO_WRAP))));
    }

    /**
     * Builds a minimal APK: a signing block holding one ID-value pair, then a ZIP End of Central
     * Directory record, all little-endian.
     */
    static byte[] apkWithIds(int id, byte[] value) {
        int pairs = 8 + 4 + value.length;
        // Size counts everything after the leading size field: the pairs, the trailing size copy
        // and the 16-byte magic. A 10-byte value gives pairs 22 and size 46, and the whole buffer
        // is 76.
        long size = pairs + 8 + 16;
        ByteBuffer apk = ByteBuffer.allocate((int) size + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        apk.putLong(size).putLong(4 + value.length).putInt(id).put(value).putLong(size).put("APK Sig Block 42".getBytes());
        // The central directory offset is size + 8, the end of the block, since the block must sit
        // just before the directory; that is 54 in the example.
        apk.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt((int) size + 8).putShort((short) 0);
        return apk.array();
    }

    @Test
    public void idsComeFromTheVendingServiceThenTheApkThenTheStore() throws Exception {
        // the vending app answers through its ids service
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.ssbq.vending";
        Shadows.shadowOf(app.getPackageManager()).installPackage(vending);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(VendingIdsProvider.SERVICE_ACTION).setPackage("com.ssbq.vending"),
                new ComponentName("com.ssbq.vending", "Ids"), new IIdsBinder.Stub() {
                    @Override public String getIds() { return "{\"vid\":\"v1\"}"; }
                });
        VendingIdsProvider service = new VendingIdsProvider();
        service.init();
        // The binding answers on the main looper, so idling delivers getIds before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("v1", service.getIdsMap().get("vid"));
        assertTrue(new JSONObject(SdkPreference.get(VendingIdsProvider.KEY_VENDING_IDS, "")).has("update_at"));

        // a stored value newer than the apk is used as it is
        VendingIdsProvider stored = new VendingIdsProvider();
        // Without idling, the map must come from the stored copy, which drops update_at.
        stored.init();
        assertEquals("{vid=v1}", stored.getIdsMap().toString());

        // without the vending app, the ids come from the apk's signing block
        Shadows.shadowOf(app.getPackageManager()).deletePackage("com.ssbq.vending");
        // This stored value has no update_at, so the APK's ids count as newer.
        SdkPreference.set(VendingIdsProvider.KEY_VENDING_IDS, "{\"vid\":\"old\"}");
        File apk = new File(app.getCacheDir(), "game.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(apkWithIds(VendingIdsProvider.CHANNEL_KEY, XBoxUtils.encode("{\"vid\":\"v2\",\"channel_id\":\"9\"}").getBytes()));
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        VendingIdsProvider fromApk = new VendingIdsProvider();
        fromApk.init();
        ShadowLooper.idleMainLooper();
        assertEquals("v2", fromApk.getIdsMap().get("vid"));
        assertEquals("9", fromApk.getIdsMap().get("channel_id"));

        fromApk.saveIds("{\"vid\":\"v3\"}");
        // saveIds keeps the given fields and appends update_at after them.
        assertTrue(SdkPreference.get(VendingIdsProvider.KEY_VENDING_IDS, "").startsWith("{\"vid\":\"v3\", \"update_at\":"));
    }
}
