/*
 * Signs license requests with a device-bound EC key and posts them over HTTPS to the server named
 * in the bundled license.json. The constructor prepares the key pair, device id and server
 * settings. sendRequest signs, sends and translates replies, and requestWithCache and activate put
 * a LicenseStore in front of it when the configuration has a server public key. Whether that key
 * is present picks one of two modes throughout. With it, the operation travels as a query
 * parameter and trial replies are checked. Without it, the path is appended and TLS trusts only
 * the bundled certificate.
 */
package app.cast;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import local.quest.tvcast.pro.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseClient {
    /**
     * Built on first use in the mode without a store and then shared by all instances;
     * openConnection guards it with the class lock.
     */
    public static SSLSocketFactory socketFactory;

    public final Context context;
    public final String serverUrl;
    /**
     * Two 32-character hex digests joined by a dot, one of the prefixed Android ID and one of the
     * public key, so 65 characters in all.
     */
    public final String deviceId;
    /**
     * Null when license.json has no publicKey; cache is null in exactly that case, and that choice
     * drives URL form, certificate pinning and trial proof checks.
     */
    public final String serverPublicKey;
    public final PrivateKey privateKey;
    /**
     * Encoded public key of the keystore pair, sent with every request and hashed into deviceId.
     */
    public final byte[] publicKey;
    public final LicenseStore cache;

    public LicenseClient(ContextWrapper wrapper)
        throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, JSONException {
        context = wrapper.getApplicationContext();
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The pair is generated only when the alias is missing; later runs reuse it, so deviceId
        // stays stable while the alias exists.
        if (!keyStore.containsAlias("quest-cast-license-v1")) {
            var keyGenerator =
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            var sign = KeyProperties.PURPOSE_SIGN;
            // A P-256 key limited to signing with SHA-256, which matches the SHA256withECDSA
            // signer used in sendRequest.
            var parameters = new KeyGenParameterSpec.Builder("quest-cast-license-v1", sign)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();
            keyGenerator.initialize(parameters);
            keyGenerator.generateKeyPair();
        }
        privateKey = (PrivateKey) keyStore.getKey("quest-cast-license-v1", null);
        publicKey = keyStore.getCertificate("quest-cast-license-v1").getPublicKey().getEncoded();
        var id = Settings.Secure.getString(wrapper.getContentResolver(), Settings.Secure.ANDROID_ID);
        // No device id can be formed without an Android ID, so construction fails with a localized
        // message.
        if (id == null || id.isEmpty()) {
            throw new IOException(LocaleHelper.appResources.getString(R.string.device_id, new Object[0]));
        }
        deviceId = hexDigest(("quest-tv-pro-v1/" + id).getBytes(StandardCharsets.UTF_8))
            + "." + hexDigest(publicKey);
        var input = context.getAssets().open("license.json");
        try (var reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // Only the first line is parsed, so the configuration JSON must sit on a single line.
            var root = new JSONObject(reader.readLine());
            serverUrl = root.getString("url");
            serverPublicKey = root.has("publicKey") ? root.getString("publicKey") : null;
            cache = serverPublicKey == null ? null
                : new LicenseStore(context, deviceId, serverPublicKey);
        }
    }

    // Hex of the first 16 bytes of the SHA-256 digest
    public static String hexDigest(byte[] data) throws NoSuchAlgorithmException {
        var bytes = MessageDigest.getInstance("SHA-256").digest(data);
        var result = new StringBuilder(32);
        // Each of the 16 bytes becomes two hex digits, so the result is always 32 characters;
        // Locale.ROOT keeps the formatting locale-independent.
        for (int i = 0; i < 16; i++) result.append(String.format(Locale.ROOT, "%02x", bytes[i]));
        return result.toString();
    }

    // Converts a DER encoded ECDSA signature into the raw 64-byte r||s form
    public static byte[] toRawSignature(byte[] der) throws IOException {
        var raw = new byte[64];
        // Skips the SEQUENCE tag and a one-byte length, which assumes the short length form of a
        // P-256 signature.
        int pos = 2;
        // The loop runs twice, once for r and once for s, with o marking where the current 32-byte
        // half ends.
        for (int o = 0; o < 64; ) {
            if (der[pos++] != 0x02) {
                throw new IOException(LocaleHelper.appResources.getString(R.string.signature, new Object[0]));
            }
            int length = der[pos++] & 0xff;
            // next is computed before a leading zero is stripped, so pos later skips the whole
            // INTEGER, zero byte included.
            int next = pos + length;
            // A 33-byte integer begins with a zero sign byte when its top bit is set; dropping it
            // leaves exactly 32 value bytes.
            if (length == 33 && der[pos] == 0) {
                pos++;
                length--;
            }
            if (length < 1 || length > 32 || next > der.length) {
                throw new IOException(LocaleHelper.appResources.getString(R.string.sig_length, new Object[0]));
            }
            o += 32;
            // Values are right-aligned in their half. For example, an s of 31 bytes lands in
            // raw[33..64) and raw[32] stays zero, which is the padding the raw form needs.
            System.arraycopy(der, pos, raw, o - length, length);
            pos = next;
        }
        return raw;
    }

    /**
     * Signs a JSON payload and returns the server reply or throws an IOException with a localized
     * message; email and purpose add purchase fields only when email is not null.
     */
    public JSONObject sendRequest(
        String endpoint,
        String session,
        String key,
        String email,
        String purpose) throws IOException {
        var connection = (HttpsURLConnection) null;
        try {
            // Every payload carries a fresh random nonce and the current time, so no two signed
            // payloads are identical.
            var body = new JSONObject()
                .put("device", deviceId)
                .put("op", endpoint)
                .put("sid", session)
                .put("nonce", UUID.randomUUID().toString())
                .put("time", System.currentTimeMillis())
                .put("key", key);
            if (email != null) {
                body.put("email", email)
                    .put("currency", purpose)
                    .put("emailLink", true)
                    .put("terms", "2026-12-13.2");
            }
            // The bytes that are signed are the same bytes sent in base64, so the server verifies
            // against this exact serialization.
            var payload = body.toString().getBytes(StandardCharsets.UTF_8);
            var signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey);
            signer.update(payload);
            // The server receives the payload, the encoded public key and the signature in raw
            // r||s form rather than DER.
            var envelope = new JSONObject()
                .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("pub", Base64.encodeToString(publicKey, Base64.NO_WRAP))
                .put("sig", Base64.encodeToString(toRawSignature(signer.sign()), Base64.NO_WRAP));

            connection = openConnection(endpoint);
            connection.setConnectTimeout(4000);
            // Paths beginning with /lava/ get 36 s to answer and all others get 8 s, after a 4 s
            // connect timeout.
            connection.setReadTimeout(endpoint.startsWith("/lava/") ? 36000 : 8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (var output = connection.getOutputStream()) {
                output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            }

            var ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            // Bodies of non-200 replies come from the error stream, which can be null when the
            // server sent no body.
            var stream = ok ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) {
                throw new IOException(LocaleHelper.appResources.getString(R.string.no_service, new Object[0]));
            }
            try (var reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                var line = reader.readLine();
                // Only the first line is read, and it must look like a JSON object; anything else
                // is reported as no_service.
                if (line == null || !line.startsWith("{")) {
                    throw new IOException(LocaleHelper.appResources.getString(R.string.no_service, new Object[0]));
                }
                var response = new JSONObject(line);
                if (ok) {
                    // Trial sessions come with a proof signed by the server
                    if (serverPublicKey != null && ("/open".equals(endpoint)
                        || "/renew".equals(endpoint))) {
                        // Through requestWithCache this branch is reached only with an empty key,
                        // because keyed /open and /renew calls are sent as /activate.
                        long leaseMs = response.getLong("leaseMs");
                        long remainingMs = response.getLong("remainingMs");
                        LicenseKey.verifyTrialSignature(
                            serverPublicKey,
                            payload,
                            leaseMs,
                            remainingMs,
                            response.getString("trialProof"));
                        // The caller gets only paid=false and the two numbers covered by the
                        // proof, and no other field of the reply.
                        return new JSONObject()
                            .put("paid", false)
                            .put("leaseMs", leaseMs)
                            .put("remainingMs", remainingMs);
                    }
                    return response;
                }
                // Known server error texts map to string resources, and any other or missing error
                // falls back to verify.
                int message = switch (response.optString("error")) {
                    case "Ключ не подходит для этого Quest" ->
                        R.string.wrong_key;
                    case "Некорректная подпись, код устройства или время на шлеме" ->
                        R.string.check_time;
                    case "Пробные 5 минут закончились. Активируйте лицензию" ->
                        R.string.trial_end;
                    case "Сеанс завершён" ->
                        R.string.ended;
                    case "На этом Quest уже запущена трансляция" ->
                        R.string.busy;
                    case "closed" ->
                        R.string.closed;
                    case "wait" ->
                        R.string.pay_wait;
                    case "payment_error" ->
                        R.string.pay_error;
                    case "existing_license" ->
                        R.string.pay_support;
                    case "email" ->
                        R.string.pay_invalid;
                    case "review" ->
                        R.string.pay_support;
                    default ->
                        R.string.verify;
                };
                // A 403 on /activate marks the key itself as refused, and requestWithCache and
                // activate handle that apart from other failures.
                if (connection.getResponseCode() == 403 && "/activate".equals(endpoint)) {
                    throw new LicenseRejectedException(message);
                }
                // These two messages get a typed exception that carries the resource id; every
                // other message becomes a plain IOException with its text.
                if (message == R.string.trial_end || message == R.string.wrong_key) {
                    throw new LocalizedIOException(message);
                }
                throw new IOException(LocaleHelper.appResources.getString(message, new Object[0]));
            }
        } catch (IOException exception) {
            // IOExceptions, including the typed ones thrown above, pass through unchanged so
            // callers can catch them by type.
            throw exception;
        } catch (Exception exception) {
            // Any other failure, such as a JSON or signing error, is wrapped with the verify
            // message.
            throw new IOException(LocaleHelper.appResources.getString(R.string.verify, new Object[0]), exception);
        } finally {
            // Runs on every path, returns included, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Keyed /open and /renew calls are sent as /activate. The store is asked before the request
     * and again after an IOException. For example, /open with key K and a store returns
     * loadCached(K, false) if that is not null, otherwise sends /activate and stores the verified
     * reply.
     */
    public JSONObject requestWithCache(String operation, String session, String key)
        throws IOException {
        var trial = cache != null && !key.isEmpty()
            && ("/open".equals(operation) || "/renew".equals(operation));
        var remote = trial ? "/activate" : operation;
        if (trial) {
            var cached = cache.loadCached(key, false);
            if (cached != null) return cached;
        }
        try {
            var result = sendRequest(remote, session, key, null, null);
            // Only /activate replies pass through storeVerified, and only when a store exists; all
            // other replies are returned as received.
            return cache == null || !"/activate".equals(remote)
                ? result : cache.storeVerified(result, key);
        } catch (LicenseRejectedException exception) {
            if (cache != null) {
                var preferences = cache.prefs;
                if (key.equals(preferences.getString("key", ""))) {
                    // The saved key and pass entries are removed only if they belong to the
                    // refused key; commit writes synchronously before the exception propagates.
                    preferences.edit()
                        .remove("key")
                        .remove("pass.ticket")
                        .remove("pass.proof")
                        .remove("pass.retry")
                        .commit();
                }
            }
            throw exception;
        } catch (IOException exception) {
            // Network and server failures on a keyed trial call fall back to the store with true;
            // a refusal never reaches this branch because it is caught above.
            if (trial) {
                var cached = cache.loadCached(key, true);
                if (cached != null) return cached;
            }
            throw exception;
        }
    }

    /**
     * Returns false for an empty or refused key, and true when activation succeeds or when, after
     * an IOException, the store still returns an entry for the key.
     */
    public boolean activate(String key) throws IOException {
        var trial = cache;
        if (key.isEmpty()) return false;
        try {
            requestWithCache("/activate", UUID.randomUUID().toString(), key);
            return true;
        } catch (LicenseRejectedException exception) {
            // With a store, requestWithCache has already cleared the saved key; without one, the
            // plain license preferences are cleaned here.
            if (trial == null) {
                var prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
                if (key.equals(prefs.getString("key", ""))) {
                    prefs.edit().remove("key").apply();
                }
            }
            return false;
        } catch (IOException exception) {
            if (trial != null && trial.loadCached(key, true) != null) return true;
            throw exception;
        }
    }

    /**
     * Sends a GET with the terms header and parses the first line of the reply; any failure,
     * including an empty body, yields an empty JSONObject, so this method never throws.
     */
    public JSONObject fetchOffer() {
        var connection = (HttpsURLConnection) null;
        try {
            connection = openConnection("/offer");
            connection.setRequestProperty("X-VRBeam-Terms", "2026-12-13.2");
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(8000);
            try (var reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(),
                StandardCharsets.UTF_8))) {
                return new JSONObject(reader.readLine());
            }
        } catch (Exception exception) {
            return new JSONObject();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds the connection without connecting. With a store, the path loses its leading slash and
     * becomes the op parameter, so /renew turns into ?op=renew on serverUrl. Without one, the path
     * is appended and the pinned socket factory is attached.
     */
    public HttpsURLConnection openConnection(String path)
        throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        var url = serverUrl;
        if (cache == null) {
            url += path;
        } else {
            url += "?op=" + URLEncoder.encode(path.substring(1), "UTF-8");
        }
        var connection = (HttpsURLConnection) new URL(url).openConnection();
        if (cache == null) {
            // The LAN server is trusted only through the bundled certificate
            var factory = context;
            // The class lock stops concurrent callers from building the factory twice; once set,
            // it is reused for the life of the process.
            synchronized (LicenseClient.class) {
                if (socketFactory == null) {
                    var keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);
                    try (var certificateStream = factory.getAssets().open("license-lan.pem")) {
                        var certificateFactory = CertificateFactory.getInstance("X.509");
                        var certificate = (X509Certificate) certificateFactory.generateCertificate(certificateStream);
                        // A bundled certificate that is expired or not yet valid throws here,
                        // leaving socketFactory null so the next call tries again.
                        certificate.checkValidity();
                        keyStore.setCertificateEntry("licensing", certificate);
                    }
                    var trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagers.init(keyStore);
                    var sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustManagers.getTrustManagers(), null);
                    socketFactory = sslContext.getSocketFactory();
                }
            }
            connection.setSSLSocketFactory(socketFactory);
        }
        // Redirects are not followed, so sendRequest handles a 3xx reply like any other non-200
        // status.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Each call builds a new client; what carries over between instances is the keystore pair and
     * the static socket factory.
     */
    public static synchronized LicenseClient getInstance(ContextWrapper wrapper)
        throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, JSONException {
        return new LicenseClient(wrapper);
    }
}
