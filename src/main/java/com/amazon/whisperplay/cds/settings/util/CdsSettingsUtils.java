/*
 * Static helpers with no state of their own: fixed answers for the cloud-device toggle, a one-shot
 * write of a system setting, string checks against enum constant names, and null-tolerant string
 * forms of the four state enums for log lines. Only disableHdcpOnce reaches the platform, through
 * the caller's Context; the other helpers can be called in any order and from any thread.
 */
package com.amazon.whisperplay.cds.settings.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsSelectedDeviceState;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsUIState;

/**
 * Settings defaults, the one-time HDCP switch, and the checks and log names for the state enums.
 */
public class CdsSettingsUtils {

    /**
     * Tag for the error line logged when the HDCP setting cannot be written.
     */
    private static final String TAG = "CdsSettingsUtils";
    /**
     * System setting read by the mirroring source: 1 means the next session is set up without HDCP.
     */
    private static final String DISABLE_HDCP_ONCE_SETTING = "cds_disable_hdcp_once";

    /**
     * Always returns false, so a caller that takes this as the starting value shows the cloud
     * toggle off.
     */
    public static boolean getCloudDeviceToggleDefaultValue() {
        return false;
    }

    /**
     * Always true; no condition is checked.
     */
    public static boolean isCloudDeviceToggleAllowed() {
        return true;
    }

    /**
     * @return whether the one-time flag was written.
     */
    public static boolean disableHdcpOnce(Context context) {
        // Settings.System.putInt reports whether the write went through, and the SecurityException
        // Android throws when the app may not write system settings is turned into false, so
        // callers only ever see a boolean.
        try {
            return Settings.System.putInt(context.getContentResolver(), DISABLE_HDCP_ONCE_SETTING, 1);
        } catch (SecurityException e) {
            Log.e(TAG, "Not allowed to write " + DISABLE_HDCP_ONCE_SETTING, e);
            return false;
        }
    }

    /**
     * Exact, case-sensitive match on constant names: "SEARCHING" passes, "searching" does not, and
     * null never equals a name, so it returns false.
     */
    public static boolean isValidUIStateValue(String value) {
        for (CdsUIState state : CdsUIState.values()) {
            if (state.name().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule for selected-device states; for example "BOGUS" or null returns false.
     */
    public static boolean isValidSelectedDeviceStateValue(String value) {
        for (CdsSelectedDeviceState state : CdsSelectedDeviceState.values()) {
            if (state.name().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the enum's own getStringValue instead of name(); null gives a placeholder, so a log
     * line built from it never throws.
     */
    public static String getUIStateString(CdsUIState state) {
        return state == null ? "<null ui state>" : state.getStringValue();
    }

    public static String getSelectedDeviceStateString(CdsSelectedDeviceState state) {
        return state == null ? "<null device state>" : state.getStringValue();
    }

    /**
     * These two use name(), so the text is the constant's identifier, such as CONNECTED.
     */
    public static String getConnectionStateString(ConnectionState state) {
        return state == null ? "<null connection state>" : state.name();
    }

    public static String getSessionStateString(WhisperCastState state) {
        return state == null ? "<null session state>" : state.name();
    }
}
