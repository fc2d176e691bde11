/*
 * Tests of Lic's jobs under Robolectric, with the test application as the Context. Only forged
 * keys are used: the right shape with a signature that fails, so no test reaches ACTIVE.
 */
package ru.jaltario.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives each test a fresh application, so the "lic" preferences start empty.
 */
@RunWith(RobolectricTestRunner.class)
public class LicTest {
    static final String SIGNATURE = "Ключ недействителен (неверная подпись).";
    static final String FORMAT = "Ключ повреждён или имеет неверный формат.";
    /**
     * Four hyphen-joined blocks of four digits or capitals, with I, L, O and U left out.
     */
    static final String CODE = "[0-9A-HJKMNP-TV-Z]{4}(-[0-9A-HJKMNP-TV-Z]{4}){3}";

    private final Context c = RuntimeEnvironment.getApplication();

    /** Поддельный ключ: base64url(payload) "." base64url(64 байта), подпись не сходится. */
    static String forged(String payload, byte[] sig) {
        // URL-safe, unwrapped, unpadded Base64 keeps '.' free to split payload from signature.
        int f = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), f) + "." + Base64.encodeToString(sig, f);
    }
    /**
     * The 64 bytes fill both 32-byte halves, r and s, so the length is right while the signature
     * fails.
     */
    static String forged(String payload) { byte[] s = new byte[64]; Arrays.fill(s, (byte) 0x11); return forged(payload, s); }
    /**
     * Four fields ending in WEB make isWebKey true; a three-field payload ending in WEB does not.
     */
    static String webKey() { return forged("ABCD|4102444800|LITE|WEB"); }

    /**
     * The store Lic reads, holding "code", "last_ok" and "fallback_id".
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("lic", Context.MODE_PRIVATE); }

    @Test public void evaluateJudgesTheSavedKey() {
        Lic.Result r = Lic.evaluate(c);
        assertEquals(Lic.NOT_ACTIVATED, r.state);
        assertEquals("Приложение не активировано.", r.message);

        // The payload carries this device's own code, so the only fault left is the signature.
        prefs(c).edit().putString("code", forged(Lic.deviceId(c) + "|4102444800|LITE")).commit();
        r = Lic.evaluate(c);
        assertEquals(Lic.INVALID, r.state);
        assertEquals(SIGNATURE, r.message);

        // A WEB key with no last_ok would be NEED_ONLINE, had its local check passed.
        prefs(c).edit().putString("code", webKey()).commit();
        r = Lic.evaluate(c);
        assertEquals(Lic.INVALID, r.state);
        assertEquals(SIGNATURE, r.message);
        // An invalid key asks for no server check, so LicActivity starts no background recheck.
        assertFalse(r.needsCheck);
    }

    @Test public void activateRefusesWithoutSaving() {
        Lic.Result r = Lic.activate(c, "  ");
        assertEquals(Lic.INVALID, r.state);
        assertEquals("Введите ключ активации.", r.message);

        // A rejected key leaves nothing under "code".
        r = Lic.activate(c, forged(Lic.deviceId(c) + "|4102444800"));
        assertEquals(Lic.INVALID, r.state);
        assertEquals(SIGNATURE, r.message);
        assertFalse(prefs(c).contains("code"));

        // Plain text gives the format message rather than the signature one.
        assertEquals(FORMAT, Lic.activate(c, "это не ключ").message);
    }

    @Test public void activateOnlineChecksLocallyBeforeTheNetwork() {
        // With no lic.server set here, the signature message shows the local check answered before
        // any request.
        Lic.Result r = Lic.activateOnline(c, webKey());
        assertEquals(Lic.INVALID, r.state);
        assertEquals(SIGNATURE, r.message);
        assertFalse(prefs(c).contains("code"));
    }

    @Test public void deviceIdIsFourStableBlocks() {
        String id = Lic.deviceId(c);
        assertTrue(id, id.matches(CODE));
        assertEquals(id, Lic.deviceId(c));
    }

    @Test public void deviceIdFallsBackOnTheListedAndroidId() {
        // With this Android ID stored, Lic keeps a saved fallback_id and must still give a valid
        // code that repeats.
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = Lic.deviceId(c);
        assertTrue(id, id.matches(CODE));
        assertTrue(prefs(c).contains("fallback_id"));
        assertEquals(id, Lic.deviceId(c));
    }

    @Test public void installIdIsAFollowedBy31HexDigits() {
        // The install id is 32 characters: the letter A and 31 lowercase hex digits.
        assertTrue(Lic.installId(c).matches("A[0-9a-f]{31}"));
    }

    @Test public void isWebKeyNeedsFourFieldsEndingInWeb() {
        assertTrue(Lic.isWebKey(webKey()));
        assertFalse(Lic.isWebKey(forged("ABCD|4102444800|WEB")));
        assertFalse(Lic.isWebKey("не ключ"));
    }

    // Conscrypt answers false to malformed DER as well; Bouncy Castle throws, so a fault in toDer
    // or derInt shows as the format message.
    @Test public void signatureConversionBuildsValidDer() {
        byte[] sig = new byte[64];
        Arrays.fill(sig, (byte) 0x11);
        sig[0] = 0; sig[1] = 0;                         // r начинается с нулей
        sig[32] = (byte) 0x80;                          // у s старший бит
        // Bouncy Castle is moved to the first place so it serves the signature check, since
        // providers are tried in list order.
        Provider bc = Security.getProvider("BC");
        Security.removeProvider("BC");
        Security.insertProviderAt(bc, 1);
        try {
            // Getting SIGNATURE rather than FORMAT means the raw bytes became DER that Bouncy
            // Castle accepts, which needs r's leading zeros dropped and a 0x00 before s's high
            // bit.
            assertEquals(SIGNATURE, Lic.activate(c, forged(Lic.deviceId(c) + "|4102444800", sig)).message);
        } finally { Security.removeProvider("BC"); Security.addProvider(bc); }
    }
}
