/*
 * Contract through which the listeners report per-device changes. Callers pass null for any state
 * or Boolean argument their event does not carry. serviceChanged's slots are in the order cloud
 * coordination, local coordination, WhisperCast.
 */
package com.amazon.whisperplay.cds.settings.listeners;

import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperplay.cds.settings.mgr.DeviceModel;

import java.util.Collection;

public interface IDeviceStateChangedListener {

    public static final int FAILED_ERROR_HDCP_FAILED = 4;

    void deviceChanged(Device dev, ConnectionState state, WhisperCastState wcState,
            Boolean availableForSession, int errorcode);

    void serviceChanged(Device dev, Boolean hasCoordServCloud, Boolean hasCoordServLocal,
            Boolean hasWcastService);

    void finishSyncState(Device dev, Collection<DeviceModel> devices, ConnectionState state,
            WhisperCastState wcState);
}
