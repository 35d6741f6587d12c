/*
 * Test helpers: open the main screen past the EULA and wait for its discovery to end.
 */
package local.quest.tvcast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        for (int i = 0; i < 300 && activity.discovering; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
