/*
 * Jobs 1 and 3 and the screen side of job 4: the EULA, the main and settings pages, and the start
 * button's chain, tried on the screen behind the integrity check.
 */
package local.quest.tvcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.Locale;

import app.cast.ShadowCastUtil;

import local.quest.tvcast.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The real MainActivity runs here with ShadowCastUtil in place. Static state that the screen reads
 * is restored after each test because tests share one JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastUtil.class)
public class MainScreenTest {
    @After
    public void reset() {
        // sessionActive is static, so leaving it true would turn the next test's start button into
        // a stop button.
        CastService.sessionActive = false;
        // The language picker's choice becomes the default locale, which the AirPlay texts read.
        Locale.setDefault(Locale.US);
    }

    /** Opens the main screen, picks the browser method and types the address on settings. */
    public static MainActivity browserMode(String address) throws InterruptedException {
        MainActivity activity = Screens.openMain().get();
        activity.settingsButton.performClick();
        activity.methodRow.performClick();
        Screens.choose(activity.getString(R.string.browser_route));
        // settle lets any discovery that the method change started report before the address is
        // typed.
        Screens.settle(activity);
        activity.ipInput.setText(address);
        // Leaving settings with Back validates and saves the address; callers check which of the
        // two happened.
        activity.onBackPressed();
        return activity;
    }

    @Test
    public void eulaDeclineReadAndAccept() throws Exception {
        // No acceptEula, so the first launch shows the EULA and mainScroll stays null.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        View root = first.get().getWindow().getDecorView();
        assertNull(first.get().mainScroll);
        // Declining finishes the activity, so a second one is built to try the other buttons.
        Screens.click(root, first.get().getString(R.string.decline));
        assertTrue(first.get().isFinishing());

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity eula = second.get();
        Screens.click(eula.getWindow().getDecorView(), eula.getString(R.string.eula_read));
        assertTrue(StartTest.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("TV Cast"));
        Screens.click(eula.getWindow().getDecorView(), eula.getString(R.string.accept));
        // Recreating after accepting builds the screen past the EULA, which is why mainScroll is
        // set afterwards.
        second.recreate();
        Screens.settle(second.get());
        assertNotNull(second.get().mainScroll);
    }

    @Test
    public void settingsPickersAndSwitches() throws Exception {
        MainActivity activity = Screens.openMain().get();
        activity.settingsButton.performClick();
        assertEquals(View.VISIBLE, activity.settingsScroll.getVisibility());

        activity.methodRow.performClick();
        Screens.choose("DLNA");
        Screens.settle(activity);
        // The methods are stored by index, and the row labelled DLNA is stored as 2.
        assertEquals(2, activity.prefs.getInt("method", -1));
        activity.qualityRow.performClick();
        // With that method, the quality picker has no row for resolutionLabel(3), so click finds
        // nothing and returns false.
        assertFalse(Screens.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.resolutionLabel(3)));
        ShadowDialog.getLatestDialog().dismiss();

        activity.methodRow.performClick();
        Screens.choose("AirPlay");
        Screens.settle(activity);
        activity.qualityRow.performClick();
        // With the other method, preset 4 can be picked, and it is stored and shown as the quality
        // value.
        Screens.choose(activity.resolutionLabel(4));
        assertEquals(4, activity.prefs.getInt("preset", -1));
        assertEquals(activity.resolutionLabel(4), activity.qualityValue.getText().toString());

        activity.audioSwitch.performClick();
        assertFalse(activity.prefs.getBoolean("sound", true));
        Screens.click(activity.settingsScroll, "AirPlay TV player (HLS)");
        // The player row writes to the "beam3" preferences file, not to activity.prefs.
        assertTrue(activity.getSharedPreferences("beam3", 0).getBoolean("player", false));

        Screens.click(activity.settingsScroll, activity.getString(R.string.library_info));
        Screens.settle(activity);
        assertTrue(StartTest.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("hls.js"));
        ShadowDialog.getLatestDialog().dismiss();

        activity.refreshButton.performClick();
        // refresh sets discovering at once; settle then lets that discovery report before the test
        // ends.
        assertTrue(activity.discovering);
        Screens.settle(activity);
    }

    @Test
    public void browserAddressIsValidatedOnLeavingSettings() throws Exception {
        MainActivity activity = browserMode("10.77.0.300");
        // An octet of 300 is out of range, so the field shows invalid_ip and settings stays open.
        assertEquals(activity.getString(R.string.invalid_ip), activity.ipInput.getError().toString());
        assertEquals(View.VISIBLE, activity.settingsScroll.getVisibility());

        activity.ipInput.setText("10.77.0.99");
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.mainScroll.getVisibility());
        // A valid address is saved under browserIp and becomes the device button's text.
        assertEquals("10.77.0.99", activity.prefs.getString("browserIp", ""));
        assertEquals("10.77.0.99", activity.deviceButton.getText().toString());

        // The TV picker: no devices, so retry, then the manual address row that opens settings.
        activity.ipInput.setText("");
        // With the field cleared and the screen redrawn, the picker lists no devices, only retry
        // and the manual address row.
        activity.refreshUi();
        activity.deviceButton.performClick();
        Screens.choose(activity.getString(R.string.manual_ip));
        assertEquals(View.VISIBLE, activity.settingsScroll.getVisibility());
    }

    @Test
    public void languageChoiceShowsAfterRecreation() throws Exception {
        ActivityController<MainActivity> controller = Screens.openMain();
        MainActivity activity = controller.get();
        activity.settingsButton.performClick();
        Screens.click(activity.settingsScroll, activity.getString(R.string.language));
        Screens.choose("Русский");
        // The language choice shows only after the activity is recreated, then settled.
        controller.recreate();
        Screens.settle(controller.get());
        assertTrue(StartTest.screenText(controller.get().settingsScroll).contains("Русский"));
    }

    @Test
    public void startAsksForSoundThenConsentThenStartsTheService() throws Exception {
        MainActivity activity = browserMode("10.77.0.99");

        ShadowActivity screen = shadowOf(activity);
        activity.startButton.performClick();
        // Request code 11 asks for RECORD_AUDIO; 10 is the capture consent.
        assertEquals(11, screen.getLastRequestedPermission().requestCode);
        // A denied audio permission does not end the start. It goes on to consent, and the service
        // is later told sound is off.
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult consent = screen.getNextStartedActivityForResult();
        assertEquals(10, consent.requestCode);

        // A refused consent ends the start with the permission text.
        screen.receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        // A canceled consent shows the permission text, and no service is started.
        assertTrue(StartTest.screenText(activity.mainScroll).contains(activity.getString(R.string.permission)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        activity.startButton.performClick();
        consent = screen.getNextStartedActivityForResult();
        screen.receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent"));
        // The service intent carries the address, sound and direct both false, the consent's
        // result code and its data intent.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("10.77.0.99", start.getStringExtra("browserIp"));
        assertFalse(start.getBooleanExtra("sound", true));
        assertFalse(start.getBooleanExtra("direct", true));
        assertEquals(Activity.RESULT_OK, start.getIntExtra("result", 0));
        assertEquals("consent", ((Intent) start.getParcelableExtra("consent")).getAction());
    }

    @Test
    public void stopFromTheButtonAndFromTheNotification() throws Exception {
        MainActivity activity = Screens.openMain().get();
        CastService.sessionActive = true;
        // Setting sessionActive by hand and redrawing turns the start button into the stop button.
        activity.refreshUi();
        assertEquals(activity.getString(R.string.stop_cast), activity.startButton.getText().toString());
        activity.startButton.performClick();
        // Stopping works by starting the service again with the STOP action.
        assertEquals("local.quest.tvcast.STOP",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        CastService service = Robolectric.buildService(CastService.class).create().get();
        // A start command with a name posts the foreground notification, whose first action holds
        // the stop intent.
        service.onStartCommand(new Intent(service, CastService.class).putExtra("name", "TV"), 0, 1);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        // Delivering that intent as a new start command marks the stop as requested.
        service.onStartCommand(stop, 0, 2);
        assertTrue(service.stopRequested);
        // The session ends through finish on the main looper, not in the next test's set-up.
        Screens.await(() -> service.sessionThread == null);
    }
}
