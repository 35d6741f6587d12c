/*
 * The start: MainActivity launched as the launcher would, with nothing shadowed. It prints what
 * the screen shows; an unsigned build is refused by the integrity check with its toast.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import local.quest.tvcast.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The texts of the shown views, one a line, depth first. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void unsignedBuildIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println("Screen: " + screenText(activity.getWindow().getDecorView()));
        System.out.println("Toast: " + toast);
        assertEquals(activity.getString(R.string.integrity_error), toast);
        assertTrue(activity.isFinishing());
    }
}
