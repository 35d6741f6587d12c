/*
 * Checks signed license data against an EC public key given as base64 X.509 bytes. verifySignature
 * does the raw SHA256withECDSA check. The trial and license methods build or parse the signed
 * text, verify it first, then apply their own rules, and they report a rejection as
 * SignatureException. parseLicense returns the validity window.
 */
package app.cast;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

public final class LicenseKey {
  /**
   * In the same millisecond clock as the now passed to parseLicense.
   */
  public final long start;
  public final long end;

  public LicenseKey(long start, long end) {
    this.start = start;
    this.end = end;
  }

  public static void verifySignature(String publicKey, String payload, String signature) throws
      InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
    // Oversized input is rejected before any key parsing or base64 decoding.
    if (payload.length() > 300 || signature.length() > 128) {
      throw new SignatureException();
    }
    PublicKey key = KeyFactory.getInstance("EC")
      .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(key);
    verifier.update(payload.getBytes(StandardCharsets.UTF_8));
    // Malformed base64 in the key or signature raises IllegalArgumentException from the decoder
    // instead of SignatureException.
    if (!verifier.verify(Base64.getDecoder().decode(signature))) {
      throw new SignatureException();
    }
  }

  public static void verifyTrialSignature(String publicKey, byte[] receipt,
      long grantedMillis, long requestedMillis, String signature) throws InvalidKeyException,
      NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
    // requestedMillis must be 1..300000 and grantedMillis must equal min(30000, requested); e.g.
    // 120000 requires 30000, 10000 requires 10000.
    if (requestedMillis <= 0 || requestedMillis > 300_000
        || grantedMillis != Math.min(30_000, requestedMillis)) {
      throw new SignatureException();
    }
    String encoded = Base64.getEncoder().encodeToString(MessageDigest
      .getInstance("SHA-256").digest(receipt));
    // Any change to the receipt bytes, granted or requested value alters the signed text and fails
    // verification.
    verifySignature(publicKey, "TRIAL1|" + encoded + '|' + grantedMillis + '|' + requestedMillis,
      signature);
  }

  // Payload format: QTV1|<device id>|<hex SHA-256 of the upper-cased email>|<start>|<end>
  public static LicenseKey parseLicense(String publicKey, String licensePayload,
      String signature, String androidId, String email, long now, long lastTime)
      throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
      InvalidKeySpecException {
    // now may be at most 120000 ms behind lastTime; a clock set back further fails even with a
    // valid signature.
    if (email.isEmpty() || now < lastTime - 120_000) throw new SignatureException();
    verifySignature(publicKey, licensePayload, signature);
    // Limit -1 keeps trailing empty fields, so a payload ending in '|' has six fields and fails
    // the count check.
    String[] payload = licensePayload.split("\\|", -1);
    // Trim and ROOT-locale upper-casing make the hash independent of surrounding spaces, letter
    // case and device locale.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.trim()
      .toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    StringBuilder builder = new StringBuilder(64);
    for (byte b : digest) {
      // b & 0xff maps the signed byte to 0..255, so each byte gives two lowercase hex digits, 64
      // in all.
      builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    }
    String emailHash = builder.toString();
    if (payload.length != 5 || !"QTV1".equals(payload[0]) || !androidId.equals(payload[1])
        || !emailHash.equals(payload[2])) throw new SignatureException();
    // A non-numeric field throws NumberFormatException, not SignatureException.
    long start = Long.parseLong(payload[3]);
    long end = Long.parseLong(payload[4]);
    long duration = end - start;
    // Example: start 1000, end 86401000 has an allowed duration; start may be up to 120000 ms
    // ahead of now, and the key fails once now or lastTime reaches end.
    if (start <= 0 || start > now + 120_000 || (duration != 86_400_000 && duration != 2_592_000_000L)
        || Math.max(now, lastTime) >= end) throw new SignatureException();
    return new LicenseKey(start, end);
  }
}
