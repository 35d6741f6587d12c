/*
 * Timed work for a LicenseLease, chosen by mode: 0 runs on the main handler at expiry, 1 sends the
 * /end request, and any other mode renews the lease. Renewal results go back through applyLease.
 * Failure paths lock the lease so they respect stop().
 */
package app.cast;

import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import local.quest.tvcast.pro.R;

public final class LeaseTask implements Runnable {
  public final int mode;
  public final LicenseLease lease;

  public LeaseTask(LicenseLease licenseLease, int i) {
    this.mode = i;
    this.lease = licenseLease;
  }

  @Override
public final void run(){
   switch(this.mode){
       case 0: {
           LicenseLease lease = this.lease;
           // expiresAt is 0 after stop() or a refused renewal, so a late run reports nothing.
           // Otherwise only a lease whose time has actually passed is reported.
           if (lease.expiresAt != 0L && SystemClock.elapsedRealtime() >= lease.expiresAt) {
               // LocalizedIOException is a subclass of IOException, as this assignment requires.
               IOException exception = lease.trial ? new LocalizedIOException(R.string.trial_end) : new IOException(lease.service.getString(R.string.license_lost));
               lease.listener.accept(exception);
           }
           break;
       }
       case 1: {
           LicenseLease lease = this.lease;
           try {
               // Errors are dropped here.
               lease.client.requestWithCache("/end", lease.sessionId, lease.key);
           } catch (IOException e) {
           }
           break;
       }
       default: {
           LicenseLease lease = this.lease;
           // Time is taken before the request so the new lease counts from when it was asked for,
           // never later.
           long elapsedRealtime = SystemClock.elapsedRealtime();
           try {
               lease.applyLease(lease.client.requestWithCache("/renew", lease.sessionId, lease.key), elapsedRealtime);
           } catch (LocalizedIOException e) {
               synchronized (lease) {
                   if (!lease.ended) {
                       lease.expiresAt = 0L;
                       lease.handler.removeCallbacks(lease.expireTask);
                       lease.listener.accept(e);
                   }
               }
           } catch (IOException e) {
               synchronized (lease) {
                   // Other I/O errors are retried after 1 s only while more than 2 s of lease
                   // remain. With 5,000 ms left it retries; with 1,500 ms it leaves the expiry
                   // task to report.
                   if (!lease.ended && SystemClock.elapsedRealtime() + 2000L < lease.expiresAt) {
                       lease.scheduler.schedule(new LeaseTask(lease, 2), 1L, TimeUnit.SECONDS);
                   }
                   return;
               }
           }
       }
   }
}
}
