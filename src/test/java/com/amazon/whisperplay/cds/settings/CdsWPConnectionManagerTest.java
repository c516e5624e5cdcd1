/*
 * Runs CdsWPConnectionManager against the simulated network, either inside a launched screen or on
 * its own with a recording listener. connect builds the manager, tells it the core is connected,
 * then starts its handler, and tearDown stops that handler so no periodic task outlives a test.
 * Results come from three places: the list captured by finishSyncState, log lines under the
 * manager's tag, and the simulated source's connection state.
 */
package com.amazon.whisperplay.cds.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.sim.SimulatedNetwork;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperplay.cds.settings.listeners.IDeviceStateChangedListener;
import com.amazon.whisperplay.cds.settings.mgr.DeviceModel;
import com.amazon.whisperplay.cds.settings.mgr.impl.CdsWPConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The connection manager's work: the periodic coordination-sink verify, the merging of the
 * registrar's lists and the retries towards the source service.
 */
@RunWith(RobolectricTestRunner.class)
public class CdsWPConnectionManagerTest {

    private SimulatedNetwork network;
    private CdsWPConnectionManager manager;
    /**
     * Released once per finishSyncState, so a test can wait with a timeout instead of sleeping.
     */
    private final Semaphore synced = new Semaphore(0);
    /**
     * Keyed by MAC, so a later model with the same MAC replaces the earlier one.
     */
    private final Map<String, DeviceModel> syncedModels = new HashMap<String, DeviceModel>();
    /**
     * Active device from the latest sync; null if none was reported.
     */
    private Device syncedActive;

    /** Takes what the manager reports, as CdsSettingsStateManager does. */
    private final IDeviceStateChangedListener listener = new IDeviceStateChangedListener() {
        @Override
        public void deviceChanged(Device dev, ConnectionState state, WhisperCastState wcState,
                Boolean availableForSession, int errorcode) {
        }

        @Override
        public void serviceChanged(Device dev, Boolean hasCoordServCloud,
                Boolean hasCoordServLocal, Boolean hasWcastService) {
        }

        @Override
        public void finishSyncState(Device dev, Collection<DeviceModel> devices,
                ConnectionState state, WhisperCastState wcState) {
            for (DeviceModel model : devices) {
                syncedModels.put(model.getDeviceMAC(), model);
            }
            syncedActive = dev;
            synced.release();
        }
    };

    @Before
    public void setUp() {
        network = SimulatedNetwork.reset();
        // Wi-Fi is reported as on for every test.
        Screen.wifi(true);
    }

    @After
    public void tearDown() {
        // Only tests that call connect build a manager; the first test works through the screen's
        // own manager.
        if (manager != null) {
            manager.stopHandler();
        }
    }

    /**
     * Counts exact matches of the whole message, not substrings.
     */
    private long logged(String message) {
        return ShadowLog.getLogsForTag("CdsWPConnectionManager").stream()
                .filter(log -> log.msg.equals(message)).count();
    }

    private void connect() {
        manager = new CdsWPConnectionManager(listener);
        // The core is reported connected before the handler starts; every test here uses this
        // order.
        manager.onWhisperPlayCoreConnected();
        manager.startHandler();
    }

    @Test
    public void verifyEveryMinuteRemovesADeviceThatIsGone() {
        // Two coordination-sink devices on the inet route, so both rows appear after launch.
        network.put("tv1", "a0:b1:c2:d3:e4:03", "Living room TV", new String[] {"inet"}, "amzn.crdsnk");
        network.put("tv2", "a0:b1:c2:d3:e4:05", "Office display", new String[] {"inet"}, "amzn.crdsnk");
        Screen screen = Screen.launch();
        screen.waitFor("both rows", () -> screen.rowCount() == 2);

        // After tv2 leaves, 30 s of clock time still shows two rows, and the row only goes once
        // 30000 + 30000 = 60000 ms have passed, in line with a once-a-minute verify.
        network.takeOff("tv2");
        screen.advance(30000);
        assertEquals(2, screen.rowCount());
        screen.advance(30000);
        screen.waitFor("the gone device removed", () -> !screen.hasRow("Office display"));
        assertTrue(screen.hasRow("Living room TV"));
    }

    @Test
    public void eachSyncRestartsTheOneVerifyChain() throws Exception {
        connect();
        // Two syncs back to back; the loop waits up to 5 s until both have logged their end line.
        manager.startStateSync();
        manager.startStateSync();
        long end = System.currentTimeMillis() + 5000;
        while (logged("syncStateFromRegistarAndService run end") < 2) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Clears the logs so that only verify runs after this point are counted.
        ShadowLog.clear();
        // 61 s covers one minute. If each sync had left its own chain running, there would be two
        // verify lines; one line shows that the second sync replaced the first chain. The 300 ms
        // sleep lets the verify log its line from off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Thread.sleep(300);
        assertEquals(1, logged("verifying coordination sink devices"));
    }

    @Test
    public void syncMergesTheListsByCdsIdAndAddsTheConnectedDevice() throws Exception {
        // tv1 has local and cloud coordination plus WhisperCast, tv2 has cloud coordination only,
        // tv3 has WhisperCast only on wfd, tv4 has coordination but is taken off, and tv5 has no
        // service but is given a session.
        network.put("tv1", "a0:b1:c2:d3:e4:03", "Living room TV", new String[] {"inet", "cloud"},
                "amzn.crdsnk", "amzn.wcast");
        network.put("tv2", "a0:b1:c2:d3:e4:06", "Cloud TV", new String[] {"cloud"}, "amzn.crdsnk");
        network.put("tv3", "a0:b1:c2:d3:e4:09", "Kitchen TV", new String[] {"wfd"}, "amzn.wcast");
        network.put("tv4", "a0:b1:c2:d3:e4:0a", "Hall TV", new String[] {"inet"}, "amzn.crdsnk");
        Device plain = network.put("tv5", "a0:b1:c2:d3:e4:0c", "Den TV", new String[] {"inet"});
        network.takeOff("tv4");
        network.source.startMirrorScreenSession(plain, 3);
        // Two seconds of main-looper time let the session with tv5 settle before the manager
        // syncs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        connect();
        manager.startStateSync();
        assertTrue(synced.tryAcquire(5, TimeUnit.SECONDS));

        // Five models, one per MAC: tv1 appears in several lists but is merged into one model, and
        // tv4 is still counted in this sync.
        assertEquals(5, syncedModels.size());
        DeviceModel both = syncedModels.get("a0:b1:c2:d3:e4:03");
        assertTrue(both.hasCoordinationServiceLocal() && both.hasCoordinationServiceCloud()
                && both.hasWhisperCastService());
        // Local coordination is present, so tv1 is not a cloud device even though it also has
        // cloud coordination.
        assertFalse(both.isCloudDevice());
        assertTrue(syncedModels.get("a0:b1:c2:d3:e4:06").isCloudDevice());
        DeviceModel cast = syncedModels.get("a0:b1:c2:d3:e4:09");
        assertTrue(cast.hasWhisperCastService() && !cast.hasCoordinationService());
        // tv5 is listed only because it is the connected device; it carries no service flags.
        DeviceModel connected = syncedModels.get("a0:b1:c2:d3:e4:0c");
        assertFalse(connected.hasWhisperCastService() || connected.hasCoordinationService());
        // getUuid returns the key given to network.put, "tv5".
        assertEquals("tv5", syncedActive.getUuid());
    }

    @Test
    public void startMirroringRetriesThenRecovers() throws Exception {
        Device tv = network.put("tv1", "a0:b1:c2:d3:e4:03", "Living room TV", new String[] {"inet"},
                "amzn.wcast");
        connect();
        CountDownLatch listening = new CountDownLatch(1);
        // Waits until the worker reaches this point, so the manager's startup work queued earlier
        // has run before the source is removed.
        ThreadUtils.runInWorker(listening::countDown);
        assertTrue(listening.await(5, TimeUnit.SECONDS));
        // Removes the source service from the local device, so the first connection attempts fail.
        network.removeService("local-device", SimulatedNetwork.SOURCE);
        ShadowLog.clear();
        CountDownLatch recovered = new CountDownLatch(1);
        // The callback fires once starting the mirroring has recovered; the wait is bounded at 10
        // s.
        manager.startMirroring(new DeviceModel(tv.getCdsId(), tv.getFriendlyName()),
                recovered::countDown);
        assertTrue(recovered.await(10, TimeUnit.SECONDS));

        List<String> attempts = new ArrayList<String>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("CdsWPConnectionManager")) {
            if (log.msg.startsWith("connectWithRetries: attempt")) {
                attempts.add(log.msg);
            }
        }
        // Exactly four logged attempts before recovery, and the source ends AVAILABLE rather than
        // CONNECTED.
        assertEquals(4, attempts.size());
        assertEquals(ConnectionState.AVAILABLE, network.source.getConnectionState());
    }
}
