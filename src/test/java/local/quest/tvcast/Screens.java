/*
 * Test helpers: open the main screen past the EULA and wait for its discovery to end, tap the
 * screen, and start a cast as the user and the system would.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cast.EulaView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public final class Screens {
    public static void acceptEula() {
        RuntimeEnvironment.getApplication().getSharedPreferences("eula", 0).edit()
                .putString("edition", EulaView.EDITION).commit();
    }

    public static ActivityController<MainActivity> openMain() throws InterruptedException {
        acceptEula();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /** The main screen with the given method chosen in an earlier run. */
    public static MainActivity openMain(int method) throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putInt("method", method).commit();
        return openMain().get();
    }

    /** Taps start, grants sound and capture as the user would, and runs the service it starts. */
    public static CastService startCast(MainActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.startButton.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(CastService.class, start).create().startCommand(0, 1).get();
    }

    /**
     * The device's key store and id, and the licence server stand-in on this host, which refuses
     * every lease.
     */
    public static Process licenceServer() throws IOException {
        DeviceKeyStore.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "8c3f2a61d0b4e975");
        return Hosts.start("app", LicenceServer.class);
    }

    /** Clicks the first shown view with the given text, or the row holding it, depth first. */
    public static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Clicks a row of the dialog on top. */
    public static void choose(String text) {
        if (!click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)) {
            throw new AssertionError("no " + text);
        }
    }

    /** Runs the main looper until the running discovery has reported. */
    public static void settle(MainActivity activity) throws InterruptedException {
        until(() -> !activity.discovering);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock along with real time, until done holds, for at most 40 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("status=" + CastService.statusText + " code=" + CastService.statusCode
                + " active=" + CastService.sessionActive, done.getAsBoolean());
    }

    /** Runs what is due on the main looper, its clock held, until done holds, for at most 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
