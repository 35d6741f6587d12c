/*
 * Saves a verified license ticket and proof in the "license" preferences, together with the wall
 * clock, elapsedRealtime and boot count at save time. Later calls re-parse them and use those
 * readings to estimate the current time, so setting the clock back does not extend the lease. Both
 * paths return the JSON built by buildLeaseJson.
 */
package app.cast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;

import local.quest.tvcast.pro.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseStore {
    public final Context context;
    public final String clientId;
    public final String publicKey;
    public final SharedPreferences prefs;

    public LicenseStore(Context c, String cid, String pub) {
        prefs = c.getSharedPreferences("license", 0);
        context = c.getApplicationContext();
        clientId = cid;
        publicKey = pub;
    }
    /**
     * Times are relative to base: a license ending 3,600,000 ms after base gives leaseMs 3600000,
     * and a retry time at or before base gives retryMs 1, never zero or negative.
     */
    public static JSONObject buildLeaseJson(

            LicenseKey license, long base, long retryAt) throws JSONException {

return new JSONObject()

                .put("paid", true)

                .put("leaseMs",

                        license.end - base)

                .put("retryMs",

                        Math.max(1,

                                retryAt - base));

}
    public final JSONObject storeVerified(JSONObject lease, String pass)
            throws java.io.IOException {
        try {
            long now = System.currentTimeMillis();
            String ticket = lease.getString("ticket");
            String proof = lease.getString("proof");
            LicenseKey license = LicenseKey
                    .parseLicense(publicKey, ticket, proof, clientId,
                            pass, now, 0);

            long skew = license.start - now;

            // The license start must lie within 120000 ms (two minutes) of the device clock, in
            // either direction.
            if ((skew < 0 ? -skew : skew) > 120000)
                throw new java.io.IOException("Stale response");

            long length = license.end - license.start;

            // The next check falls halfway through the license, capped at one day: a six-hour
            // license retries after three hours, a ten-day one after one day.
            long retryAt =

                    license.start +

                            Math.min(

                                    24 * 60 * 60 * 1000L,

                                    length / 2);

// commit is synchronous so a failed write is reported; the pendingPayment marker is removed only
// together with the saved lease.
if (!prefs.edit()
        .putLong("pass.clock", now)
        .putLong("pass.elapsed",
                SystemClock.elapsedRealtime())
        .putInt("pass.boot", Settings.Global
                .getInt(context
                                .getContentResolver(),
                        "boot_count",
                        -1))
        .putString("pass.ticket", ticket)
        .putString("pass.proof", proof)
        .putLong("pass.retry", retryAt)
        .putString("key", pass)
        .remove("pendingPayment")
        .commit())

                throw new java.io.IOException("Could not save license");

return buildLeaseJson(license, now, retryAt);
        } catch (Exception e) {
            // Every failure, including the stale and save errors above, is rethrown with the
            // localized verify message and the original exception as cause.
            throw new java.io.IOException(

                    LocaleHelper.appResources.getString(R.string.verify, new Object[0]), e);
        }
    }

    public final JSONObject loadCached(String pass, boolean background) {
        if (pass.isEmpty() || !pass.equals(
                prefs.getString("key", ""))) return null;

        try {

            long wall = System.currentTimeMillis();

            long storedClock = prefs.getLong("pass.clock", 0);

            long elapsedNow = SystemClock.elapsedRealtime();

            // A missing elapsed value defaults to Long.MAX_VALUE, which makes the delta negative
            // so it is discarded.
            long elapsedAtSave = prefs.getLong(
                    "pass.elapsed", Long.MAX_VALUE);

            long elapsedDelta = elapsedNow - elapsedAtSave;

            // Elapsed time since the save only counts when no reboot happened in between
            if (elapsedDelta > 0) {

                int savedBoot = prefs.getInt(
                        "pass.boot", -2);

                int currentBoot = Settings.Global.getInt(

                        context.getContentResolver(),

                        "boot_count", -1);

                // elapsedRealtime restarts at boot, so the delta counts only when the saved and
                // current boot counts match and are known; the default -2 never matches.
                if (currentBoot != savedBoot

                        || currentBoot < 0)

                    elapsedDelta = 0;

            } else elapsedDelta = 0;

long leaseBase =

        storedClock + elapsedDelta;

LicenseKey cached = LicenseKey.parseLicense(
                    publicKey, prefs.getString("pass.ticket", ""),
                    prefs.getString("pass.proof", ""),

clientId, pass, wall,

leaseBase);

// Taking the later of the wall clock and the estimate means moving the device clock backwards
// cannot roll back time already used.
long base =

        Math.max(wall, leaseBase);

long plannedRetry = prefs.getLong("pass.retry", 0);

long maxRetry =

        cached.start +

                Math.min(

                        24 * 60 * 60 * 1000L,

                        (cached.end - cached.start)

                                / 2);

plannedRetry =

        Math.min(plannedRetry, maxRetry);

if (plannedRetry <= base) {

// When the check is due, foreground callers get null. Background callers keep the lease and push
// the retry to half the remaining time, clamped to 15 s to 1 h: 10 minutes left gives 5 minutes, 4
// hours left gives 1 hour.
if (!background) {

    return null;

}

plannedRetry = base + Math.min(

        60 * 60 * 1000L,

        Math.max(

                15 * 1000L,

                (cached.end - base)

                        / 2));

}

// The estimate becomes the new saved clock, with fresh elapsed and boot readings, so later
// estimates start from it; apply writes asynchronously.
prefs.edit()

.putLong("pass.clock", base)

.putLong("pass.elapsed",

        SystemClock.elapsedRealtime())

.putInt("pass.boot",

        Settings.Global.getInt(

                context.getContentResolver(),

                "boot_count", -1))

.putLong("pass.retry",

        plannedRetry)

.apply();

return buildLeaseJson(

        cached, base, plannedRetry);

} catch (Exception ignored) {
            return null;
        }
    }
}
