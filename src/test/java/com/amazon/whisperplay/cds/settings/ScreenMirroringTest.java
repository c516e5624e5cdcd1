/*
 * Each test starts from an empty simulated network with Wi-Fi reported on, drives the screen
 * through Screen, and checks views, started intents, toasts, logs and stored settings. Tests that
 * need the screen as it is before resume use Screen.open; the others use Screen.launch.
 * cloudSetting reads the stored value straight from SharedPreferences, so the assertions check
 * what was saved, not only what the views show.
 */
package com.amazon.whisperplay.cds.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.amazon.whisperlink.sim.SimulatedNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen's own jobs: opening, Up, the cloud setting, the hidden HDCP menu, help and Wi-Fi off.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenMirroringTest {

    /**
     * Runs before each test: reset clears devices left by earlier tests, and wifi(true) sets the
     * sticky state the launch will see.
     */
    @Before
    public void setUp() {
        SimulatedNetwork.reset();
        Screen.wifi(true);
    }

    private boolean cloudSetting() {
        // The default of false makes a key that was never written read as off.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("CdsSettings", Context.MODE_PRIVATE)
                .getBoolean("DISPLAY_CLOUD_DEVICES", false);
    }

    @Test
    public void opensWithHeaderDevicesAndSummaryAndHidesTheFooterUntilTheSearch() {
        // Opened without resume so the first assertions see the screen before any search begins.
        Screen screen = Screen.open(new Intent());
        ViewGroup header = (ViewGroup) screen.activity.findViewById(R.id.header);
        // Child 0 of the header is the Up button and child 1 the title, which is the order
        // HeaderActionBar adds them in.
        assertEquals("Screen Mirroring", ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals("Devices", screen.devices().getTitle().toString());
        assertEquals(0, screen.rowCount());
        assertNotNull(screen.fragment().getPreferenceScreen()
                .findPreference("mirroring_preference_summary"));
        assertFalse(screen.shown(R.id.footer));

        screen.resume();
        // waitFor, not runUntil: the search footer shows without moving the clock.
        screen.waitFor("the search", () -> screen.shown(R.id.footer));
        assertTrue(screen.shown(R.id.progressBarSearching));
        assertEquals("Searching for devices...", screen.text(R.id.progressBarStatus));
    }

    @Test
    public void upOpensDisplayAndSoundSettingsAndFinishes() {
        Screen screen = Screen.launch();
        ((ViewGroup) screen.activity.findViewById(R.id.header)).getChildAt(0).performClick();
        // getNextStartedActivity returns the oldest recorded start and removes it from the record.
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("com.android.settings.DISPLAY_SOUND_SETTINGS", started.getAction());
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void upFinishesWhenNoSettingsScreenAnswers() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves; the test expects Up to finish the screen all the same.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screen screen = Screen.launch();
        ((ViewGroup) screen.activity.findViewById(R.id.header)).getChildAt(0).performClick();
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void switchAndMenuItemStoreTheCloudSetting() {
        Screen screen = Screen.launch();
        Switch cloudSwitch = (Switch) screen.summaryView().findViewById(R.id.switch_show_cloud_devices);
        assertFalse(cloudSwitch.isChecked());
        cloudSwitch.performClick();
        assertTrue(cloudSetting());

        // The PopupMenu only supplies an empty Menu; onCreateOptionsMenu is called directly, as
        // the framework would.
        Menu menu = new PopupMenu(screen.activity, cloudSwitch).getMenu();
        screen.activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.toggleCloudItem);
        // The item starts checked because the switch click above has already stored true.
        assertTrue(item.isChecked());
        screen.activity.onOptionsItemSelected(item);
        assertFalse(cloudSetting());
        assertFalse(item.isChecked());
    }

    @Test
    public void sevenQuickTapsRevealDisableHdcpOnce() throws Exception {
        Screen screen = Screen.launch();
        View summary = screen.summaryView();
        View hidden = summary.findViewById(R.id.disable_hdcp_once);
        // The toast counts down from seven: after 3 taps it reads "4 more taps", after 6 "1 more
        // taps", and the 7th reveals the button.
        for (int tap = 1; tap <= 6; tap++) {
            summary.findViewById(R.id.header_feature_summary).performClick();
        }
        assertEquals("1 more taps", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, hidden.getVisibility());
        summary.findViewById(R.id.header_feature_summary).performClick();
        assertEquals(View.VISIBLE, hidden.getVisibility());

        summary.findViewById(R.id.button_disable_hdcp_once).performClick();
        assertEquals("HDCP is disabled for the next session", ShadowToast.getTextOfLatestToast());
        // Settings.System.getInt throws SettingNotFoundException when the key was never written,
        // hence throws Exception.
        assertEquals(1, Settings.System.getInt(RuntimeEnvironment.getApplication()
                .getContentResolver(), "cds_disable_hdcp_once"));
    }

    @Test
    public void aSlowTapStartsTheCountAgain() throws Exception {
        Screen screen = Screen.launch();
        View summary = screen.summaryView();
        View text = summary.findViewById(R.id.header_feature_summary);
        for (int tap = 1; tap <= 3; tap++) {
            text.performClick();
        }
        assertEquals("4 more taps", ShadowToast.getTextOfLatestToast());
        // A 450 ms pause restarts the count: the six taps after it end at "1 more taps" and leave
        // the button hidden.
        Thread.sleep(450);
        for (int tap = 1; tap <= 6; tap++) {
            text.performClick();
        }
        assertEquals(View.GONE, summary.findViewById(R.id.disable_hdcp_once).getVisibility());
        assertEquals("1 more taps", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpLinkOpensTheHelpPageOrLogsWhenNothingAnswers() {
        Screen screen = Screen.launch();
        screen.summaryView().findViewById(R.id.mirroring_help_link).performClick();
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://help.example.com/screen-mirroring", started.getDataString());

        // The second click resolves nothing under checkActivities(true); the screen logs under tag
        // "ScreenMirroring" instead of starting anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.summaryView().findViewById(R.id.mirroring_help_link).performClick();
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("ScreenMirroring").stream().anyMatch(
                log -> log.msg.contains("activity not found")));
    }

    @Test
    public void wifiOffShowsWifiNotEnabled() {
        // Sent before launch; the disabled sticky broadcasts replace the enabled ones that setUp
        // sent.
        Screen.wifi(false);
        Screen screen = Screen.launch();
        screen.waitFor("the Wi-Fi text", () -> screen.shown(R.id.footer));
        assertEquals("Wi-Fi is not enabled", screen.text(R.id.textViewStatus));
        assertFalse(screen.shown(R.id.buttonRefresh));
        assertFalse(screen.shown(R.id.progressBarSearching));
    }
}
