/*
 * Job 6: browser mode (route 1). The address typed in the settings gets the player page, hls.js,
 * the playlist and the segments from a browser on that host; a public address is refused.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertTrue;

import app.cast.HlsServer;
import app.cast.ShadowCastUtil;

import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.quest.tvcast.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCastUtil.class, ScreenCapture.Manager.class, ScreenCapture.Projection.class,
        ScreenCapture.Audio.class, ScreenCapture.Encoder.class})
public class BrowserTest {
    /** Opens the main screen in browser mode with the address typed in the settings. */
    static MainActivity typed(String address) throws Exception {
        MainActivity activity = Screens.openMain(1);
        activity.settingsButton.performClick();
        activity.ipInput.setText(address);
        activity.onBackPressed();
        return activity;
    }

    @After
    public void stopBrowsers() throws InterruptedException {
        DlnaTest.stopAll();
    }

    @Test
    public void typedAddressGetsThePlayer() throws Exception {
        MainActivity activity = typed("10.77.0.11");
        CastService service = DlnaTest.startCast(activity);
        HlsServer server = DlnaTest.behindLease(service);
        // The status tells the user which page to open in the TV's browser.
        Matcher page = Pattern.compile("http://\\S+/").matcher("");
        for (int i = 0; i < 600 && !page.reset(CastService.statusText).find(); i++) Thread.sleep(50);
        BlockingQueue<String> browser = DlnaTest.tv("dlna1", "browse", page.group());
        DlnaTest.await(browser, "GET " + page.group() + " 200");
        DlnaTest.await(browser, "GET " + page.group() + "hls.js 200");
        DlnaTest.await(browser, "GET " + page.group() + "live.m3u8 200");
        DlnaTest.await(browser, "GET " + page.group() + "segment/");
        DlnaTest.awaitStatus(activity.getString(R.string.casting_to, "10.77.0.11"));
        assertTrue(DlnaTest.stopCast(activity, service).contains(activity.getString(R.string.stopped)));
    }

    @Test
    public void publicAddressIsRefused() throws Exception {
        MainActivity activity = typed("203.0.113.7");
        DlnaTest.startCast(activity);
        assertTrue(DlnaTest.awaitEnd(activity).contains(activity.getString(R.string.failed) + "\n"
                + activity.getString(R.string.local_ip)));
    }
}
