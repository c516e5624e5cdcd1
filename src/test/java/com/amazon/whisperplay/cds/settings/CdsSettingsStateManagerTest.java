/*
 * Drives a real CdsSettingsStateManager through its listener callbacks (finishSyncState,
 * deviceChanged and serviceChanged) and the cloud preference, with no screen attached. Any
 * callback that hands work to the shared worker thread is followed by drain, and the listing is
 * read only after that. The simulated network is reset before each test, so no state carries over
 * between tests.
 */
package com.amazon.whisperplay.cds.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.sim.SimulatedNetwork;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperplay.cds.settings.mgr.DeviceModel;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsSelectedDeviceState;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsUIState;
import com.amazon.whisperplay.cds.settings.mgr.impl.CdsSettingsStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The state manager's rules: which states it enters, which devices it keeps, and how the
 * connection and session states map to the selected device's state.
 */
@RunWith(RobolectricTestRunner.class)
public class CdsSettingsStateManagerTest {

    private static final String TV = "a0:b1:c2:d3:e4:03";
    private static final String CLOUD_TV = "a0:b1:c2:d3:e4:05";
    private static final String OTHER_TV = "a0:b1:c2:d3:e4:06";

    private CdsSettingsStateManager manager;

    @Before
    public void setUp() {
        SimulatedNetwork.reset();
        manager = new CdsSettingsStateManager();
    }

    /**
     * The cds id doubles as the MAC, and the Device has an empty route map.
     */
    private static Device device(String cdsId) {
        return new Device("uuid-" + cdsId, cdsId, "TV " + cdsId, new HashMap<String, Route>());
    }

    /**
     * Every model is marked with local coordination, so it counts as a local device and never as a
     * cloud-only one.
     */
    private static List<DeviceModel> models(String... cdsIds) {
        List<DeviceModel> models = new ArrayList<DeviceModel>();
        for (String cdsId : cdsIds) {
            DeviceModel model = new DeviceModel(cdsId, "TV " + cdsId);
            model.setCoordinationServiceLocalStatus(true);
            models.add(model);
        }
        return models;
    }

    /** Waits until the worker has done what was handed to it. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.runInWorker(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private List<String> listed() {
        List<String> macs = new ArrayList<String>();
        for (DeviceModel model : manager.getDiscoveredDevices()) {
            macs.add(model.getDeviceMAC());
        }
        return macs;
    }

    /**
     * commit writes the preference synchronously, and the listener is then called directly with
     * the changed key, so the manager reads the new value at once.
     */
    private void showCloud(boolean show) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("CdsSettings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("DISPLAY_CLOUD_DEVICES", show).commit();
        manager.onSharedPreferenceChanged(prefs, "DISPLAY_CLOUD_DEVICES");
    }

    @Test
    public void connectionAndSessionStatesMapToTheSelectedDeviceState() {
        // Each row gives a connection state, a session state and the expected device state. The
        // session only counts while CONNECTED (ACTIVE gives MIRRORING, TEARDOWN gives
        // DISCONNECTING, IDLE gives CONNECTING). INVITED with ACTIVE is still CONNECTING, and
        // AVAILABLE, UNKNOWN, FAILED or null all give IDLE.
        Object[][] cases = {
            {ConnectionState.CONNECTED, WhisperCastState.ACTIVE, CdsSelectedDeviceState.MIRRORING},
            {ConnectionState.CONNECTED, WhisperCastState.TEARDOWN, CdsSelectedDeviceState.DISCONNECTING},
            {ConnectionState.CONNECTED, WhisperCastState.IDLE, CdsSelectedDeviceState.CONNECTING},
            {ConnectionState.INVITED, WhisperCastState.ACTIVE, CdsSelectedDeviceState.CONNECTING},
            {ConnectionState.DISCOVERING, null, CdsSelectedDeviceState.DISCOVERING},
            {ConnectionState.AVAILABLE, WhisperCastState.ACTIVE, CdsSelectedDeviceState.IDLE},
            {ConnectionState.UNKNOWN, null, CdsSelectedDeviceState.IDLE},
            {ConnectionState.FAILED, null, CdsSelectedDeviceState.IDLE},
            {null, null, CdsSelectedDeviceState.IDLE},
        };
        for (Object[] c : cases) {
            manager.finishSyncState(device(TV), models(TV), (ConnectionState) c[0],
                    (WhisperCastState) c[1]);
            // Every case lands in DEVICE_SELECTED, including those whose device state is IDLE,
            // because the active device is in the synced list.
            assertEquals(CdsUIState.DEVICE_SELECTED, manager.getUiState());
            assertEquals(c[0] + "/" + c[1], c[2], manager.getSelectedDeviceState());
        }
    }

    @Test
    public void onlyAListedDeviceCanBeSelected() throws Exception {
        // This model has only cloud coordination, so it is a cloud device. It is not listed, which
        // is why the sync's active device is not selected and the UI stays INITIALIZING.
        DeviceModel cloudOnly = new DeviceModel(CLOUD_TV, "Cloud TV");
        cloudOnly.setCoordinationServiceCloudStatus(true);
        manager.finishSyncState(device(CLOUD_TV), Collections.singletonList(cloudOnly),
                ConnectionState.CONNECTED, WhisperCastState.ACTIVE);
        assertEquals(CdsUIState.INITIALIZING, manager.getUiState());
        assertTrue(listed().isEmpty());

        // A null active device only syncs the list, which holds TV alone.
        manager.finishSyncState(null, models(TV), null, null);
        // OTHER_TV is not in the list, so both the selection and its CONNECTED report are ignored.
        // drain runs twice so that work queued by the first worker task also finishes before the
        // checks.
        manager.selectDevice(OTHER_TV);
        manager.deviceChanged(device(OTHER_TV), ConnectionState.CONNECTED, null, null, 0);
        drain();
        drain();
        assertEquals(CdsUIState.INITIALIZING, manager.getUiState());
        assertNull(manager.getSelectedDeviceMAC());

        // The selected device stays, whatever its availability.
        manager.finishSyncState(device(TV), models(TV), ConnectionState.CONNECTED,
                WhisperCastState.ACTIVE);
        manager.deviceChanged(device(TV), null, null, false, 0);
        drain();
        assertEquals(TV, manager.getSelectedDeviceMAC());
        assertEquals(Collections.singletonList(TV), listed());
    }

    @Test
    public void serviceChangesAddKeepAndRemoveDevices() throws Exception {
        // The arguments are cloud coordination, local coordination and WhisperCast, with null
        // meaning no report; here TV gains local coordination and is listed.
        manager.serviceChanged(device(TV), null, true, null);
        drain();
        assertEquals(Collections.singletonList(TV), listed());

        // A change that adds one service and drops another only adds.
        manager.serviceChanged(device(TV), false, null, true);
        // TV loses local coordination but stays listed, because it still has the WhisperCast
        // service added just before.
        manager.serviceChanged(device(TV), null, false, null);
        drain();
        DeviceModel model = manager.getDiscoveredDevices().get(0);
        assertTrue(model.hasWhisperCastService());
        assertFalse(model.hasCoordinationService());

        // With WhisperCast gone, TV has no service left and is removed; a report for the unknown
        // OTHER_TV adds nothing.
        manager.serviceChanged(device(TV), null, null, false);
        manager.serviceChanged(device(OTHER_TV), null, false, null);
        drain();
        assertTrue(listed().isEmpty());
    }

    @Test
    public void cloudOnlyDevicesAreListedWhileTheSettingIsOn() throws Exception {
        // With the setting off, the cloud-only report leaves CLOUD_TV out, while TV is listed
        // through its local coordination.
        showCloud(false);
        manager.serviceChanged(device(CLOUD_TV), true, null, null);
        manager.serviceChanged(device(TV), true, true, null);
        drain();
        assertEquals(Collections.singletonList(TV), listed());

        showCloud(true);
        // With the setting on, the cloud-only report adds CLOUD_TV, giving two rows.
        manager.serviceChanged(device(CLOUD_TV), true, null, null);
        drain();
        assertEquals(2, listed().size());

        showCloud(false);
        // Read without drain, so turning the setting off hides the cloud device straight away.
        assertEquals(Collections.singletonList(TV), listed());

        // An unselected device reported unavailable for a session is removed.
        manager.deviceChanged(device(TV), null, null, false, 0);
        drain();
        assertTrue(listed().isEmpty());
    }
}
