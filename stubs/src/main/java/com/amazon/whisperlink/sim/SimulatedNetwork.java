/*
 * Stand-in for the WhisperLink platform and the display devices around this one: the local
 * device with its registrar and mirroring source service, and the remote devices that a run or a
 * test puts on the network, takes off, renames or changes. Callbacks and broadcasts go out on the
 * main thread, the sink's answers after a short delay, so they arrive in order.
 */
package com.amazon.whisperlink.sim;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.whisperlink.cds.CDSWhisperCastSourceService;
import com.amazon.whisperlink.cds.CDSWhisperCastStatusCb;
import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPProcessor;

import org.apache.thrift.TException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SimulatedNetwork {

    private static final String TAG = "SimulatedNetwork";
    public static final String REGISTRAR = "amzn.reg";
    public static final String SOURCE = "amzn.wcsrc";
    /** Time a sink takes to answer each step of a session. */
    public static final long SINK_STEP_MS = 500;
    /** Time a Wi-Fi Direct discovery round lasts. */
    public static final long DISCOVERY_MS = 2000;
    private static final List<String> EXPLORERS = Arrays.asList("cds", "mdns", "tcomm");
    private static final Object SESSION = new Object();

    private static SimulatedNetwork sInstance;

    private static class Node {
        Device device;
        final Set<String> services;
        int failCode = -1;

        Node(Device device, String... services) {
            this.device = device;
            this.services = new LinkedHashSet<String>(Arrays.asList(services));
        }
    }

    private interface Call<T> {
        void on(T callback) throws TException;
    }

    private final Handler mPlatform = new Handler(Looper.getMainLooper());
    private final Node mLocal = new Node(device("local-device", "02:00:00:00:00:00", "This device",
            "inet"), REGISTRAR, SOURCE);
    /** Devices on the network, and those the registrar knows, by uuid. */
    private final Map<String, Node> mNetwork = new LinkedHashMap<String, Node>();
    private final Map<String, Node> mKnown = new LinkedHashMap<String, Node>();
    private final Map<String, WPProcessor> mServed = new HashMap<String, WPProcessor>();
    private final List<Description> mRegistrarListeners = new ArrayList<Description>();
    private final List<Description> mStatusListeners = new ArrayList<Description>();
    private int mCallbackCount;
    private Context mContext;

    private ConnectionState mConnection = ConnectionState.AVAILABLE;
    private WhisperCastState mSession = WhisperCastState.IDLE;
    private Device mConnected;

    public final Registrar.Iface registrar = new SimRegistrar();
    public final CDSWhisperCastSourceService.Iface source = new SimSource();

    public static synchronized SimulatedNetwork get() {
        if (sInstance == null) {
            sInstance = new SimulatedNetwork();
        }
        return sInstance;
    }

    /** Starts over with an empty network. */
    public static synchronized SimulatedNetwork reset() {
        sInstance = new SimulatedNetwork();
        return sInstance;
    }

    // ---- what a run or a test does to the network

    /**
     * Puts a device on the network with the given routes ("wfd", "inet", "cloud") and services
     * ("amzn.wcast", "amzn.crdsnk"). The registrar knows it from then on; searches report it.
     */
    public synchronized Device put(String uuid, String cdsId, String friendlyName, String[] routes,
            String... services) {
        Node node = new Node(device(uuid, cdsId, friendlyName, routes), services);
        mNetwork.put(uuid, node);
        mKnown.put(uuid, node);
        return node.device;
    }

    /** The device leaves without a word; verifyConnectivity finds it gone. */
    public synchronized void takeOff(String uuid) {
        mNetwork.remove(uuid);
    }

    /** The device stops offering a service, and the registrar reports it removed. */
    public void removeService(String uuid, String sid) {
        Device device;
        synchronized (this) {
            Node node = node(uuid);
            if (node == null || !node.services.remove(sid)) {
                return;
            }
            device = node.device;
        }
        announce(device, sid, false);
    }

    /** The device takes a new name, and the registrar reports its services again. */
    public void rename(String uuid, String friendlyName) {
        Device device;
        List<String> services;
        synchronized (this) {
            Node node = node(uuid);
            Device old = node.device;
            node.device = new Device(old.getUuid(), old.getCdsId(), friendlyName, old.getRoutes());
            device = node.device;
            services = new ArrayList<String>(node.services);
        }
        for (String sid : services) {
            announce(device, sid, true);
        }
    }

    /** The device is or is no longer free for a session, as the source service reports. */
    public void setSessionAvailability(String uuid, boolean available) {
        Device device;
        synchronized (this) {
            device = node(uuid).device;
        }
        toStatusListeners(callback -> callback.onSessionAvailabilityChange(device, available));
    }

    /** Sessions to the device fail with this error code (4: HDCP); a negative code clears it. */
    public synchronized void failSessions(String uuid, int errorCode) {
        node(uuid).failCode = errorCode;
    }

    // ---- what the platform stand-ins use

    public synchronized void attach(Context context) {
        mContext = context;
    }

    public synchronized Device localDevice() {
        return mLocal.device;
    }

    /** Whether the device (this one when null) is on the network and offers the service. */
    public synchronized boolean offers(Device device, String sid) {
        Node node = device == null ? mLocal : node(device.getUuid());
        return node != null && node.services.contains(sid);
    }

    /** Registers a running server's callback and names it. */
    public synchronized Description serve(WPProcessor callback) {
        Description description = new Description("callback." + (++mCallbackCount));
        mServed.put(description.getSid(), callback);
        return description;
    }

    public synchronized void unserve(Description description) {
        mServed.remove(description.getSid());
    }

    // ---- internals

    private static Device device(String uuid, String cdsId, String friendlyName,
            String... routes) {
        Map<String, Route> routeMap = new LinkedHashMap<String, Route>();
        for (String route : routes) {
            routeMap.put(route, new Route());
        }
        return new Device(uuid, cdsId, friendlyName, routeMap);
    }

    private Node node(String uuid) {
        return mLocal.device.getUuid().equals(uuid) ? mLocal : mNetwork.get(uuid);
    }

    /** Which of the device's routes an explorer sees: Wi-Fi Direct, the LAN or the cloud. */
    private static boolean sees(String explorerId, Device device) {
        String route = "cds".equals(explorerId) ? "wfd" : "mdns".equals(explorerId) ? "inet"
                : "tcomm".equals(explorerId) ? "cloud" : null;
        return device.getRoutes().containsKey(route);
    }

    private static boolean isLocalExplorer(String explorerId) {
        return "cds".equals(explorerId) || "mdns".equals(explorerId);
    }

    /** Reports the service on each explorer that sees the device. */
    private void announce(Device device, String sid, boolean added) {
        for (String explorerId : EXPLORERS) {
            if (sees(explorerId, device)) {
                report(device, sid, explorerId, added);
            }
        }
    }

    private void report(Device device, String sid, String explorerId, boolean added) {
        toRegistrarListeners(callback -> {
            if (added) {
                callback.serviceAdded(device, new Description(sid), explorerId);
            } else {
                callback.serviceRemoved(device, new Description(sid), explorerId);
            }
        });
    }

    private void toRegistrarListeners(Call<RegistrarCb.Iface> call) {
        mPlatform.post(() -> dispatch(mRegistrarListeners, RegistrarCb.Iface.class, call));
    }

    private void toStatusListeners(Call<CDSWhisperCastStatusCb.Iface> call) {
        mPlatform.post(() -> dispatch(mStatusListeners, CDSWhisperCastStatusCb.Iface.class, call));
    }

    /** Calls each listener whose callback is still served; a failing one is logged. */
    private <T> void dispatch(List<Description> listeners, Class<T> type, Call<T> call) {
        List<T> callbacks = new ArrayList<T>();
        synchronized (this) {
            for (Description listener : listeners) {
                WPProcessor callback = mServed.get(listener.getSid());
                if (callback != null) {
                    callbacks.add(type.cast(callback.getProcessorImpl()));
                }
            }
        }
        for (T callback : callbacks) {
            try {
                call.on(callback);
            } catch (TException e) {
                Log.e(TAG, "Callback failed", e);
            }
        }
    }

    private synchronized boolean wifiEnabled() {
        return mContext != null
                && ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    private final Runnable mDiscoveryStopped =
            () -> broadcastDiscovery(WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);

    private synchronized void broadcastDiscovery(int state) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, state);
        mContext.sendBroadcast(intent);
    }

    private class SimRegistrar implements Registrar.Iface {

        @Override
        public void searchAll(DescriptionFilter filter, List<String> explorerIds, boolean loop) {
            // Local explorers find nothing while Wi-Fi is off; their search is a Wi-Fi Direct
            // discovery round, which the system announces.
            boolean wifi = wifiEnabled();
            boolean discovering = wifi
                    && explorerIds.stream().anyMatch(SimulatedNetwork::isLocalExplorer);
            if (discovering) {
                mPlatform.removeCallbacks(mDiscoveryStopped);
                mPlatform.post(() -> broadcastDiscovery(WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
            }
            synchronized (SimulatedNetwork.this) {
                mKnown.putAll(mNetwork);
                for (String explorerId : explorerIds) {
                    if (isLocalExplorer(explorerId) && !wifi) {
                        continue;
                    }
                    for (Node node : mNetwork.values()) {
                        for (String sid : node.services) {
                            if (sees(explorerId, node.device)
                                    && (filter == null || sid.equals(filter.getSid()))) {
                                report(node.device, sid, explorerId, true);
                            }
                        }
                    }
                    toRegistrarListeners(callback -> callback.searchComplete(explorerId));
                }
            }
            if (discovering) {
                mPlatform.postDelayed(mDiscoveryStopped, DISCOVERY_MS);
            }
        }

        @Override
        public List<Device> getKnownDevices(DescriptionFilter filter) {
            List<Device> devices = new ArrayList<Device>();
            synchronized (SimulatedNetwork.this) {
                for (Node node : mKnown.values()) {
                    if (filter == null || node.services.contains(filter.getSid())) {
                        devices.add(node.device);
                    }
                }
            }
            return devices;
        }

        @Override
        public void verifyConnectivity(List<Device> devices) {
            List<Node> gone = new ArrayList<Node>();
            synchronized (SimulatedNetwork.this) {
                for (Device device : devices) {
                    if (!mNetwork.containsKey(device.getUuid())) {
                        Node node = mKnown.remove(device.getUuid());
                        if (node != null) {
                            gone.add(node);
                        }
                    }
                }
            }
            for (Node node : gone) {
                for (String sid : node.services) {
                    announce(node.device, sid, false);
                }
            }
        }

        @Override
        public void addRegistrarListener(Description callback) {
            synchronized (SimulatedNetwork.this) {
                mRegistrarListeners.add(callback);
            }
        }

        @Override
        public void removeRegistrarListener(Description callback) {
            synchronized (SimulatedNetwork.this) {
                mRegistrarListeners.remove(callback);
            }
        }
    }

    private class SimSource implements CDSWhisperCastSourceService.Iface {

        @Override
        public ConnectionState getConnectionState() {
            synchronized (SimulatedNetwork.this) {
                return mConnection;
            }
        }

        @Override
        public WhisperCastState getWhisperCastState() {
            synchronized (SimulatedNetwork.this) {
                return mSession;
            }
        }

        @Override
        public Device getConnectedDevice() {
            synchronized (SimulatedNetwork.this) {
                return mConnected;
            }
        }

        /**
         * INVITED at once; after a step the sink answers: CONNECTED, then ACTIVE a step later,
         * or FAILED with the sink's error code (0 for a device that is not on the network).
         */
        @Override
        public void startMirrorScreenSession(final Device target, int quality) {
            final int failCode;
            synchronized (SimulatedNetwork.this) {
                Node node = mNetwork.get(target.getUuid());
                failCode = node == null ? 0 : node.failCode;
            }
            sessionStep(0, target, ConnectionState.INVITED, null, 0);
            if (failCode >= 0) {
                sessionStep(SINK_STEP_MS, null, ConnectionState.FAILED, null, failCode);
            } else {
                sessionStep(SINK_STEP_MS, target, ConnectionState.CONNECTED, null, 0);
                sessionStep(2 * SINK_STEP_MS, target, null, WhisperCastState.ACTIVE, 0);
            }
        }

        /**
         * Pending steps of the session end; the sink answers with TEARDOWN after a step, and the
         * source is AVAILABLE a step later.
         */
        @Override
        public void stopSession() {
            mPlatform.removeCallbacksAndMessages(SESSION);
            sessionStep(SINK_STEP_MS, getConnectedDevice(), null, WhisperCastState.TEARDOWN, 0);
            sessionStep(2 * SINK_STEP_MS, null, ConnectionState.AVAILABLE, null, 0);
        }

        /**
         * Moves the session to the given connection or session state with the device it is then
         * connected to, and reports the change about the device it concerns.
         */
        private void sessionStep(long delayMs, Device connected, ConnectionState connection,
                WhisperCastState session, int addInfo) {
            mPlatform.postDelayed(() -> {
                Device device;
                synchronized (SimulatedNetwork.this) {
                    device = connected != null ? connected : mConnected;
                    mConnected = connected;
                    if (connection != null) {
                        mConnection = connection;
                        mSession = WhisperCastState.IDLE;
                    } else {
                        mSession = session;
                    }
                }
                dispatch(mStatusListeners, CDSWhisperCastStatusCb.Iface.class, callback -> {
                    if (connection != null) {
                        callback.onConnectionStateChange(device, connection, addInfo);
                    } else {
                        callback.onWhisperCastStateChange(device, session, addInfo);
                    }
                });
            }, SESSION, delayMs);
        }

        @Override
        public void addStatusListener(Description callback) {
            synchronized (SimulatedNetwork.this) {
                mStatusListeners.add(callback);
            }
        }

        @Override
        public void removeStatusListener(Description callback) {
            synchronized (SimulatedNetwork.this) {
                mStatusListeners.remove(callback);
            }
        }
    }
}
