/*
 * Checks that the two validators accept every constant's exact name and reject null, a lowercase
 * name and names they do not hold, so that callers can test a string before handing it to valueOf.
 */
package com.amazon.whisperplay.cds.settings.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsSelectedDeviceState;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsUIState;

import org.junit.Test;

/**
 * The checks that keep the fake manager's valueOf from throwing.
 */
public class CdsSettingsUtilsTest {

    @Test
    public void onlyAConstantsNameIsAValidState() {
        for (CdsUIState state : CdsUIState.values()) {
            assertTrue(CdsSettingsUtils.isValidUIStateValue(state.name()));
        }
        for (CdsSelectedDeviceState state : CdsSelectedDeviceState.values()) {
            assertTrue(CdsSettingsUtils.isValidSelectedDeviceStateValue(state.name()));
        }
        // Null must give false and must not throw; a name passes only when it matches a constant
        // of its own enum exactly, case included.
        assertFalse(CdsSettingsUtils.isValidUIStateValue(null));
        assertFalse(CdsSettingsUtils.isValidUIStateValue("searching"));
        assertFalse(CdsSettingsUtils.isValidUIStateValue("MIRRORING"));
        assertFalse(CdsSettingsUtils.isValidSelectedDeviceStateValue(null));
        assertFalse(CdsSettingsUtils.isValidSelectedDeviceStateValue("SEARCHING"));
    }
}
