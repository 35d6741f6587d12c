/*
 * Ties this device to a license service by signing its requests with a hardware-backed key. A
 * P-256 signing key is created once under a fixed keystore alias and reused, and the device code
 * combines hashes of the Android id and that key's public encoding. offer fetches an unsigned JSON
 * object and returns an empty one on any failure. request builds a JSON payload, signs it, wraps
 * it with the public key and posts it to the path named by op. Failures surface as IOException,
 * with RejectedKey kept apart for a refused activation.
 */
package local.quest.tvcast;

import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class DeviceLicense {
    /**
     * Thrown only by request when /activate answers 403, carrying the service's error text, so
     * callers can tell a refused key from other failures.
     */
    static final class RejectedKey extends IOException {
        RejectedKey(String m) { super(m); }
    }
    private static final String ALIAS = "quest-cast-license-v1";
    private static final String BASE =
        "https://license-server.example";
    // Device code: hashed Android id and hashed public key, joined by a dot.
    final String code;
    private final PrivateKey privateKey;
    private final byte[] pub;

    /**
     * Synchronized on the class, so only one check-then-generate of the key runs at a time in this
     * process.
     */
    static synchronized DeviceLicense load(Context c) throws Exception {
        return new DeviceLicense(c);
    }

    private DeviceLicense(Context c) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The key pair is generated only on the first load; later loads reuse it, so the second
        // half of code stays the same while the key remains in the keystore.
        if (!ks.containsAlias(ALIAS)) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            g.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
            g.generateKeyPair();
        }
        privateKey = (PrivateKey) ks.getKey(ALIAS, null);
        pub = ks.getCertificate(ALIAS).getPublicKey().getEncoded();
        String id = Settings.Secure.getString(c.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        // Without an id the code cannot be formed, so construction fails and no instance exists.
        if (id == null || id.isEmpty()) throw new IOException("Недоступен идентификатор Quest");
        // Each half is 32 hex characters, so code is always 65 characters long.
        code = fp(("quest-tv-pro-v1/" + id).getBytes(StandardCharsets.UTF_8)) + "." + fp(pub);
    }
    // Hex of the first 16 bytes of the SHA-256 digest.
    private static String fp(byte[] b) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
        StringBuilder s = new StringBuilder(32);
        // 16 digest bytes give 32 hex characters; Locale.ROOT keeps the digits ASCII.
        for (int i = 0; i < 16; i++) s.append(String.format(Locale.ROOT, "%02x", d[i]));
        return s.toString();
    }
    private static String base64(byte[] b) {
        // NO_WRAP keeps each value on one line inside the JSON.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    // Converts a DER-encoded ECDSA signature into the raw 64-byte r||s form.
    private static byte[] rawSignature(byte[] der) throws IOException {
        byte[] out = new byte[64];
        // Starting at 2 skips the SEQUENCE tag and a one-byte length, which covers P-256
        // signatures.
        int p = 2;
        for (int o = 0; o < 64; o += 32) {
            if (der[p++] != 2) throw new IOException("Некорректная подпись");
            int n = der[p++] & 255;
            // p now points just past the integer, so p - n is its first byte.
            p += n;
            // Skip the leading zero byte of a positive 33-byte integer.
            if (n == 33 && der[p - n] == 0) {
                n--;
            }
            if (n < 1 || n > 32 || p > der.length) throw new IOException("Некорректная длина подписи");
            // Right-aligns each integer in its 32-byte slot: r at 0–31, s at 32–63. For example, n
            // = 31 at o = 0 fills out[1..31] and leaves out[0] zero.
            System.arraycopy(der, p - n, out, o + 32 - n, n);
        }
        return out;
    }

    static JSONObject offer() {
        HttpsURLConnection con = null;
        try {
            con = (HttpsURLConnection) new URL(BASE + "/offer").openConnection();
            con.setConnectTimeout(2500);
            con.setReadTimeout(2500);
            // With redirects off, a reply from anywhere but BASE is not followed.
            con.setInstanceFollowRedirects(false);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    con.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line is read; any exception, including a null line, yields an
                // empty object.
                return new JSONObject(r.readLine());
            }
        } catch (Exception ignored) {
            return new JSONObject();
        } finally {
            if (con != null) con.disconnect();
        }
    }

    JSONObject request(String op, String sid, String key) throws IOException {
        HttpsURLConnection con = null;
        try {
            // The random nonce and current time make every signed body different.
            byte[] body = new JSONObject().put("device", code).put("op", op)
                .put("sid", sid).put("nonce", UUID.randomUUID().toString())
                .put("time", System.currentTimeMillis()).put("key", key)
                .toString().getBytes(StandardCharsets.UTF_8);
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(privateKey);
            s.update(body);
            // The signed bytes are sent base64-encoded, so they reach the service exactly as
            // signed.
            JSONObject env = new JSONObject()
                .put("payload", base64(body))
                .put("pub", base64(pub))
                .put("sig", base64(rawSignature(s.sign())));
            // op is appended to BASE as a path, so it must start with a slash, as in "/activate".
            con = (HttpsURLConnection) new URL(BASE + op).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(4000);
            con.setReadTimeout(4500);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = con.getOutputStream()) {
                os.write(env.toString().getBytes(StandardCharsets.UTF_8));
            }
            boolean ok = con.getResponseCode() == 200;
            // For non-200 replies the error stream is read so the service's JSON error message can
            // be used.
            InputStream source = ok ? con.getInputStream() : con.getErrorStream();
            if (source == null) {
                throw new IOException("Сервис лицензий недоступен");
            }
            JSONObject raw;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    source, StandardCharsets.UTF_8))) {
                String line = r.readLine();
                // A reply whose first line is not a JSON object is reported as the service being
                // unavailable.
                if (line == null || !line.startsWith("{")) {
                    throw new IOException("Сервис лицензий недоступен");
                }
                raw = new JSONObject(line);
                // Only a 403 on activation becomes RejectedKey; other failures use the service's
                // error text or a generic message.
                if (!ok && con.getResponseCode() == 403 && "/activate".equals(op)) {
                    throw new RejectedKey(raw.optString("error"));
                }
                if (!ok) throw new IOException(raw.optString("error", "Ошибка проверки лицензии"));
            }
            return raw;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Не удалось проверить лицензию", e);
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
