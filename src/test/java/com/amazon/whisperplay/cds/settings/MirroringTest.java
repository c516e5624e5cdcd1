/*
 * End-to-end tests that put TVs on the simulated network, launch the real settings screen and act
 * through its views, waiting for the screen to reach a state instead of checking it at once. setUp
 * gives every test Wi-Fi and two devices: tv1 with WhisperCast and coordination on wfd and inet,
 * and tv2 with coordination only on inet. The Screen helper owns the activity, its controller and
 * the clock, while the network owns the TVs and the source whose connection state some tests
 * check.
 */
package com.amazon.whisperplay.cds.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.sim.SimulatedNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The jobs that run through the WhisperLink platform: search, sync, mirroring, device changes,
 * cloud devices and the lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest {

    /**
     * Routes that count as local; a cloud-only device uses "cloud" instead.
     */
    static final String[] LOCAL = {"wfd", "inet"};
    /**
     * Service ids passed to network.put after the routes.
     */
    static final String WCAST = "amzn.wcast";
    static final String COORD = "amzn.crdsnk";

    private SimulatedNetwork network;
    private Device livingRoom;

    @Before
    public void setUp() {
        network = SimulatedNetwork.reset();
        Screen.wifi(true);
        livingRoom = network.put("tv1", "a0:b1:c2:d3:e4:03", "Living room TV", LOCAL, WCAST, COORD);
        network.put("tv2", "a0:b1:c2:d3:e4:05", "Office display", new String[] {"inet"}, COORD);
    }

    /**
     * Both setUp devices must be listed before a test acts, so a tap never hits a half-filled
     * list.
     */
    private Screen launchWithBothRows() {
        Screen screen = Screen.launch();
        screen.waitFor("both rows", () -> screen.rowCount() == 2);
        return screen;
    }

    private void tapLivingRoom(Screen screen) {
        screen.tap("Living room TV");
        // "Connecting..." in the row's summary is the first sign that the tap took effect.
        screen.waitFor("connecting", () -> "Connecting...".equals(screen.summary("Living room TV")));
    }

    private void waitForMirroring(Screen screen) {
        screen.runUntil("mirroring", () -> "Mirroring".equals(screen.summary("Living room TV")));
    }

    /**
     * Two rows, no selected panel and an empty summary on tv1 mean the session has ended and the
     * list is back to normal.
     */
    private void waitForFullList(Screen screen) {
        screen.runUntil("the full list", () -> screen.rowCount() == 2
                && !screen.shown(R.id.mirroring_summary_selected));
        assertEquals("", screen.summary("Living room TV"));
    }

    @Test
    public void searchListsTheDevicesAndRefreshSearchesAgain() {
        Screen screen = launchWithBothRows();
        // While the search runs, the spinner is shown and Refresh is hidden.
        assertTrue(screen.shown(R.id.progressBarSearching));
        assertFalse(screen.shown(R.id.buttonRefresh));

        // After DISCOVERY_MS the search is over: Refresh replaces the spinner, and the no-devices
        // indicator stays hidden because rows exist.
        screen.advance(SimulatedNetwork.DISCOVERY_MS);
        assertTrue(screen.shown(R.id.buttonRefresh));
        assertFalse(screen.shown(R.id.progressBarSearching));
        assertFalse(screen.shown(R.id.no_devices_dedicated));

        network.put("tv3", "a0:b1:c2:d3:e4:09", "Kitchen TV", LOCAL, WCAST);
        // Refresh starts a new search, so the spinner is back and the new device is listed.
        screen.activity.findViewById(R.id.buttonRefresh).performClick();
        screen.waitFor("the new device", () -> screen.hasRow("Kitchen TV"));
        assertTrue(screen.shown(R.id.progressBarSearching));
    }

    @Test
    public void searchWithNoDeviceShowsTheIndicator() {
        // Resetting again removes the setUp devices, so the search finds nothing; the footer shows
        // once the search has started.
        SimulatedNetwork.reset();
        Screen screen = Screen.launch();
        screen.waitFor("the search", () -> screen.shown(R.id.footer));
        screen.advance(SimulatedNetwork.DISCOVERY_MS);
        assertTrue(screen.shown(R.id.buttonRefresh));
        assertTrue(screen.shown(R.id.no_devices_dedicated));
    }

    @Test
    public void resumeShowsTheDeviceAlreadyMirroring() throws Exception {
        // The session is started before the screen exists, and two seconds of looper time let it
        // become active.
        network.source.startMirrorScreenSession(livingRoom, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Screen screen = Screen.launch();
        screen.waitFor("the selected device", () -> screen.shown(R.id.mirroring_summary_selected));
        assertEquals("Living room TV", screen.text(R.id.selected_device_title));
        assertEquals("Mirroring", screen.text(R.id.selected_device_summary));
        assertEquals("Disconnect", screen.text(R.id.cancel_button));
        // While a device is selected, the other rows are hidden.
        assertFalse(screen.hasRow("Office display"));
    }

    @Test
    public void tappingARowMirrorsToIt() throws Exception {
        Screen screen = launchWithBothRows();
        tapLivingRoom(screen);
        assertFalse(screen.hasRow("Office display"));
        assertTrue(screen.shown(R.id.mirroring_summary_selected));
        // The device list's fragment view is hidden while the selected panel is shown.
        assertFalse(screen.fragment().getView().isShown());
        assertEquals("Living room TV", screen.text(R.id.selected_device_title));
        assertEquals("Cancel", screen.text(R.id.cancel_button));
        // The spoken description has no trailing dots, while the visible summary reads
        // "Connecting...".
        assertEquals("Connecting", screen.activity.findViewById(R.id.selected_device_summary)
                .getContentDescription().toString());

        waitForMirroring(screen);
        assertEquals("Mirroring", screen.text(R.id.selected_device_summary));
        assertEquals("Disconnect", screen.text(R.id.cancel_button));
        assertEquals(ConnectionState.CONNECTED, network.source.getConnectionState());
    }

    @Test
    public void stopButtonAndCancelButtonEndTheSession() {
        Screen screen = launchWithBothRows();
        tapLivingRoom(screen);
        waitForMirroring(screen);
        // The row's own stop button ends the session; the panel shows "Disconnecting..." and hides
        // Cancel, since that state has no button.
        screen.view(screen.row("Living room TV")).findViewById(R.id.stop_button).performClick();
        screen.waitFor("disconnecting",
                () -> "Disconnecting...".equals(screen.text(R.id.selected_device_summary)));
        assertFalse(screen.shown(R.id.cancel_button));
        waitForFullList(screen);

        tapLivingRoom(screen);
        // Cancel pressed during "Connecting..." also brings back the full list.
        screen.activity.findViewById(R.id.cancel_button).performClick();
        waitForFullList(screen);
    }

    @Test
    public void hdcpFailureShowsTheDialogAndOtherFailuresDoNot() {
        network.failSessions("tv1", 5);
        Screen screen = launchWithBothRows();
        tapLivingRoom(screen);
        waitForFullList(screen);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        network.failSessions("tv1", 4);
        tapLivingRoom(screen);
        waitForFullList(screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Display not supported", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void devicesThatChangeAreRenamedOrRemoved() {
        network.put("tv3", "a0:b1:c2:d3:e4:09", "Kitchen TV", LOCAL, WCAST);
        Screen screen = Screen.launch();
        screen.waitFor("three rows", () -> screen.rowCount() == 3);

        // A rename updates the row, losing session availability removes tv2, and removing
        // WhisperCast leaves tv3 with no service, so it is removed; only Den TV remains.
        network.rename("tv1", "Den TV");
        screen.waitFor("the new name", () -> screen.hasRow("Den TV"));
        network.setSessionAvailability("tv2", false);
        screen.waitFor("the busy device gone", () -> !screen.hasRow("Office display"));
        network.removeService("tv3", WCAST);
        screen.waitFor("the device without service gone", () -> !screen.hasRow("Kitchen TV"));
        assertEquals(1, screen.rowCount());
    }

    @Test
    public void cloudDevicesShowOnlyWhileTheSwitchIsOn() {
        // A cloud-only device stays hidden while the switch is off, even after discovery has
        // finished.
        network.put("tv4", "a0:b1:c2:d3:e4:06", "Cloud TV", new String[] {"cloud"}, COORD);
        Screen screen = launchWithBothRows();
        screen.advance(SimulatedNetwork.DISCOVERY_MS);
        assertFalse(screen.hasRow("Cloud TV"));

        // The switch lives in the summary view; each click flips whether cloud devices are shown.
        Switch cloudSwitch = (Switch) screen.summaryView().findViewById(R.id.switch_show_cloud_devices);
        cloudSwitch.performClick();
        screen.waitFor("the cloud device", () -> screen.hasRow("Cloud TV"));
        // The widget icon is visible only on the cloud device's row.
        assertEquals(View.VISIBLE, screen.view(screen.row("Cloud TV"))
                .findViewById(R.id.widget_icon).getVisibility());
        assertEquals(View.GONE, screen.view(screen.row("Living room TV"))
                .findViewById(R.id.widget_icon).getVisibility());

        cloudSwitch.performClick();
        screen.waitFor("the cloud device gone", () -> !screen.hasRow("Cloud TV"));
        assertEquals(2, screen.rowCount());
    }

    /**
     * Looks for any registered receiver whose class name contains "WifiListener".
     */
    private boolean listensToWifi() {
        for (ShadowApplication.Wrapper wrapper
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver.getClass().getName().contains("WifiListener")) {
                return true;
            }
        }
        return false;
    }

    private boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void pauseResumeAndDestroyReleaseAndRestoreTheirParts() {
        Screen screen = launchWithBothRows();
        // Pausing unregisters the Wi-Fi receiver. A preference change and 130 s of clock time
        // while paused produce neither a preference callback nor a search.
        screen.controller.pause();
        assertFalse(listensToWifi());
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().getSharedPreferences("CdsSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("DISPLAY_CLOUD_DEVICES", true).commit();
        screen.advance(130000);
        assertFalse(logged("CdsSettingsStateManager", "onSharedPreferenceChanged"));
        assertFalse(logged("CdsSettingsStateManager", "Issuing registrar search"));

        // Resuming registers the receiver again and issues a search.
        screen.controller.resume();
        assertTrue(listensToWifi());
        screen.waitFor("a search", () -> logged("CdsSettingsStateManager", "Issuing registrar search"));

        // A full teardown leaves exactly one unbound service connection, and later network changes
        // log nothing from either listener, so their callbacks are detached.
        screen.controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getUnboundServiceConnections().size());
        ShadowLog.clear();
        network.rename("tv1", "Den TV");
        network.setSessionAvailability("tv2", false);
        // settle lets any work posted by the changes run before the logs are checked.
        screen.settle();
        assertTrue(ShadowLog.getLogsForTag("CdsRegistrarListener").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("CdsConnectionListener").isEmpty());
    }
}
