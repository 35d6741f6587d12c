/*
 * Holds a time-limited license lease for a CastService. ensureLicensed opens the lease on first
 * call with an /open request and afterwards only checks expiry. applyLease turns each server reply
 * into an expiry time, a main-thread expireTask and, when allowed, a renewal LeaseTask on the
 * scheduler. stop ends everything once. The synchronized methods share this object's lock with
 * LeaseTask, so renewals and stop never interleave.
 */
package app.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import local.quest.tvcast.CastService;
import local.quest.tvcast.pro.R;

import org.json.JSONObject;

public final class LicenseLease {
  public final String sessionId = UUID.randomUUID().toString();
  public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final LeaseTask expireTask = new LeaseTask(this, 0);
  public final CastService service;
  public final CastErrorHandler listener;
  public String key = "";
  public LicenseClient client;
  /** @see SystemClock#elapsedRealtime */
  public volatile long expiresAt;
  public volatile boolean trial;
  /**
   * Read and written only under this object's lock.
   */
  public boolean ended, started, usesRetry;

  public LicenseLease(CastService service, CastErrorHandler l) {
    this.service = service;
    listener = l;
  }

  public synchronized void stop() {
    // A second call returns at once. Clearing expiresAt turns any queued expiry check into a
    // no-op.
    if (ended) return; ended = true; expiresAt = 0;
    handler.removeCallbacks(expireTask);
    scheduler.shutdownNow();
    // /end goes on a fresh thread because the scheduler was just shut down. It is sent only for a
    // lease that was opened and does not use retryMs.
    if (started && !usesRetry) new Thread(new LeaseTask(this, 1), "End license lease").start();
  }

  public synchronized void ensureLicensed() throws IOException {
    if (!EulaView.isEulaAccepted(service)) throw new IOException("VRBeam \u00b7 EULA");
    else if (ended) throw new IOException(service.getString(R.string.ended));
    else if (started) {
      if (SystemClock.elapsedRealtime() >= expiresAt) {
        throw trial ? new LocalizedIOException(R.string.trial_end) : new IOException(service.getString(R.string.expired));
      }
      return;
    }
    CastUtil.verifyIntegrity(service);
    try {
      client = LicenseClient.getInstance(service);
    } catch (Exception e) {
      throw new IOException(service.getString(R.string.device_key), e);
    }
    key = service.getSharedPreferences("license", 0).getString("key", "");
    // The start time is taken before /open, so the lease is never counted as longer than granted.
    long start = SystemClock.elapsedRealtime();
    JSONObject obj = client.requestWithCache("/open", sessionId, key);
    // If /open throws, started stays false and the next call tries to open again; once set, later
    // calls take the expiry branch.
    started = true;
    applyLease(obj, start);
  }

  public synchronized void applyLease(JSONObject entitlement, long lastActivity) {
    if (ended) return;
    // A lease is a trial when it is unpaid and the remaining time fits in this one lease, which
    // makes it the last.
    trial = !entitlement.optBoolean("paid") && entitlement.optLong("remainingMs") <= entitlement.optLong("leaseMs");
    expiresAt = lastActivity + entitlement.optLong("leaseMs");
    long realtime = SystemClock.elapsedRealtime();
    long delay = Math.max(0, expiresAt - realtime);
    handler.removeCallbacks(expireTask);
    handler.postDelayed(expireTask, delay);
    usesRetry = entitlement.optBoolean("paid") && entitlement.has("retryMs");
    // Renewal is scheduled only for paid leases or when more time remains than one lease. Example:
    // leaseMs 60,000 from a request at 1,000 ms answered at 1,300 gives expiresAt 61,000 and delay
    // 59,700. Without retryMs, renewal comes at 29,850 ms. A retryMs above the delay makes wait
    // equal delay, so no renewal is scheduled.
    if (entitlement.optBoolean("paid") || entitlement.optLong("remainingMs") > entitlement.optLong("leaseMs")) {
      long wait = usesRetry ? Math.min(entitlement.optLong("retryMs"), delay)
              : delay / 2;
      if (wait < delay) {
        // Never scheduled with zero delay; the minimum is 1 ms.
        scheduler.schedule(new LeaseTask(this, 2), Math.max(1, wait), TimeUnit.MILLISECONDS);
      }
    }
  }
}
