/*
 * Validates keys of the form base64url(payload) "." base64url(64-byte r|s signature) against the
 * embedded EC public key. There are two kinds of key: offline keys, bound to a device fingerprint,
 * and WEB keys, which a server confirms. evaluate reads the saved key from the "lic" preferences
 * and sends it to check or checkWeb. activate and activateOnline validate a typed key and save it
 * under "code" only on success, and recheck refreshes "last_ok" through Net. Calls share state
 * only through the preferences "code", "last_ok", "last_seen" and "fallback_id", and all time
 * comparisons go through now.
 */
package ru.jaltario.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONObject;

/** Проверка лицензии: публичный ключ вшит, поэтому основная логика проверяет подпись без интернета. */
final class Lic {
    private Lic() {}
    /**
     * Values stored in Result.state; WRONG_DEVICE also covers keys issued for a different product.
     */
    static final int ACTIVE = 0, NOT_ACTIVATED = 1, EXPIRED = 2, WRONG_DEVICE = 3, INVALID = 4, NEED_ONLINE = 5;

    // Как часто (не чаще) фоновой задачей дёргать серверную проверку, и сколько
    // подряд допускается офлайн до требования подключить интернет.
    static final long CHECK_EVERY_MS = 12L * 3600 * 1000;
    /**
     * Long literals are needed here because 30 days is 2,592,000,000 ms, which is beyond the int
     * range.
     */
    static final long GRACE_MS = 30L * 24 * 3600 * 1000;

    private static final String PREFS = "lic";
    private static final String SALT = "JaltaRioLite|v1";
    // Отказы, которые однозначно говорят «лицензия больше недействительна» —
    // при них удаляем сохранённый ключ. Сетевые/временные ошибки — не относятся.
    private static final java.util.Set<String> FATAL = new java.util.HashSet<>(java.util.Arrays.asList(
            "revoked", "moved", "expired", "bad_key", "wrong_product", "busy", "demo_used"));

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Builds the fingerprint that an offline key's first field must match. It uses ANDROID_ID, or
     * a random UUID kept in preferences when that ID is unreadable, empty or the listed value. The
     * UUID lasts only as long as the preferences do, so clearing app data changes the fingerprint.
     */
    static String deviceId(Context c) {
        String id = null;
        try { id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception ignored) {}
        boolean bad = id == null || id.length() == 0 || "9774d56d682e549c".equals(id);
        if (bad) {                                  // стабилен для установки
            SharedPreferences sp = prefs(c);
            id = sp.getString("fallback_id", null);
            if (id == null) { id = UUID.randomUUID().toString(); sp.edit().putString("fallback_id", id).apply(); }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest((id + "|" + LicenseConstants.SALT).getBytes("UTF-8"));
            // Ten hash bytes are 80 bits, which is exactly 16 base32 characters with no partial
            // group; groups then gives four dash-separated blocks, e.g. "ABCD-EFGH-JKMN-PQRS".
            return groups(base32(hash, 10));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Время с защитой от отката: если часы назад — считаем по последнему виденному (нормальные часики не ломаем). */
    private static long now(Context c) {
        // Returns the largest time ever seen, so a clock set backwards cannot revive an expired
        // key. If last_seen is 1000 and the clock reads 900, it returns 1000 and writes nothing;
        // it writes only when time moves forward.
        SharedPreferences sp = prefs(c);
        long last = sp.getLong("last_seen", 0L);
        long cur = Math.max(System.currentTimeMillis(), last);
        if (cur > last) sp.edit().putLong("last_seen", cur).apply();
        return cur;
    }

    /** Итоговая оценка лицензии: состояние + нужно ли (периодически/давно) серверно перепроверить. */
    static final class Result { int state; String message; long expiryMs; boolean needsCheck; }

    /** Оценка сохранённого ключа: WEB-ключ или оффлайн-ключ; для WEB — нужна ли серверная перепроверка. */
    static Result evaluate(Context c) {
        Result r = new Result();
        String key = prefs(c).getString("code", null);
        if (key == null || key.length() == 0) { r.state = NOT_ACTIVATED; r.message = "Приложение не активировано."; return r; }
        // A WEB key is recognised by the shape of its payload before any signature check; every
        // other string goes to the offline path, which reports malformed input as INVALID.
        if (isWebKey(key)) {
            // WEB-ключ: локальная проверка подписи/продукта/срока, затем не дольше GRACE_MS
            // без успешной онлайн-проверки.
            checkWeb(key, r, now(c));
            if (r.state != ACTIVE) return r;
            // last_ok defaults to 0, so a WEB key with no recorded server success always gets
            // NEED_ONLINE. If last_ok was 31 days ago, the result is NEED_ONLINE; if it was 13
            // hours ago, the result is ACTIVE with needsCheck true.
            long since = now(c) - prefs(c).getLong("last_ok", 0L);
            if (since > GRACE_MS) {
                r.state = NEED_ONLINE;
                r.message = "Лицензию нужно подтвердить: подключите интернет и нажмите «Активировать».";
                return r;
            }
            // свежесть онлайн-проверки — только напоминание в фоне, не блокирует
            r.needsCheck = since > CHECK_EVERY_MS;
            return r;
        }
        check(c, key, r);                                   // оффлайн-ключ
        return r;
    }

    static String storedKey(Context c) { return prefs(c).getString("code", ""); }

    // ── WEB-ключи (онлайн-активация по кнопке, фоновая серверная проверка) ──

    static boolean isWebKey(String key) {
        try {
            // Whitespace is removed first, then the payload must decode to UTF-8 text with exactly
            // four '|' fields and the last one "WEB", e.g. "a|b|c|WEB"; any decoding exception
            // yields false rather than propagating.
            String[] parts = key.replaceAll("\\s+", "").split("\\.");
            if (parts.length != 2) return false;
            String payload = new String(b64(parts[0]), "UTF-8");
            return payload.endsWith("|WEB") && payload.split("\\|").length == 4;
        } catch (Exception e) { return false; }
    }

    /** installId = "A" + hex(SHA256(android_id + "|" + SALT + "|online")), всего 32 символа. */
    static String installId(Context c) {
        // This server-side install identifier is separate from deviceId. When ANDROID_ID is
        // unusable, it hashes deviceId's grouped output rather than the raw UUID. "A" plus 16
        // bytes as hex is 33 characters, so substring(0, 32) drops the last hex digit.
        try {
            String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            boolean bad = id == null || id.length() == 0 || "9774d56d682e549c".equals(id);
            if (bad) id = deviceId(c);                  // тот же стабильный fallback, что и в deviceId
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest((id + "|" + SALT + "|online").getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder("A");
            for (int i = 0; i < 16; i++) hex.append(String.format("%02x", h[i] & 0xFF));
            return hex.substring(0, 32);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Локально проверить WEB-ключ (подпись/продукт/срок). Fatal-отказы НЕ удаляют ключ. */
    private static void checkWeb(String key, Result r, long nowMs) {
        // Performs the same signature check as check but compares no device field; f[1] is the
        // expiry in seconds and f[2] the product. Any exception, such as a missing second part,
        // bad base64 or a non-numeric expiry, becomes INVALID. The caller passes nowMs in, so this
        // method never touches preferences.
        try {
            String[] parts = key.replaceAll("\\s+", "").split("\\.");
            byte[] payload = b64(parts[0]);
            byte[] sig = b64(parts[1]);
            // The key carries a raw 64-byte r|s pair; toDer converts it to the DER form that
            // Signature.verify expects.
            if (sig.length != 64) throw new IllegalArgumentException();
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(publicKey());
            v.update(payload);
            if (!v.verify(toDer(sig))) { r.state = INVALID; r.message = "Ключ недействителен (неверная подпись)."; return; }
            String[] f = new String(payload, "UTF-8").split("\\|");
            if (!f[2].equalsIgnoreCase(LicenseConstants.PRODUCT)) {
                r.state = WRONG_DEVICE;
                r.message = "Этот ключ выдан для версии " + title(f[2]) + ", а это " + title(LicenseConstants.PRODUCT) + ". Нужен ключ для " + title(LicenseConstants.PRODUCT) + ".";
                return;
            }
            // Converts seconds to milliseconds; for example, an expiry field of 2000 becomes
            // 2,000,000 ms, and the key is EXPIRED once now reaches that value.
            long exp = Long.parseLong(f[1]) * 1000L;
            r.expiryMs = exp;
            if (exp <= nowMs) { r.state = EXPIRED; r.message = "Срок действия ключа истёк."; return; }
            r.state = ACTIVE; r.message = "Активировано.";
        } catch (Exception e) { r.state = INVALID; r.message = "Ключ повреждён или имеет неверный формат."; }
    }

    /**
     * Every server call sends the key, installId, this build's product and the platform;
     * exceptions from building or posting the request reach the caller.
     */
    private static JSONObject request(Context c, String path, String key) throws Exception {
        JSONObject b = new JSONObject();
        b.put("key", key);
        b.put("install", installId(c));
        b.put("product", LicenseConstants.PRODUCT);
        b.put("platform", "android");
        return Net.post(path, b);
    }

    /** Онлайн-активация WEB-ключа (вызывается по кнопке). Запоминает ключ при успехе. */
    static Result activateOnline(Context c, String key) {
        // Local validation runs first, so a key that fails the signature, product or expiry check
        // never reaches the network. A network failure or ok=false leaves preferences untouched,
        // and the server's "error" text is shown verbatim when present.
        Result r = new Result();
        String k = key == null ? "" : key.replaceAll("\\s+", "");
        checkWeb(k, r, now(c));
        if (r.state != ACTIVE) return r;
        JSONObject res;
        try { res = request(c, "activate", k); }
        catch (Exception e) { r.state = INVALID; r.message = "Нет связи с сервером лицензий. Для активации нужен интернет — проверьте его и попробуйте ещё раз."; return r; }
        if (!res.optBoolean("ok")) { r.state = INVALID; r.message = res.optString("error", "Сервер не принял ключ."); return r; }
        SharedPreferences.Editor e = prefs(c).edit();
        // Saving last_ok together with the key starts the GRACE_MS window that evaluate measures
        // from this moment.
        e.putString("code", k).putLong("last_ok", now(c)).apply();
        r.state = ACTIVE; r.message = "Активировано.";
        return r;
    }

    /** Фоновая серверная проверка WEB-ключа (не блокирует оффлайн). Удаляет ключ ТОЛЬКО при фатальном отказе;
     *  при unknown — тихо активирует ключ заново на этом устройстве. */
    static String recheck(Context c) {
        // Returns null when there is nothing to report: no WEB key, success, a non-fatal refusal,
        // or a failed request. It returns a message only after a fatal code has removed the key.
        String key = storedKey(c);
        if (!isWebKey(key)) return null;
        try {
            JSONObject r = request(c, "check", key);
            // When the server answers "unknown", the key is registered again for this install, and
            // only that second response is judged below.
            if (!r.optBoolean("ok") && "unknown".equals(r.optString("code"))) r = request(c, "activate", key);
            if (r.optBoolean("ok")) { prefs(c).edit().putLong("last_ok", now(c)).apply(); return null; }
            String code = r.optString("code");
            if (FATAL.contains(code)) {
                // Without "code", the next evaluate returns NOT_ACTIVATED; last_ok is also cleared
                // so that a later activation starts a fresh grace window.
                prefs(c).edit().remove("code").remove("last_ok").apply();   // сброс ТОЛЬКО при фатальном отказе
                return r.optString("error", "Лицензия на этом устройстве больше не действует.");
            }
        } catch (Exception ignored) {}                  // ошибка запроса → ничего не делаем, работаем как раньше
        return null;
    }

    static Result activate(Context c, String key) {
        Result r = new Result();
        String k = key == null ? "" : key.replaceAll("\\s+", "");
        // Empty input is reported before parsing. A WEB key entered here has four fields, so check
        // rejects it as INVALID.
        if (k.length() == 0) { r.state = INVALID; r.message = "Введите ключ активации."; return r; }
        check(c, k, r);
        if (r.state == ACTIVE) prefs(c).edit().putString("code", k).apply();
        return r;
    }

    /** Оффлайн-ключ: подпись, продукт, устройство, срок. */
    private static void check(Context c, String key, Result r) {
        try {
            // Only trimmed here, because evaluate passes the stored key as saved while activate
            // has already removed all whitespace.
            String[] parts = key.trim().split("\\.");
            if (parts.length != 2) throw new IllegalArgumentException();
            byte[] payload = b64(parts[0]);
            byte[] sig = b64(parts[1]);
            if (sig.length != 64) throw new IllegalArgumentException();

            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(publicKey());
            v.update(payload);
            if (!v.verify(toDer(sig))) { r.state = INVALID; r.message = "Ключ недействителен (неверная подпись)."; return; }

            // The fields are fingerprint, expiry in seconds and an optional product. Two-field
            // keys default to PRO, so a LITE build rejects them as the wrong product.
            String[] f = new String(payload, "UTF-8").split("\\|");
            // Форматы: 2 поля (fp|exp) — считаются PRO;
            //          3 поля (fp|exp|product).
            String product = "PRO";
            if (f.length == 3) product = f[2];
            else if (f.length != 2) throw new IllegalArgumentException();

            if (!product.equalsIgnoreCase(LicenseConstants.PRODUCT)) {
                r.state = WRONG_DEVICE;
                r.message = "Этот ключ выдан для версии " + title(product) + ", а это " + title(LicenseConstants.PRODUCT) + ". Нужен ключ для " + title(LicenseConstants.PRODUCT) + ".";
                return;
            }
            // The comparison is against deviceId's grouped form, so the payload fingerprint must
            // include the dashes; only letter case is ignored.
            if (!f[0].equalsIgnoreCase(deviceId(c))) {
                r.state = WRONG_DEVICE;
                r.message = "Этот ключ выдан для другого устройства или для другой версии приложения (Pro / Lite).";
                return;
            }
            long exp = Long.parseLong(f[1]) * 1000L;
            r.expiryMs = exp;
            // now(c) may advance last_seen as a side effect of this check.
            if (exp <= now(c)) { r.state = EXPIRED; r.message = "Срок действия ключа истёк."; return; }
            r.state = ACTIVE; r.message = "Активировано.";
        } catch (Exception e) { r.state = INVALID; r.message = "Ключ повреждён или имеет неверный формат."; }
    }

    /**
     * Maps product codes to display names for messages; unknown codes appear unchanged.
     */
    private static String title(String p) {
        if ("LITE".equalsIgnoreCase(p)) return "Lite";
        if ("PRO".equalsIgnoreCase(p))  return "Pro";
        return p;
    }

    // ── внутреннее ──

    private static PublicKey publicKey() throws Exception {
        // Builds an X.509-encoded key from the fixed header bytes, the 0x04 marker, then X and Y
        // decoded from standard base64; the key is rebuilt on every verification.
        byte[] head = hex("3059301306072a8648ce3d020106082a8648ce3d030107034200");
        byte[] x = Base64.decode(LicenseConstants.PX, Base64.DEFAULT);
        byte[] y = Base64.decode(LicenseConstants.PY, Base64.DEFAULT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head); out.write(0x04); out.write(x); out.write(y);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(out.toByteArray()));
    }

    /** r|s по 32 байта → DER-последовательность для SHA256withECDSA. */
    private static byte[] toDer(byte[] rs) {
        // A single length byte is enough because each INTEGER is at most 33 bytes, so the content
        // never exceeds 70. For example, a 33-byte r and a 31-byte s give a length of 33+2+31+2 =
        // 68.
        byte[] r = derInt(rs, 0), s = derInt(rs, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30); out.write(r.length + 2 + s.length + 2);
        out.write(0x02); out.write(r.length); out.write(r, 0, r.length);
        out.write(0x02); out.write(s.length); out.write(s, 0, s.length);
        return out.toByteArray();
    }

    private static byte[] derInt(byte[] a, int off) {
        // Skips at most 31 leading zero bytes so that one byte always remains. If the first kept
        // byte has its top bit set, a 0x00 byte is prepended. For example, r = 00 00 9F… gives i=2
        // and an output of 32-2+1 = 31 bytes, starting with 0x00.
        int i = 0; while (i < 31 && a[off + i] == 0) i++;      // убрать нули слева, не меньше 1 байта
        int start = off + i;
        boolean neg = (a[start] & 0x80) != 0;                  // чтобы число не стало отрицательным
        byte[] out = new byte[32 - i + (neg ? 1 : 0)];
        System.arraycopy(a, start, out, neg ? 1 : 0, 32 - i);
        return out;
    }

    /**
     * Keys use the URL-safe alphabet without '=' padding, unlike PX and PY, which use
     * Base64.DEFAULT.
     */
    private static byte[] b64(String s) { return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }
    private static byte[] hex(String h) {
        // Expects an even length; because length/2 rounds down, an odd final character is ignored.
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static final String B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /** Crockford base32, без паддинга. */
    private static String base32(byte[] a, int n) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (int i = 0; i < n; i++) {
            buffer = (buffer << 8) | (a[i] & 0xFF); bits += 8;
            while (bits >= 5) { sb.append(B32.charAt((buffer >> (bits - 5)) & 31)); bits -= 5; }
        }
        if (bits > 0) sb.append(B32.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }
    private static String groups(String s) {
        StringBuilder sb = new StringBuilder();
        // Inserts '-' before every fourth character except the first, so 16 characters become four
        // blocks joined by three dashes.
        for (int i = 0; i < s.length(); i++) { if (i > 0 && i % 4 == 0) sb.append('-'); sb.append(s.charAt(i)); }
        return sb.toString();
    }
}
