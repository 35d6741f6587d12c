/*
 * Drives in-app updates: a ReleaseLoader thread checks for a release, ApkDownloadTask downloads
 * the chosen one, and installApk writes the file into a PackageInstaller session. The static
 * downloading flag admits only one download at a time across instances, and only finishWithMessage
 * clears it. Shared preferences hold "checked" for the daily automatic check and
 * "session"/"target" for an install in flight, so a later onResume can tell that the target build
 * is now running. Checks and downloads are refused while CastService.sessionActive is set.
 */
package app.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionParams;
import android.os.Build;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import local.quest.tvcast.CastService;
import local.quest.tvcast.Update$Result;
import local.quest.tvcast.pro.R;

public final class UpdateFragment extends Fragment {
  public static final AtomicBoolean downloading = new AtomicBoolean();
  public Button updateButton;
  public UpdateInfo pendingUpdate;
  public AlertDialog progressDialog;
  public String versionName;
  public long targetCode;
  public long checkStartTime;
  public SharedPreferences prefs;
  public boolean checking;


  @Override
  public void onResume() {
    super.onResume();
    if (prefs != null && EulaView.isEulaAccepted(getActivity())) {
      long now = System.currentTimeMillis();
      // A negative value means the wall clock moved backwards since the last check, and that also
      // triggers a new check.
      long checked = now - prefs.getLong("checked", 0);
      // A stored target equal to targetCode means the install recorded by installApk has taken
      // effect. The record is cleared so the success toast shows only once.
      if (prefs.getLong("target", 0) == targetCode) {
        prefs.edit().remove("target").remove("session").apply();
        showToast(getActivity(), getString(R.string.update_updated, versionName));
      }
      // Checks automatically only when nothing is pending or showing, 24 h have passed, and the
      // last check started over a minute ago. For example, a check stored 25 h ago gives
      // 90,000,000 ms, past the 86,400,000 limit.
      if ((checked < 0 || checked >= 86_400_000) /* 24 h */ && (now - checkStartTime) > 60_000 && !CastService.sessionActive && pendingUpdate == null && (progressDialog == null || !progressDialog.isShowing())) {
          checkForUpdate(false);
      }
    }
  }

  @Override
  public void onActivityResult(int request, int result, Intent data) {
    // The pending update is taken and cleared before use so one result starts it at most once. It
    // is then downloaded only if the app may now request package installs.
    if (request == 71 && pendingUpdate != null && isAdded()) {
      UpdateInfo update = pendingUpdate; pendingUpdate = null;
      Activity activity = getActivity();
      if (activity.getPackageManager().canRequestPackageInstalls())
        startDownload(update);
      else
        showToast(activity, getString(R.string.update_failed));
    }
  }

  @Override
  public void onDestroy() {
    // Dismissed here so the dialog window does not outlive the activity.
    if (progressDialog != null) progressDialog.dismiss();
    super.onDestroy();
  }

  public final void checkForUpdate(boolean manual) {
    if (canShowUi() && !checking && !downloading.get()) {
      Activity activity = getActivity();
      if (CastService.sessionActive) {
        showToast(activity, getString(R.string.update_active));
        return;
      }
      // The checking flag and the disabled button block repeated checks while the ReleaseLoader
      // thread runs.
      checking = true;
      checkStartTime = System.currentTimeMillis();
      updateButton.setEnabled(false);
      updateButton.setText(R.string.update_checking);
      new Thread(new ReleaseLoader(this, activity, manual), "Release check").start();
    }
  }

  public final void startDownload(UpdateInfo update) {
    Activity activity = getActivity();
    if (CastService.sessionActive) {
      showToast(activity, getString(R.string.update_active));
      return;
    }
    // compareAndSet makes the test and the claim one step, so two callers cannot both start a
    // download.
    if (!downloading.compareAndSet(false, true)) return;
    // Not cancelable: the dialog stays up until finishWithMessage dismisses it.
    progressDialog = new AlertDialog.Builder(activity).setTitle("VRBeam")
            .setMessage(getString(R.string.update_working, update.version))
            .setCancelable(false).show();
    new Thread(new ApkDownloadTask(this, activity.getApplicationContext(), update, activity), "VRBeam download").start();
  }

  public final void installApk(Context ctx, File file, long target) throws IOException {
    PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
    SessionParams params = new SessionParams(SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(ctx.getPackageName());
    params.setSize(file.length());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) InstallSessionHelper.requireUserAction(params);
    int id = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(id)) {
      // The APK streams must be closed before the session is committed
      try (InputStream in = new FileInputStream(file);
           OutputStream out = session.openWrite("base.apk", 0, file.length())) {
        int n;
        // Copies the APK into the session in 64 KiB chunks. fsync then makes the written bytes
        // durable before commit.
        for (byte[] buf = new byte[65536]; (n = in.read(buf)) != -1; out.write(buf, 0, n)) ;
        session.fsync(out);
      }
      // Checked again after the copy, which can take time, so an install is never committed while
      // casting.
      if (CastService.sessionActive) throw new IOException("Busy");
      // The session id as request code gives each session its own PendingIntent. On API 31 and
      // above it must be mutable so the installer can add its status extras.
      PendingIntent r = PendingIntent.getBroadcast(ctx, id, new Intent(ctx, Update$Result.class).setAction("vrbeam.updates"),
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
      // Uses commit() rather than apply() so session and target are stored before the install can
      // replace the running app.
      prefs.edit().putInt("session", id).putLong("target", target).commit();
      session.commit(r.getIntentSender());
    } catch (Exception e) {
      // Any failure, including Busy, clears the record and abandons the session before the
      // exception reaches the caller.
      prefs.edit().remove("session").remove("target").apply();
      installer.abandonSession(id);
      throw e;
    }
  }

  public final boolean canShowUi() {
    return isAdded() && isResumed() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed();
  }

  /**
   * @param messageId {@code 0}: no toast
   */
  public static void finishWithMessage(UpdateFragment fragment, Activity activity, int messageId) {
    // Cleared first so a new download can start even when no UI remains to show the message.
    downloading.set(false);
    if (!activity.isDestroyed() && fragment.progressDialog != null) fragment.progressDialog.dismiss();
    if (messageId != 0 && fragment.canShowUi()) {
      showToast(activity, fragment.getString(messageId));
    }
  }

  public static void showToast(Context c, String m) {
    Toast.makeText(c, m, Toast.LENGTH_LONG).show();
  }
}
