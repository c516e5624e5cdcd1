/*
 * Launches the settings screen in fake-manager mode and then drives it only through broadcasts
 * whose actions share one prefix, reading the result back through the Screen helper. send delivers
 * each broadcast and drains the main looper before returning, so every assertion sees the screen
 * after all handlers have run. The second test sends only malformed broadcasts and counts the fake
 * manager's log lines to show that each one was refused and changed nothing.
 */
package com.amazon.whisperplay.cds.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Fake manager mode: the launching intent's extra selects it, and broadcasts drive the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CdsFakeSettingsStateManagerTest {

    /**
     * send appends the action name, so "ACTION_ADD_DEVICE" becomes
     * "com.amazon.whisperplay.cds.settings.ACTION_ADD_DEVICE".
     */
    private static final String ACTION = "com.amazon.whisperplay.cds.settings.";

    private Screen screen;

    @Before
    public void setUp() {
        // A fresh screen for every test; the boolean extra is what switches it to the fake
        // manager.
        screen = Screen.launch(new Intent().putExtra("EXTRA_CDS_MANAGER_FAKE", true));
    }

    /**
     * Extras are taken as key/value pairs in order, so the count must be even; an odd count makes
     * extras[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private void send(String action, String... extras) {
        Intent intent = new Intent(ACTION + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receiver and any UI work it posts now, so the next line
        // does not race the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsDriveTheScreen() {
        send("ACTION_ADD_DEVICE", "EXTRA_DEVICE_FRIENDLY_NAME", "Den TV", "EXTRA_DEVICE_MAC", "m1");
        send("ACTION_ADD_DEVICE", "EXTRA_DEVICE_FRIENDLY_NAME", "Hall TV", "EXTRA_DEVICE_MAC", "m2");
        assertEquals(2, screen.rowCount());

        send("ACTION_SET_UI_STATE", "EXTRA_CDS_UI_STATE", "SEARCH_COMPLETED", "EXTRA_DEVICE_MAC", "");
        // The state is pushed to the screen by a separate publish broadcast before anything is
        // checked.
        send("ACTION_PUBLISH_ALL_STATES");
        assertTrue(screen.shown(R.id.buttonRefresh));

        send("ACTION_SET_UI_STATE", "EXTRA_CDS_UI_STATE", "DEVICE_SELECTED", "EXTRA_DEVICE_MAC", "m1");
        send("ACTION_SET_DEVICE_STATE", "EXTRA_CDS_SELECTED_DEVICE_STATE", "MIRRORING");
        send("ACTION_PUBLISH_ALL_STATES");
        assertTrue(screen.shown(R.id.mirroring_summary_selected));
        assertEquals("Den TV", screen.text(R.id.selected_device_title));
        assertEquals("Mirroring", screen.text(R.id.selected_device_summary));
        assertEquals("Disconnect", screen.text(R.id.cancel_button));
        // Once a device is selected, the other rows are hidden.
        assertFalse(screen.hasRow("Hall TV"));

        send("ACTION_SET_DEVICE_STATE", "EXTRA_CDS_SELECTED_DEVICE_STATE", "DISCONNECTING");
        // Publishing the device state alone is enough to change the summary.
        send("ACTION_PUBLISH_DEVICE_STATE");
        assertEquals("Disconnecting...", screen.text(R.id.selected_device_summary));

        send("ACTION_REMOVE_DEVICE", "EXTRA_DEVICE_MAC", "m1");
        assertFalse(screen.hasRow("Den TV"));
    }

    @Test
    public void invalidExtrasAreLoggedAndIgnored() {
        send("ACTION_ADD_DEVICE", "EXTRA_DEVICE_FRIENDLY_NAME", "Den TV");
        send("ACTION_REMOVE_DEVICE");
        send("ACTION_SET_UI_STATE", "EXTRA_CDS_UI_STATE", "SEARCHING");
        send("ACTION_SET_UI_STATE", "EXTRA_CDS_UI_STATE", "searching", "EXTRA_DEVICE_MAC", "");
        send("ACTION_SET_DEVICE_STATE", "EXTRA_CDS_SELECTED_DEVICE_STATE", "BOGUS");
        send("ACTION_SET_DEVICE_STATE");
        send("ACTION_PUBLISH_ALL_STATES");

        assertEquals(0, screen.rowCount());
        // The footer stays hidden because no UI state was ever accepted.
        assertFalse(screen.shown(R.id.footer));
        // A message counts if it starts with "Invalid" or contains "Invalid format", so 6 means
        // exactly one logged refusal per bad broadcast.
        long refused = ShadowLog.getLogsForTag("CdsFakeSettingsStateManager").stream()
                .filter(log -> log.msg.startsWith("Invalid") || log.msg.contains("Invalid format"))
                .count();
        assertEquals(6, refused);
    }
}
