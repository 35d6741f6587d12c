/*
 * Builds and drives the single screen of a screen-casting app, with a main page and a settings
 * page stacked as two scroll views in one frame where only one is visible at a time. onCreate
 * builds every view in code, then either starts a background TV discovery or just refreshes.
 * refreshUi is the single place that turns shared state into view state: discovery fields here
 * plus static CastService fields such as sessionActive, statusText, statusCode and activeBeam.
 * Starting a cast runs in order through an audio-permission request (code 11), a screen-capture
 * consent request (code 10), and then a foreground service start, with pendingIntent holding the
 * start request between those steps.
 */
package local.quest.tvcast;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import local.quest.tvcast.pro.R;

import app.cast.BeamPinClickListener;
import app.cast.BeamVideoSender;
import app.cast.CaptureSession;
import app.cast.CastUtil;
import app.cast.ClickHandler;
import app.cast.ClickListener;
import app.cast.ControlClickListener;
import app.cast.DialogChoiceListener;
import app.cast.DismissClickListener;
import app.cast.DlnaTaskRunner;
import app.cast.EditorDoneListener;
import app.cast.EulaView;
import app.cast.LicenseClickHandler;
import app.cast.LicenseController;
import app.cast.LocaleHelper;
import app.cast.LogoView;
import app.cast.PollRunnable;
import app.cast.SettingToggleListener;
import app.cast.StartButtonLayoutListener;
import app.cast.TvDiscoveryTask;
import app.cast.TvSelectListener;
import app.cast.UpdateFragment;
import app.cast.ViewFactory;

public final class MainActivity extends Activity {
    /**
     * Vertical resolution per quality preset. Presets 0–2 run at 30 fps and 3–4 at 60 fps, so 720
     * and 1080 each appear twice; effectivePreset folds 3 and 4 back onto 1 and 2 for routes other
     * than AirPlay.
     */
    public static final int[] RESOLUTIONS = {480, 720, 1080, 720, 1080};

    /**
     * Assigned in onCreate only once the EULA is accepted, as are all the view fields below;
     * mainScroll stays null otherwise, and the lifecycle callbacks test it to tell a fully built
     * screen from the EULA-only or aborted one.
     */
    public SharedPreferences prefs;
    public ViewFactory ui;
    public ScrollView mainScroll;
    public ScrollView settingsScroll;
    public TextView statusLabel;
    public TextView deviceButton;
    public TextView qualityLabel;
    public TextView statusMessage;
    public LinearLayout pinRow;
    public EditText pinInput;
    public Button startButton;

    public TextView methodValue;
    public TextView tvValue;
    public TextView qualityValue;
    public LinearLayout tvRow;
    public LinearLayout methodRow;
    public LinearLayout qualityRow;
    public LinearLayout ipRow;
    public EditText ipInput;
    public Button refreshButton;
    public Switch audioSwitch;
    public ImageButton settingsButton;
    public Dialog picker;
    /**
     * Display names indexed by routeMode 0–4, so routeMode must stay within that range for
     * refreshUi's methodValue lookup.
     */
    public String[] routeNames;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onStart and removed in onStop, so it only runs while the activity is visible.
     */
    public final PollRunnable refreshTask = new PollRunnable(0, this);
    public Thread discoveryThread;
    /**
     * Incremented by each startDiscovery and handed to the discovery task along with the route
     * mode, so each run carries its own number.
     */
    public int discoveryId;

    public boolean wasCasting;
    /**
     * Cast start request waiting on the permission and capture-consent results; it is non-null
     * exactly while that chain is in progress. It is kept across recreation under "pending", and
     * discovery and the pickers are blocked while it is set.
     */
    public Intent pendingIntent;
    /**
     * Found TVs as Intents whose extras carry name, model and the protocol markers "host"
     * (AirPlay) or "castHost" (Google Cast); an Intent with neither counts as DLNA. selectedDevice
     * must index into this list whenever it is not empty.
     */
    public List<Intent> devices = Collections.emptyList();
    public String statusDetail = "";
    /**
     * Last quality-line text plus sound flag written to qualityLabel, kept so the label, its icon
     * and its description are rebuilt only when one of them changes.
     */
    public String lastSummary = "";
    public int routeMode;
    public int selectedDevice;
    public int qualityPreset;
    public boolean discovering;

    /**
     * Refuses to open while searching, while a cast start is pending or while casting. Each entry
     * reads "name · protocol", and in browser mode (routeMode 1) every device is labelled with the
     * browser string instead. The retry entry follows the devices at index manual, and the
     * manual-IP entry at manual + 1 exists only in browser mode. For example, two devices in
     * browser mode give indices 0–1 for devices, 2 for retry and 3 for manual IP.
     */
    public static void showRoutePicker(MainActivity activity) {
        if (activity.discovering || activity.pendingIntent != null || CastService.sessionActive) {
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        for (Intent device : activity.devices) {
            labels.add(device.getStringExtra("name") + "  ·  " +
                    (activity.routeMode == 1 ? activity.getString(R.string.browser)
                            : device.hasExtra("host") ? "AirPlay"
                            : device.hasExtra("castHost") ? "Google Cast"
                            : "DLNA"));
        }
        int manual = labels.size();
        labels.add(activity.getString(R.string.retry));
        if (activity.routeMode == 1) {
            labels.add(activity.getString(R.string.manual_ip));
        }
        // No row is pre-checked when a typed address overrides the list or when there are no
        // devices. Otherwise the current selectedDevice gets the check mark.
        int checked = activity.hasManualAddress() || manual == 0 ? -1 : activity.selectedDevice;
        activity.showPicker(activity.getString(R.string.tv), labels, checked, new TvSelectListener(activity, manual));
    }

    /**
     * Compares content before writing, so refreshUi can run on every poll without resetting
     * identical text.
     */
    public static void setTextIfChanged(TextView view, String text) {
        if (!text.contentEquals(view.getText())) {
            view.setText(text);
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        // Wraps the base context with the locale that LocaleHelper provides, so resources load in
        // the chosen language before any view is created.
        super.attachBaseContext(LocaleHelper.wrapWithLocale(base));
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // An IOException here shows its message and finishes before any UI exists, which leaves
        // mainScroll null.
        try {
            CastUtil.verifyIntegrity(this);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Until the EULA is accepted, only the EULA view is shown. It sits in a centred column no
        // wider than 580 dp, and onCreate returns early with ui, prefs and mainScroll unset.
        if (!EulaView.isEulaAccepted(this)) {
            EulaView eula = new EulaView(this);
            MainActivity host = eula.activity;
            host.getWindow().setStatusBarColor(-16249577);
            host.getWindow().setNavigationBarColor(-16249577);
            FrameLayout eulaRoot = new FrameLayout(host);
            eulaRoot.setBackgroundColor(-16249577);
            ViewFactory eulaUi = eula.ui;
            int column = Math.min(eulaUi.dp(580.0f),
                    eulaUi.dp(host.getResources().getConfiguration().screenWidthDp));
            eulaRoot.addView(eula.createView(null), new FrameLayout.LayoutParams(
                    column, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            host.setContentView(eulaRoot);
            return;
        }
        ui = new ViewFactory(this);
        routeNames = new String[]{"AirPlay", getString(R.string.browser_route),
                "DLNA", "Google Cast", getString(R.string.all_routes)};
        prefs = getPreferences(MODE_PRIVATE);
        // Defaults when nothing is saved: method index 4 (the all-routes entry of routeNames) and
        // quality preset 2.
        routeMode = prefs.getInt("method", 4);
        qualityPreset = prefs.getInt("preset", 2);
        if (state != null) {
            pendingIntent = state.getParcelable("pending");
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(-16249577);

        getWindow().setStatusBarColor(-16249577);
        getWindow().setNavigationBarColor(-16249577);
        // Both pages share one centred column of at most 540 dp, or the full screen width when
        // that is narrower.
        int column = Math.min(dp(getResources().getConfiguration().screenWidthDp), dp(540));
        mainScroll = new ScrollView(this);
        settingsScroll = new ScrollView(this);
        // Both scroll views are added to the same frame, and visibility decides which page shows.
        for (ScrollView scroll : new ScrollView[]{mainScroll, settingsScroll}) {
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            root.addView(scroll, new FrameLayout.LayoutParams(
                    column, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        }

        LinearLayout main = ui.createRow(LinearLayout.VERTICAL);
        main.setGravity(Gravity.CENTER_HORIZONTAL);
        main.setPadding(0, dp(18), 0, dp(30));
        mainScroll.addView(main);

        LinearLayout header = ui.createRow(LinearLayout.HORIZONTAL);
        header.setPadding(dp(24), 0, dp(20), 0);
        TextView title = ui.createText(getString(getApplicationInfo().labelRes), 21, -722689, true);
        title.setLetterSpacing(-0.035f);
        title.setCompoundDrawables(ui.loadIcon("ic_cast", 27, -9310508), null, null, null);
        title.setCompoundDrawablePadding(dp(10));
        header.addView(title);
        header.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
        settingsButton = ui.createIconButton("ic_gear", getString(R.string.settings),
                new ControlClickListener(this, 1));
        header.addView(settingsButton, dp(46), dp(46));
        main.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        main.addView(new LogoView(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(196), 1.3f));

        statusLabel = ui.createText("", 14, -9310508, true);
        statusLabel.setCompoundDrawablePadding(dp(8));
        main.addView(statusLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        deviceButton = ui.createText("", 26, -722689, true);
        deviceButton.setGravity(Gravity.CENTER);
        deviceButton.setLetterSpacing(-0.035f);
        deviceButton.setMaxLines(2);
        deviceButton.setEllipsize(TextUtils.TruncateAt.END);
        deviceButton.setPadding(dp(16), dp(8), dp(16), dp(8));
        deviceButton.setCompoundDrawablePadding(dp(9));
        deviceButton.setBackground(ui.rippleOf(null, 14));
        deviceButton.setOnClickListener(new ControlClickListener(this, 3));
        main.addView(deviceButton, rowParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 12));

        qualityLabel = ui.createText("", 15, -5983031, false);
        qualityLabel.setGravity(Gravity.CENTER);
        qualityLabel.setCompoundDrawablePadding(dp(10));
        main.addView(qualityLabel, rowParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 16));

        statusMessage = ui.createText("", 14, -5983031, false);
        statusMessage.setGravity(Gravity.CENTER);
        statusMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusMessage.setTextIsSelectable(true);
        main.addView(statusMessage, rowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, 22));

        pinRow = ui.createRow(LinearLayout.HORIZONTAL);
        // Hidden by default; refreshUi shows it only while the active AirPlay sender has a PIN
        // pending, and clears the field when it hides.
        pinRow.setBackground(ui.createRoundedBackground(-15524565, -14470845, 14));
        pinInput = createInputField(getString(R.string.pin));
        // Saving is turned off so the PIN text is not kept in saved view state.
        pinInput.setSaveEnabled(false);
        pinInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER |
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinRow.addView(pinInput, new LinearLayout.LayoutParams(0, dp(52), 1));
        Button submit = ui.createButton("ic_check", -9310508);
        submit.setText(getString(R.string.submit));
        submit.setCompoundDrawables(null, null, null, null);
        submit.setOnClickListener(new ControlClickListener(this, 4));
        pinRow.addView(submit, ViewGroup.LayoutParams.WRAP_CONTENT, dp(52));
        pinRow.setVisibility(View.GONE);
        main.addView(pinRow, rowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, 24));


        main.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(26), 0.65f));

        startButton = new Button(this);
        startButton.setAllCaps(false);
        startButton.setTextSize(18);
        startButton.setTextColor(-16571354);
        startButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        startButton.setStateListAnimator(null);
        startButton.setBackgroundTintList(null);
        startButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // This listener is registered on layout changes; centerStartLabel reads the button width
        // when it computes the left padding.
        startButton.addOnLayoutChangeListener(new StartButtonLayoutListener(this));
        startButton.setOnClickListener(new ControlClickListener(this, 5));
        main.addView(startButton, rowParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(66), 0, 24));

        LinearLayout settings = ui.createRow(LinearLayout.VERTICAL);
        settings.setPadding(dp(20), dp(14), dp(20), dp(16));
        settingsScroll.addView(settings);
        LinearLayout settingsHeader = ui.createRow(LinearLayout.HORIZONTAL);
        settingsHeader.addView(ui.createIconButton("ic_back", getString(R.string.back),
                new ControlClickListener(this, 6)), dp(46), dp(46));
        TextView settingsTitle = ui.createText(getString(R.string.settings), 23, -722689, true);
        settingsTitle.setPadding(dp(16), 0, 0, 0);
        settingsHeader.addView(settingsTitle);
        settings.addView(settingsHeader);

        addSectionHeader(settings, getString(R.string.connect));
        LinearLayout connectCard = ui.createRow(LinearLayout.VERTICAL);
        connectCard.setBackground(ui.createRoundedBackground(-15524565, 0, 17));
        settings.addView(connectCard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        methodValue = createValueText();
        methodRow = addSettingRow(connectCard, "ic_cast", getString(R.string.method),
                methodValue, new ControlClickListener(this, 7));
        tvValue = createValueText();
        tvRow = addSettingRow(connectCard, "ic_screen", getString(R.string.tv),
                tvValue, new ControlClickListener(this, 3));
        ipRow = ui.createRow(LinearLayout.VERTICAL);
        ipRow.setPadding(dp(14), dp(4), dp(14), dp(8));
        ipInput = createInputField(getString(R.string.ip));
        // Starts from the last stored manual browser address; a draft saved in the instance state
        // replaces it further down.
        ipInput.setText(prefs.getString("browserIp", ""));
        ipInput.setBackground(ui.createRoundedBackground(-16249577, -14470845, 10));
        ipInput.setOnEditorActionListener(new EditorDoneListener(this));
        ipRow.addView(ipInput, ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        connectCard.addView(ipRow);
        refreshButton = ui.createButton("ic_refresh", -9310508);
        refreshButton.setCompoundDrawables(ui.loadIcon("ic_refresh", 20, -9310508), null, null, null);
        refreshButton.setOnClickListener(new ControlClickListener(this, 8));
        connectCard.addView(refreshButton, ViewGroup.LayoutParams.MATCH_PARENT, dp(50));

        addSectionHeader(settings, getString(R.string.av));
        LinearLayout avCard = ui.createRow(LinearLayout.VERTICAL);
        avCard.setBackground(ui.createRoundedBackground(-15524565, 0, 17));
        settings.addView(avCard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qualityValue = createValueText();
        qualityRow = addSettingRow(avCard, "ic_quality", getString(R.string.quality),
                qualityValue, new ControlClickListener(this, 2));
        audioSwitch = new Switch(this);
        audioSwitch.setChecked(prefs.getBoolean("sound", true));
        audioSwitch.setText(getString(R.string.audio));
        audioSwitch.setTextSize(16);
        audioSwitch.setTextColor(-722689);
        audioSwitch.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{-9310508, -6509895}));
        audioSwitch.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{-13470868, -12168343}));
        audioSwitch.setCompoundDrawables(
                ui.loadIcon("ic_sound", 21, -5983031), null, null, null);
        audioSwitch.setCompoundDrawablePadding(dp(12));
        audioSwitch.setPadding(dp(16), 0, dp(16), 0);
        audioSwitch.setBackground(ui.rippleOf(null, 14));
        audioSwitch.setOnCheckedChangeListener(new SettingToggleListener(1, this));
        avCard.addView(audioSwitch, ViewGroup.LayoutParams.MATCH_PARENT, dp(56));

        LinearLayout appCard = ui.createRow(LinearLayout.VERTICAL);
        TextView langValue = createValueText();
        String[] langNames = {getString(R.string.system_language), "English", "Русский", "Español", "Deutsch", "Français"};
        // The saved language index selects from langNames, whose order is system default, English,
        // Russian, Spanish, German, French, so the index has to fall within 0–5.
        langValue.setText(langNames[LocaleHelper.getSavedLanguageIndex(this)]);
        addSettingRow(appCard, "ic_language", getString(R.string.language),
                langValue, new ClickHandler(this, langValue, 2));
        Button buyBtn = ui.createButton("ic_key", -1058905);
        buyBtn.setMinHeight(ui.dp(52.0f));
        buyBtn.setPadding(ui.dp(16.0f), ui.dp(8.0f), ui.dp(16.0f), ui.dp(8.0f));
        appCard.addView(buyBtn, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The texts for this AirPlay block are chosen by the device's default language, Russian or
        // English, rather than by string resources.
        boolean russian = "ru".equals(Locale.getDefault().getLanguage());
        // The HLS player toggle lives in its own "beam3" preferences under "player", default off,
        // and its listener receives those preferences instead of this activity.
        final SharedPreferences beamPrefs = getSharedPreferences("beam3", MODE_PRIVATE);
        Switch beamSwitch = new Switch(this);
        beamSwitch.setText(russian ? "AirPlay через плеер ТВ (HLS)" : "AirPlay TV player (HLS)");
        beamSwitch.setChecked(beamPrefs.getBoolean("player", false));
        beamSwitch.setTextColor(-1772815);
        beamSwitch.setPadding(ui.dp(12.0f), 0, ui.dp(12.0f), 0);
        beamSwitch.setOnCheckedChangeListener(new SettingToggleListener(0, beamPrefs));
        appCard.addView(beamSwitch, ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52.0f));
        TextView beamHint = new TextView(this);
        beamHint.setText(russian
                ? "По умолчанию видео и звук шифруются. При чёрном экране попробуйте плеер HLS в домашней сети. Он передаёт поток без шифрования и может добавить задержку."
                : "Direct video and audio are encrypted. For a blank screen try HLS on a trusted network. HLS uses unencrypted HTTP and may add delay.");
        beamHint.setTextColor(-5849662);
        beamHint.setPadding(ui.dp(12.0f), 0, ui.dp(12.0f), ui.dp(12.0f));
        appCard.addView(beamHint);
        Button beamBtn = ui.createButton("ic_key", -1058905);
        beamBtn.setText(russian ? "Повторить сопряжение AirPlay" : "Pair AirPlay again");
        appCard.addView(beamBtn, ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52.0f));
        beamBtn.setOnClickListener(new BeamPinClickListener(this, russian));
        // The update fragment is looked up by tag before one is added, so a recreated activity
        // reuses the existing instance instead of attaching a second one.
        FragmentManager fm = getFragmentManager();
        UpdateFragment updater = (UpdateFragment) fm.findFragmentByTag("vrbeam.updates");
        if (updater == null) {
            updater = new UpdateFragment();
            fm.beginTransaction().add(updater, "vrbeam.updates").commit();
        }
        // The update button is only shown when the installed version could be read.
        boolean hasVersion;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            updater.versionName = pi.versionName;
            updater.targetCode = pi.getLongVersionCode();
            hasVersion = true;
        } catch (Exception ignored) {
            hasVersion = false;
        }
        if (hasVersion) {
            // The fragment's preferences and button are attached only after a version was read,
            // because the button label shows that version.
            updater.prefs = getSharedPreferences("vrbeam.updates", MODE_PRIVATE);
            updater.updateButton = ui.createButton("ic_refresh", -9310508);
            updater.updateButton.setText(getString(R.string.update_check)
                    + "  ·  " + updater.versionName);
            updater.updateButton.setOnClickListener(
                    new ClickListener(updater, 1));
            appCard.addView(updater.updateButton, ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52.0f));
        }
        Button infoButton = ui.createButton("ic_info", -5983031);
        infoButton.setText(getString(R.string.library_info));
        appCard.addView(infoButton, ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52.0f));
        infoButton.setOnClickListener(new ControlClickListener(this, 0));
        new EulaView(this).addFooter(appCard, true);
        // The license controller receives the buy button, and the button's click handler receives
        // both the controller and this activity.
        LicenseController licenses = new LicenseController(this, buyBtn);
        buyBtn.setOnClickListener(new LicenseClickHandler(buyBtn, this, licenses));
        // The App section header is added before appCard, so the card, although built earlier,
        // lands below its header.
        addSectionHeader(settings, getString(R.string.app));
        appCard.setBackground(ui.createRoundedBackground(-15524565, 0, 17));
        settings.addView(appCard);
        // A draft IP from before recreation overrides the stored value; when no draft was saved,
        // the current text is kept.
        if (state != null) {
            ipInput.setText(state.getString("draftIp", ipInput.getText().toString()));
        }
        // Hiding settings first means the setSettingsVisible call below never runs the
        // leave-settings validation and save branch during creation.
        settingsScroll.setVisibility(View.GONE);
        setContentView(root);
        // Settings reopen after recreation only if they were open and no cast is running.
        setSettingsVisible(state != null && state.getBoolean("settings") && !CastService.sessionActive);
        // Discovery starts only when no cast start is pending and nothing is casting; otherwise
        // the screen is only refreshed to show the existing state.
        if (pendingIntent == null && !CastService.sessionActive) {
            startDiscovery(false);
        } else {
            refreshUi();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Nothing is saved for the EULA-only or aborted screen, since its fields were never
        // created.
        if (mainScroll == null) {
            return;
        }
        state.putParcelable("pending", pendingIntent);
        state.putString("draftIp", ipInput.getText().toString());
        state.putBoolean("settings", settingsScroll.getVisibility() == View.VISIBLE);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (mainScroll == null) {
            return;
        }
        // A visible screen starts discovery again only if it has no devices and no typed address,
        // is not searching, pending or casting, and CastService has no status text.
        if (devices.isEmpty() && !hasManualAddress() && !discovering &&
                pendingIntent == null && !CastService.sessionActive && CastService.statusText.isEmpty()) {
            startDiscovery(false);
        }
        handler.post(refreshTask);
    }

    @Override
    public final void onStop() {
        handler.removeCallbacks(refreshTask);
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // The picker dialog is dismissed here so its window does not outlive the activity, and a
        // running discovery thread is interrupted.
        if (picker != null) {
            picker.dismiss();
        }
        Thread thread = discoveryThread;
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Handles only the capture-consent result (request 10) of a start that is still pending.
        if (mainScroll == null || request != 10 || pendingIntent == null) {
            return;
        }
        // pendingIntent is cleared before the branch, so a denied or granted consent both end the
        // pending state and unblock discovery and the pickers.
        Intent start = pendingIntent;
        pendingIntent = null;
        if (result != Activity.RESULT_OK || data == null) {
            statusDetail = getString(R.string.permission);
        } else {
            // The service receives the consent result code and data Intent as extras on the saved
            // start request.
            startForegroundService(start.putExtra("result", result).putExtra("consent", data));
        }
        refreshUi();
    }

    @Override
    public final void onBackPressed() {
        // On the EULA-only screen, back closes the activity; on the settings page it returns to
        // the main page, which runs address validation and may keep settings open.
        if (mainScroll == null) {
            finish();
        } else if (settingsScroll.getVisibility() == View.VISIBLE) {
            setSettingsVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int request, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(request, permissions, result);
        // Handles only the audio permission request (code 11) of a pending start.
        if (mainScroll == null || request != 11 || pendingIntent == null) {
            return;
        }
        // A denied or cancelled request, including an empty result array, still lets the cast go
        // ahead without sound, and the audio switch is unchecked to match.
        if (result.length == 0 || result[0] != PackageManager.PERMISSION_GRANTED) {
            pendingIntent.putExtra("sound", false);
            audioSwitch.setChecked(false);
        }
        // Moves on to the screen-capture consent, whose result comes back in onActivityResult with
        // code 10.
        startActivityForResult(getSystemService(MediaProjectionManager.class)
                .createScreenCaptureIntent(), 10);
    }

    /**
     * Borderless single-line field; callers add a background, and the PIN field changes the input
     * type.
     */
    public final EditText createInputField(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextColor(-722689);
        input.setHintTextColor(-5983031);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setBackground(null);
        return input;
    }

    public final TextView createValueText() {
        TextView value = ui.createText("", 14, -9310508, false);
        value.setMaxLines(2);
        value.setEllipsize(TextUtils.TruncateAt.END);
        return value;
    }

    /**
     * Builds one tappable settings row from icon, label with value text below it, and chevron,
     * then appends it to parent. The row is returned so refreshUi can enable or disable it.
     */
    public final LinearLayout addSettingRow(LinearLayout parent, String iconName, String label,
            TextView value, View.OnClickListener click) {
        LinearLayout row = ui.createRow(LinearLayout.HORIZONTAL);
        row.setPadding(dp(16), dp(9), dp(16), dp(9));
        row.setMinimumHeight(dp(62));
        row.setBackground(ui.rippleOf(null, 16));
        row.setOnClickListener(click);
        row.setFocusable(true);

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(ui.loadIcon(iconName, 21, -5983031));
        row.addView(icon, dp(21), dp(21));

        LinearLayout labels = ui.createRow(LinearLayout.VERTICAL);
        labels.setPadding(dp(12), 0, dp(8), 0);
        labels.addView(ui.createText(label, 16, -722689, true));
        labels.addView(value, rowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3, 0));
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView chevron = new ImageView(this);
        chevron.setImageDrawable(ui.loadIcon("ic_right", 16, -5983031));
        row.addView(chevron, dp(16), dp(16));
        parent.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return row;
    }

    public final void addSectionHeader(LinearLayout parent, String label) {
        parent.addView(ui.createText(label, 14, -5983031, true),
                rowParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30), 8, 5));
    }

    public final void setSettingsVisible(boolean visible) {
        // Leaving the settings page validates and stores the manual browser address.
        if (!visible && settingsScroll.getVisibility() == View.VISIBLE) {
            String address = ipInput.getText().toString().trim();
            if (routeMode == 1 && !address.isEmpty()
                    && (address.contains(":") || !Patterns.IP_ADDRESS.matcher(address).matches())) {
                ipInput.setError(getString(R.string.invalid_ip));
                ipInput.requestFocus();
                return;
            }
            // Saved even when empty; an empty value turns off the manual address, because
            // hasManualAddress needs non-empty text.
            prefs.edit().putString("browserIp", address).apply();
            if (hasManualAddress()) {
                statusDetail = "";
            }
            ipInput.clearFocus();
        }
        settingsScroll.setVisibility(visible ? View.VISIBLE : View.GONE);
        mainScroll.setVisibility(!visible ? View.VISIBLE : View.GONE);
        // Opening settings always scrolls back to the top.
        if (visible) {
            settingsScroll.scrollTo(0, 0);
        }
        refreshUi();
    }

    /**
     * Margins are given in dp; the bottom margin is always zero.
     */
    public final LinearLayout.LayoutParams rowParams(int width, int height, int topMargin, int sideMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(dp(sideMargin), dp(topMargin), dp(sideMargin), 0);
        return params;
    }

    public final int dp(int value) {
        return ui.dp(value);
    }

    public final boolean hasManualAddress() {
        // A typed address counts only in browser mode (routeMode 1) and overrides the discovered
        // list there.
        return routeMode == 1 && !ipInput.getText().toString().trim().isEmpty();
    }

    public final boolean isAirPlayRoute() {
        // AirPlay if the method is AirPlay (0), or if the method is all routes (4) and either no
        // device is found yet or the selected one has a "host" extra. selectedDevice must be valid
        // when the list is not empty.
        return routeMode == 0 || (routeMode == 4 && (devices.isEmpty() || devices.get(selectedDevice).hasExtra("host")));
    }

    public final int effectivePreset() {
        // Routes other than AirPlay cap the frame rate at 30 by mapping preset 3 to 1 and preset 4
        // to 2, keeping the height. For example, preset 4 on DLNA gives preset 2, which is 1080 at
        // 30 fps.
        return !isAirPlayRoute() && qualityPreset >= 3 ? qualityPreset - 2 : qualityPreset;
    }

    public final void startDiscovery(boolean keep) {
        // Does nothing while a search is running, a start is pending, a cast is active, or the
        // activity is going away.
        if (discovering || pendingIntent != null || CastService.sessionActive || isDestroyed() || isFinishing()) {
            return;
        }
        Thread previous = discoveryThread;
        if (previous != null) {
            previous.interrupt();
        }
        discovering = true;
        // Takes a new run number and a copy of the route mode, both passed to the task, so the
        // task is given the mode in effect at its start even if routeMode changes later.
        int id = ++this.discoveryId;
        int mode = routeMode;
        // keep = false also clears the service status text, so old messages do not stay on screen
        // during a new search.
        if (!keep) {
            CastService.statusText = "";
        }
        statusDetail = "";
        // Refreshes before the thread starts, so the searching state shows at once.
        refreshUi();
        discoveryThread = new Thread(new TvDiscoveryTask(this, mode, id), "TV discovery");
        discoveryThread.start();
    }

    public final void refreshUi() {
        boolean casting = CastService.sessionActive;
        // On the poll where casting has just ended, with no devices and no typed address, a
        // DlnaTaskRunner is posted once; wasCasting records the last state so this fires only on
        // that change.
        if (wasCasting && !casting && devices.isEmpty() && !hasManualAddress() && !discovering) {
            handler.post(new DlnaTaskRunner(3, this));
        }
        wasCasting = casting;
        boolean idle = !casting && pendingIntent == null;
        boolean canChoose = idle && !discovering;
        // While casting, the route comes from the service's current Intent; otherwise it is the
        // selected discovered device, or null when none was found.
        Intent route = casting ? CastService.lastIntent : devices.isEmpty() ? null : devices.get(selectedDevice);
        String device = route == null ? "" : route.getStringExtra("name");
        if (hasManualAddress() && !casting) {
            device = ipInput.getText().toString().trim();
        }
        // A screen with no device name counts as failed; a typed browser address replaces the name
        // when not casting.
        boolean failed = TextUtils.isEmpty(device);
        boolean showSearching = discovering && !casting;
        int failureMessage = CastService.statusCode;
        int statusText = casting ? R.string.casting :
                showSearching ? R.string.wifi :
                        failed ? R.string.offline : R.string.ready;
        // Any CastService error resource takes priority over the casting, searching, offline and
        // ready labels.
        setTextIfChanged(statusLabel, getString(failureMessage != 0 ? R.string.failed : statusText));
        int statusColor = failureMessage != 0 ? -35975 :
                !casting && (failed || showSearching) ? -5983031 :
                        -9310508;
        // The colour is kept in the tag, so the dot drawable is rebuilt only when the colour
        // changes; a null tag forces the first build.
        if (statusLabel.getTag() == null || (int) statusLabel.getTag() != statusColor) {
            Drawable dot = ui.createRoundedBackground(statusColor, 0, 4);
            dot.setBounds(0, 0, dp(7), dp(7));
            statusLabel.setCompoundDrawables(dot, null, null, null);
            statusLabel.setTextColor(statusColor);
            statusLabel.setTag(statusColor);
        }
        if (showSearching) {
            device = getString(R.string.searching);
        } else if (failed) {
            device = getString(R.string.no_tv);
        }
        setTextIfChanged(tvValue, device);
        setTextIfChanged(deviceButton, device);
        // The null tag forces the first setup; afterwards the drop-down arrow is added or removed
        // only when choosability changes.
        if (deviceButton.isEnabled() != canChoose || deviceButton.getTag() == null) {
            deviceButton.setEnabled(canChoose);
            deviceButton.setCompoundDrawables(null, null, canChoose ?
                    ui.loadIcon("ic_down", 19, -5983031) : null, null);
            deviceButton.setTag(canChoose);
        }

        int preset = effectivePreset();
        // While casting, the quality line shows the running session's extras, defaulting to 1080p,
        // 30 fps and no sound. Otherwise it shows the effective preset and the audio switch.
        int height = casting && route != null ? route.getIntExtra("height", 1080) : RESOLUTIONS[preset];
        int fps = casting && route != null ? route.getIntExtra("fps", 30) : preset >= 3 ? 60 : 30;
        boolean sound = casting && route != null ? route.getBooleanExtra("sound", false)
                : audioSwitch.isChecked();
        // The browser label wins whenever routeMode is 1; otherwise there is no protocol with no
        // route or while searching, and the extras pick AirPlay, Google Cast or DLNA.
        String protocol = routeMode == 1 ? getString(R.string.browser) :
                route == null || showSearching ? "" :
                        routeMode == 1 ? getString(R.string.browser) : route.hasExtra("host") ? "AirPlay" :
                                route.hasExtra("castHost") ? "Google Cast" : "DLNA";
        String display = (protocol.isEmpty() ? "" : protocol + "  ·  ") + height + "p  ·  " + getString(R.string.fps, fps);
        // The sound flag is added to the cached text, so a sound change alone still updates the
        // icon and content description.
        String signature = display + sound;
        if (!lastSummary.equals(signature)) {
            qualityLabel.setText(display);
            qualityLabel.setCompoundDrawables(null, null, ui.loadIcon(
                    sound ? "ic_sound" : "ic_mute", 18, -5983031), null);
            qualityLabel.setContentDescription(display + ", " +
                    getString(sound ? R.string.sound_on : R.string.sound_off));
            lastSummary = signature;
        }
        // Settings and the method, quality and audio controls stay usable only when idle; choosing
        // a TV and rescanning also need no search running.
        settingsButton.setEnabled(idle);
        settingsButton.setAlpha(idle ? 1f : 0.45f);
        refreshButton.setEnabled(canChoose);
        setTextIfChanged(refreshButton, getString(showSearching ? R.string.scan_busy : R.string.scan));
        tvRow.setEnabled(canChoose);
        methodRow.setEnabled(idle);
        qualityRow.setEnabled(idle);
        audioSwitch.setEnabled(idle);
        ipRow.setVisibility(routeMode == 1 ? View.VISIBLE : View.GONE);
        setTextIfChanged(methodValue, routeNames[routeMode]);
        setTextIfChanged(qualityValue, resolutionLabel(preset));
        // The label reads stop while casting, retry after a failed search, and start otherwise.
        String buttonText = getString(casting ? R.string.stop_cast : failed && !showSearching ? R.string.retry : R.string.start_cast);
        // The gradient, icon and padding are rebuilt only when the label text changes, then
        // recentred for the new text width.
        if (!buttonText.contentEquals(startButton.getText())) {
            startButton.setText(buttonText);
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    casting ? new int[]{-20578, -30579} : new int[]{-8849715, -11019031});
            background.setCornerRadius(dp(22));
            startButton.setBackground(ui.rippleOf(background, 22));
            startButton.setCompoundDrawablePadding(dp(10));
            startButton.setCompoundDrawables(ui.loadIcon(casting ? "ic_stop" : (failed && !showSearching) ? "ic_refresh" : "ic_play", 22, -16571354),
                    null, null, null);
            centerStartLabel();
        }
        // Stopping is always allowed while casting; starting needs the same idle, not-searching
        // state as choosing a TV.
        startButton.setEnabled(casting || canChoose);
        startButton.setAlpha(startButton.isEnabled() ? 1f : 0.55f);
        BeamVideoSender beam = CastService.activeBeam;
        // The PIN row follows the sender's pinPending flag and changes only when that differs from
        // the current visibility, so focus is requested once when it appears.
        boolean beamPinNeeded = beam != null && beam.pinPending;
        boolean pinVisible = pinRow.getVisibility() == View.VISIBLE;
        if (pinVisible != beamPinNeeded) {
            pinRow.setVisibility(beamPinNeeded ? View.VISIBLE : View.GONE);
            if (beamPinNeeded) {
                pinInput.requestFocus();
            } else {
                pinInput.setText("");
            }
        }
        // Message priority runs from error resource to service status to local statusDetail, and
        // the message view is hidden when all three are empty.
        String message = CastService.statusText;
        if (failureMessage != 0) {
            message = getString(failureMessage);
        } else if (message.isEmpty()) {
            message = statusDetail;
        }
        int messageColor = failureMessage == 0 ? -5983031 : -35975;
        // Comparing colours avoids resetting the typeface on every poll; an error switches to the
        // medium typeface.
        if (statusMessage.getCurrentTextColor() != messageColor) {
            statusMessage.setTextColor(messageColor);
            statusMessage.setTypeface(Typeface.create(failureMessage == 0 ? "sans-serif" : "sans-serif-medium",
                    Typeface.NORMAL));
        }
        setTextIfChanged(statusMessage, message);
        statusMessage.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * For example, preset 3 gives the width for 720 from CaptureSession, then "× 720", then the 60
     * fps label.
     */
    public final String resolutionLabel(int preset) {
        return CaptureSession.widthFor(RESOLUTIONS[preset]) + " × " + RESOLUTIONS[preset] +
                "  ·  " + getString(R.string.fps, preset >= 3 ? 60 : 30);
    }

    // Pads the full-width start button so its icon and label sit centred.
    public final void centerStartLabel() {
        // The content width is the measured label plus 32 dp, and the left padding is half the
        // remaining width, at least 8 dp. For a 1000 px button and 400 px of content, the padding
        // is 300 px.
        int contentWidth = dp(32) + Math.round(startButton.getPaint().measureText(startButton.getText().toString()));
        int left = Math.max(dp(8), (startButton.getWidth() - contentWidth) / 2);
        startButton.setPadding(left, 0, 0, 0);
    }

    /**
     * Only one picker shows at a time; a second call while one is open does nothing. Each row
     * passes its index to action through DialogChoiceListener, and checked = -1 marks no row.
     */
    public final void showPicker(String title, List<String> options, int checked, IntConsumer action) {
        if (picker != null && picker.isShowing()) {
            return;
        }
        picker = new Dialog(this);
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = ui.createRow(LinearLayout.VERTICAL);
        layout.setPadding(dp(10), dp(14), dp(10), dp(12));
        scroll.addView(layout);
        LinearLayout titleRow = ui.createRow(LinearLayout.HORIZONTAL);
        titleRow.addView(ui.createIconButton("ic_back", getString(R.string.back),
                new DismissClickListener(picker, 1)), dp(44), dp(44));
        TextView titleView = ui.createText(title, 19, -722689, true);
        titleView.setPadding(dp(10), 0, 0, 0);
        titleRow.addView(titleView);
        layout.addView(titleRow, rowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4));
        // The selected row gets a highlight colour, bold text and a check icon.
        for (int i = 0; i < options.size(); i++) {
            boolean selected = i == checked;
            TextView row = ui.createText(options.get(i), 16,
                    selected ? -9310508 : -722689, selected);
            row.setBackground(ui.rippleOf(ui.createRoundedBackground(
                    selected ? -15321287 : -15524565, 0, 12), 12));
            row.setPadding(dp(16), dp(10), dp(16), dp(10));
            row.setMinimumHeight(dp(52));
            row.setFocusable(true);
            if (selected) {
                row.setCompoundDrawables(null, null, ui.loadIcon("ic_check", 20, -9310508), null);
            }
            row.setOnClickListener(new DialogChoiceListener(picker, action, i));
            layout.addView(row, rowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 0));
        }
        picker.setContentView(scroll);
        picker.getWindow().setBackgroundDrawable(ui.createRoundedBackground(-15524565, -14470845, 22));
        picker.getWindow().setDimAmount(0.65f);
        picker.show();
        // The width is at most 430 dp and leaves 16 dp on each side on narrow screens; it is
        // applied after show().
        picker.getWindow().setLayout(Math.min(dp(430), getResources().getDisplayMetrics().widthPixels - dp(32)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Produces "protocol/name/model" for a device, with a fixed browser label in browser mode, as
     * in "AirPlay/Living room/ModelX".
     */
    public final String routeLabel(Intent device) {
        return (routeMode == 1 ? "Браузер" :
                device.hasExtra("host") ? "AirPlay" : device.hasExtra("castHost") ? "Google Cast" : "DLNA") +
                "/" + device.getStringExtra("name") + "/" + device.getStringExtra("model");
    }

}
