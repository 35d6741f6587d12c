/*
 * Job 12: the update check against the update server stand-in (reached by name through the run's
 * hosts file and trust store), the offer, the install-permission detour and the download, which an
 * APK not signed by the maker ends in update_invalid; then, behind that check, installApk's
 * session and Update$Result's handling of the installer's status.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.cast.ShadowCastUtil;
import app.cast.UpdateFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;

import local.quest.tvcast.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastUtil.class)
public class UpdateTest {
    Process server;

    @After
    public void stop() throws InterruptedException {
        CastService.sessionActive = false;
        if (server != null) server.destroyForcibly().waitFor();
    }

    /** A file the test makes in place of an APK, with the given content. */
    static File apk(String content) throws IOException {
        File file = File.createTempFile("release", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    void serve(String version, int code) throws Exception {
        stop();
        server = Hosts.start("update", UpdateServer.class, apk("VRBeam " + version).getPath(), version, "" + code);
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UpdateFragment updates(Activity activity) {
        return (UpdateFragment) activity.getFragmentManager().findFragmentByTag("vrbeam.updates");
    }

    /** Clicks the update button and returns the toast the check ends with. */
    static String check(UpdateFragment updates) throws InterruptedException {
        ShadowToast.reset();
        click(updates.updateButton);
        Screens.await(() -> !updates.checking && ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checkOffersDownloadsAndRefusesAnUnsignedApk() throws Exception {
        serve("1.0.1", 2);
        // Robolectric's clock starts near 0; the daily check reads a device's wall clock.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        MainActivity activity = Screens.openMain().get();
        UpdateFragment updates = updates(activity);
        // The daily check in onResume finds the newer release and offers it.
        Screens.await(() -> !updates.checking && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0.1 is available", shadowOf(offer).getTitle().toString());
        assertEquals("Version 1.0.1 is available", updates.updateButton.getText().toString());
        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        // Without the install permission the settings screen comes first (request 71).
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_permission), shadowOf(permission).getMessage().toString());
        click(permission.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(UpdateFragment.downloading.get());
        Screens.await(() -> !UpdateFragment.downloading.get());
        assertEquals(activity.getString(R.string.update_invalid), ShadowToast.getTextOfLatestToast());

        serve("1.0.0", 1);
        assertEquals(activity.getString(R.string.update_latest, "1.0"), check(updates));
        // A manual check finds a newer release and offers it too.
        serve("1.0.2", 3);
        click(updates.updateButton);
        Screens.await(() -> !updates.checking && ShadowAlertDialog.getLatestAlertDialog() != offer
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Version 1.0.2 is available",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        stop();
        assertEquals(activity.getString(R.string.update_offline), check(updates));
        CastService.sessionActive = true;
        assertEquals(activity.getString(R.string.update_active), check(updates));
    }

    /** The installer's status broadcast for a session, as it fills in installApk's PendingIntent. */
    static void report(int session, int status, Intent confirm) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("vrbeam.updates", null,
                RuntimeEnvironment.getApplication(), Update$Result.class).putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installCommitsASessionThatTheResultFollows() throws Exception {
        ActivityController<MainActivity> controller = Screens.openMain();
        UpdateFragment updates = updates(controller.get());
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("vrbeam.updates", 0);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        File apk = apk("VRBeam 1.0.0");
        // Never committed while casting: the session is abandoned and nothing stays recorded.
        CastService.sessionActive = true;
        assertThrows(IOException.class, () -> updates.installApk(app, apk, 1));
        assertTrue(installer.getAllSessions().isEmpty());
        assertFalse(prefs.contains("session"));
        CastService.sessionActive = false;
        // The running build's own code stands for the target, so a resume reads as "updated".
        updates.installApk(app, apk, 1);
        int session = prefs.getInt("session", -1);
        // The commit fires the session's status receiver (Robolectric's installer adds no status).
        assertEquals(new ComponentName(app, Update$Result.class), shadowOf(app).getBroadcastIntents().get(0).getComponent());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        report(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(session, prefs.getInt("session", -1));
        report(session, PackageInstaller.STATUS_SUCCESS, null);
        assertFalse(prefs.contains("session"));
        controller.pause().resume();
        assertEquals(app.getString(R.string.update_updated, "1.0"), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("target"));
        // An aborted install reads as canceled and clears the record.
        updates.installApk(app, apk, 2);
        report(prefs.getInt("session", -1), PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(app.getString(R.string.update_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("target"));
    }
}
