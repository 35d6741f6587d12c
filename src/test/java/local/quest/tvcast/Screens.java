/*
 * Test helpers: open the main screen past the EULA and wait for its discovery to end.
 */
package local.quest.tvcast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Screens {
    public static void acceptEula() {
        RuntimeEnvironment.getApplication().getSharedPreferences("eula", 0).edit()
                .putString("edition", "2026-12-13.2").commit();
    }

    public static ActivityController<MainActivity> openMain() throws InterruptedException {
        acceptEula();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Runs the main looper until the running discovery has reported. */
    public static void settle(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 300 && activity.discovering; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
