/*
 * Checks the static layout helpers by joining four answers for a state into one string (status
 * text, button label, button visibility and spoken text), so each state's whole panel is compared
 * in a single assertion. It also covers a missing Context and the deellipsize helper.
 */
package com.amazon.whisperplay.cds.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsSelectedDeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the status panel shows for each selected-device state.
 */
@RunWith(RobolectricTestRunner.class)
public class CdsSettingsLayoutUtilsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Fields are joined with "|", so an empty field shows as two bars side by side; IDLE, for
     * example, gives "||gone|".
     */
    private String panel(CdsSelectedDeviceState state) {
        return CdsSettingsLayoutUtils.getStatusStringForDeviceState(ctx, state) + "|"
                + CdsSettingsLayoutUtils.getCancelButtonLabelForDeviceState(ctx, state) + "|"
                + (CdsSettingsLayoutUtils.getCancelButtonVisibilityForDeviceState(ctx, state)
                        == View.VISIBLE ? "shown" : "gone") + "|"
                + CdsSettingsLayoutUtils.getAccessibilityStringForDeviceState(ctx, state, "Den TV");
    }

    @Test
    public void eachStateHasItsStatusButtonAndSpokenText() {
        assertEquals("Connecting...|Cancel|shown|Connecting to Den TV",
                panel(CdsSelectedDeviceState.CONNECTING));
        // DISCOVERING has its own status text but uses CONNECTING's button label and spoken text.
        assertEquals("Discovering...|Cancel|shown|Connecting to Den TV",
                panel(CdsSelectedDeviceState.DISCOVERING));
        assertEquals("Mirroring|Disconnect|shown|Mirroring", panel(CdsSelectedDeviceState.MIRRORING));
        // DISCONNECTING shows a status, but its button label is empty and the button is gone.
        assertEquals("Disconnecting...||gone|Disconnecting",
                panel(CdsSelectedDeviceState.DISCONNECTING));
        assertEquals("||gone|", panel(CdsSelectedDeviceState.IDLE));
    }

    @Test
    public void noContextGivesEmptyTextAndNoButton() {
        // With a null Context no resource can be read, so even MIRRORING gives empty spoken text
        // and a GONE button.
        assertEquals("", CdsSettingsLayoutUtils.getAccessibilityStringForDeviceState(null,
                CdsSelectedDeviceState.MIRRORING, "Den TV"));
        assertEquals(View.GONE, CdsSettingsLayoutUtils.getCancelButtonVisibilityForDeviceState(
                null, CdsSelectedDeviceState.MIRRORING));
    }

    @Test
    public void deellipsizeDropsEveryRunOfThreeDots() {
        assertEquals("Searching", CdsSettingsLayoutUtils.deellipsize("Searching..."));
        // "a....b" loses its first three dots and keeps one; "a..b" has fewer than three dots in a
        // row and stays as it is.
        assertEquals("a.b", CdsSettingsLayoutUtils.deellipsize("a....b"));
        assertEquals("a..b", CdsSettingsLayoutUtils.deellipsize("a..b"));
    }
}
