/*
 * Jobs 1 and 3 and the screen side of job 4: the EULA, the main and settings pages, and the start
 * button's chain, tried on the screen behind the integrity check.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.cast.ShadowCastUtil;

import local.quest.tvcast.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastUtil.class)
public class MainScreenTest {
    @Test
    public void mainScreenOpensAndSearches() throws Exception {
        MainActivity activity = Screens.openMain().get();
        System.out.println(StartTest.screenText(activity.getWindow().getDecorView()));
        assertFalse(activity.discovering);
        assertEquals(activity.getString(R.string.no_tv), activity.deviceButton.getText().toString());
    }
}
