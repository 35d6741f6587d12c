/*
 * Describes one release from the update service and turns it into a verified APK file. The
 * constructor rejects any release whose fields break fixed bounds. downloadAndVerify streams the
 * APK through a SHA-256 digest, then checks length, hash, package identity, version and signer
 * against the installed app before calling CastUtil.verifySignature. Every failed rule throws
 * SecurityException via check, so callers see it as unchecked.
 */
package app.cast;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInfo {
  public final String version, hash;
  public final int versionCode, size;

  public UpdateInfo(JSONObject json) throws JSONException {
    version = json.getString("version");
    hash = json.getString("hash");
    versionCode = json.getInt("code");
    size = json.getInt("bytes");
    // Size must be from 1 to 33,554,432 bytes, and the hash 64 lowercase hex digits. The version
    // must be three dot-separated numbers such as 1.12.3, and url exactly "/VRBeam-1.12.3.apk" for
    // that version. Missing fields make getString or getInt throw JSONException.
    check(versionCode > 0 && size > 0 && size <= 32/*M*/*1024*1024 && hash.matches("[a-f0-9]{64}")
            && version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
            && json.getString("url").equals("/VRBeam-" + version + ".apk"));
  }

  public static void check(boolean n) { if (!n) throw new SecurityException("Invalid update");}

  public final void downloadAndVerify(Context c, File x) throws PackageManager.NameNotFoundException, IOException,
          InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
    long bytes = size;
    String v = version;
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    // The stream is closed before the length check so every byte is on disk and in the digest.
    try (OutputStream o = new DigestOutputStream(new FileOutputStream(x), sha)) {
      fetchTo("VRBeam-" + v + ".apk", o, (int) bytes);
    }
    String expected = hash;
    check(x.length() == bytes);
    byte[] shaBytes = new byte[32];
    // Turns the 64-digit hex hash into 32 bytes, two digits per byte; "a3" becomes 0xa3, stored as
    // -93.
    for (int i = 0; i < shaBytes.length; i++)
      shaBytes[i] = (byte) Integer.parseInt(expected.substring(2*i, 2*i + 2), 16);
    check(MessageDigest.isEqual(shaBytes, sha.digest()));
    PackageManager p = c.getPackageManager();
    PackageInfo update = p.getPackageArchiveInfo(x.getPath(), PackageManager.GET_SIGNING_CERTIFICATES),
       installed = p.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    // The archive must be this app's package, carry exactly the advertised code and name, and be
    // newer than the installed build.
    check(update != null && c.getPackageName().equals(update.packageName) && update.getLongVersionCode() == versionCode
            && versionCode > installed.getLongVersionCode() && v.equals(update.versionName)
            && update.signingInfo != null && installed.signingInfo != null);
    Signature[] s = installed.signingInfo.getApkContentsSigners();
    // Requires exactly one signer, identical to the installed one; several signers are refused.
    check(s != null && s.length == 1 && Arrays.equals(s, update.signingInfo.getApkContentsSigners()));
    CastUtil.verifySignature(x, update);
  }

  public static void fetchTo(String path, OutputStream o, int limit) throws IOException {
    // Redirects are refused, so only a direct 200 from this host is read.
    HttpsURLConnection c = (HttpsURLConnection) new URL("https://vrbeam.dev/" + path).openConnection();
    try {
      c.setInstanceFollowRedirects(false);
      c.setUseCaches(false);
      // Identity encoding keeps the body bytes equal to the bytes counted against the limit.
      c.setRequestProperty("Accept-Encoding", "identity");
      c.setRequestProperty("Cache-Control", "no-cache");
      c.setRequestProperty("User-Agent", "VRBeam");
      c.setConnectTimeout(8_000);
      c.setReadTimeout(15_000);
      if (c.getResponseCode() != 200) {
        throw new IOException("Update service unavailable");
      } else {
        // An unknown length is reported as -1 and passes here; the loop below still enforces the
        // limit on the bytes actually read.
        check(c.getContentLengthLong() <= limit);
        try (InputStream i = c.getInputStream()) {
          byte[] buf = new byte[32768];
          for (int n; (n = i.read(buf)) != -1; ) {
            // Lets the download thread be stopped by interrupt between chunks.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // With limit 1000, reads of 600 and then 500 leave -100, and check throws before the
            // extra bytes are written.
            limit -= n;
            check(limit >= 0);
            o.write(buf, 0, n);
          }
        }
      }
    } finally {
      c.disconnect();
    }
  }
}
