/*
 * Manages the WhisperLink connections for a CDS settings component. It hosts a callback server
 * whose two processors pass registrar and source-service events to the device-state listener. It
 * finds coordination-sink and WhisperCast devices through the registrar and starts or stops
 * mirroring on the local CDS source service. Connect and mirror calls run as one-shot worker
 * tasks, while state syncs and a self-rescheduling coordination verify run on a private
 * HandlerThread. Those handler tasks block on mPlatformAvailableLock until
 * onWhisperPlayCoreConnected has started the callback server, and give up once stopHandler sets
 * mHandlerStopped. startHandler must run before startStateSync or immediateRequestVerify, since
 * both post only through mHandler.
 */
package com.amazon.whisperplay.cds.settings.mgr.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.whisperlink.cds.CDSWhisperCastSourceService;
import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.cds.settings.listeners.CdsConnectionListener;
import com.amazon.whisperplay.cds.settings.listeners.CdsRegistrarListener;
import com.amazon.whisperplay.cds.settings.listeners.IDeviceStateChangedListener;
import com.amazon.whisperplay.cds.settings.mgr.DeviceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;

/**
 * Each instance owns its own callback server, handler thread and cached source-service
 * description; only the constants are static.
 */
public class CdsWPConnectionManager {
    private static final String TAG = "CdsWPConnectionManager";

    private static final int CONNECTION_RETRY_ATTEMPTS = 3;
    /**
     * Pause between connect attempts in ConnectionRetrier. With MAX_RETRIES of 3, one connect can
     * sleep up to 3 x 1000 = 3000 ms before giving up.
     */
    private static final int CONNECTION_RETRY_MS = 1000;
    /**
     * Retries after the first attempt, so each connectWithRetries call here tries at most 4 times.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * After each finished sync or verify, the next coordination verify is posted this far ahead,
     * 60 s.
     */
    private static final long COORDINATION_VERIFY_TIMER_MS = 60000L;
    private static final String HANDLER_THREAD_NAME = "CdsWPConnectionManagerHandlerThread";

    /**
     * Registrar filter keeping descriptions with this service id; the sync uses it for the
     * WhisperCast device list.
     */
    private static final DescriptionFilter WHISPERCAST_ID_FILTER = new SimpleFilter.ServiceIdFilter(
            "amzn.wcast");
    /**
     * Service id filter for coordination-sink devices, used by both the sync task and the periodic
     * verify.
     */
    private static final DescriptionFilter COORD_SINK_ID_FILTER = new SimpleFilter.ServiceIdFilter(
            "amzn.crdsnk");
    /**
     * Route keys counted as local; a device is kept only if its route map holds at least one of
     * them. Double-brace initialization fills an anonymous HashSet subclass once, at class load.
     */
    private static final Set<String> CDS_TRANSPORTS_LOCAL = new HashSet<String>() {
        {
            add("wfd");
            add("inet");
        }
    };
    /**
     * Route keys counted as cloud; it is kept apart from the local set so sync can flag cloud
     * reachability separately.
     */
    private static final Set<String> CDS_TRANSPORTS_CLOUD = new HashSet<String>() {
        {
            add("cloud");
        }
    };
    /**
     * Union of the local and cloud keys. Static initializers run in textual order, so both source
     * sets are already filled when this one copies them.
     */
    private static final Set<String> CDS_TRANSPORTS_ALL = new HashSet<String>() {
        {
            addAll(CDS_TRANSPORTS_LOCAL);
            addAll(CDS_TRANSPORTS_CLOUD);
        }
    };

    /**
     * Handed to both callback processors and called with finishSyncState at the end of each sync.
     * When it is null, onWhisperPlayCoreConnected returns without starting anything.
     */
    private IDeviceStateChangedListener mDeviceStateChangedListener;

    // callback
    private WPServer mCallbackHandler;
    /**
     * Set true only after the callback server has started and both listener registrations were
     * attempted. Handler tasks wait on mPlatformAvailableLock until it is true.
     */
    private volatile boolean mPlatformAvailable = false;
    /**
     * Guards mPlatformAvailable, mHandlerStopped and the handler fields. It is also the monitor
     * that handler tasks wait on and that onWhisperPlayCoreConnected and stopHandler notify.
     */
    private Object mPlatformAvailableLock = new Object();

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Set by stopHandler so that tasks blocked waiting for the platform return instead of running
     * on a quit thread.
     */
    private volatile boolean mHandlerStopped = false;

    // for caching local device's CDS source service.
    private Description mCDSSourceServiceDescription;

	// Protected by mRegistrarCallbackLock
	private Object mRegistrarCallbackLock = new Object();
	/**
	 * Becomes true once removeRegistrarListener has removed the callback. addRegistrarListener
	 * checks it under the same lock, so a late registration from the connect worker is skipped
	 * after teardown.
	 */
	private volatile boolean mRegistrarCallbackCleared = false;
	
	// Protected by mConnectionCallbackLock
	private Object mConnectionCallbackLock = new Object();
	/**
	 * Same rule as the registrar flag: set by removeConnectionListener and checked by
	 * addConnectionListener under mConnectionCallbackLock.
	 */
	private volatile boolean mConnectionCallbackCleared = false;

    /**
     * True from startStateSync until the posted sync task has reported to the listener.
     */
    private AtomicBoolean mSyncingState = new AtomicBoolean(false);

    /**
     * One shared instance, so removeCallbacks on it drops any pending verify before a new one is
     * queued.
     */
    private Runnable mConnectionVerifier = new VerifyCoordinationRunnable();


    /**
     * Only stores the listener and builds the Thrift client factory. No thread, server or
     * connection starts until startHandler and onWhisperPlayCoreConnected are called.
     */
    public CdsWPConnectionManager(IDeviceStateChangedListener deviceStateChangedListener) {
        mDeviceStateChangedListener = deviceStateChangedListener;
        cdsWhisperCastSourceServiceClientFactory = new CDSWhisperCastSourceService.Client.Factory();
    }

    /**
     * Replaces any pending delayed verify with one that runs as soon as the handler thread is
     * free; that verify then reschedules itself 60 s later. Nothing is posted while mHandler is
     * null.
     */
    public void immediateRequestVerify() {
        Log.d(TAG, "immediateRequestVerify");
        synchronized (mPlatformAvailableLock) {
            if (mHandler != null) {
                clearScheduledVerifyCalls();
                Log.d(TAG, "posting coordination sink verify message with no delay");
                mHandler.post(mConnectionVerifier);
            }
        }
    }

    public boolean isSyncingState() {
        return mSyncingState.get();
    }

    /**
     * Returns at once, because server start and listener registration happen on a worker thread.
     * Callers must not assume the platform is available when this returns.
     */
    public void onWhisperPlayCoreConnected() {
        Log.d(TAG, "Enter onWhisperPlayCoreConnected");
        if (mDeviceStateChangedListener == null) {
            Log.i(TAG, "onWhisperPlayCoreConnected -- listener is null");
            return;
        }
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Starting callback handlers");
                    // start call back handler
                    mCallbackHandler = WhisperLinkUtil
                            .createDefaultServer(
                                    new WPProcessor[] {
                                            new CdsRegistrarListener(mDeviceStateChangedListener),
                                            new CdsConnectionListener(mDeviceStateChangedListener) },
                                    6);
                    // The registrations below fetch their callbacks from this server's processors,
                    // so the server is created and started before either listener is added.
                    mCallbackHandler.start();

                    // Each add method catches its own TException, so a failed registration still
                    // lets the platform flag below be set.
                    addConnectionListener();
                    addRegistrarListener();
                    // notifyAll wakes every sync or verify task blocked in wait on the handler
                    // thread, so they can proceed.
                    synchronized (mPlatformAvailableLock) {
                        mPlatformAvailable = true;
                        mPlatformAvailableLock.notifyAll();
                    }
                }
                catch (TException e) {
                    // If the server fails to start, mPlatformAvailable stays false and handler
                    // tasks keep waiting until stopHandler wakes them.
                    Log.e(TAG, "Failed to start callback handler.", e);
                }
            }
        });
        Log.d(TAG, "Exit onWhisperPlayCoreConnected");
    }

    /**
     * Creates a fresh HandlerThread on each call and clears the stop flag, so the manager can be
     * restarted after stopHandler.
     */
    public void startHandler() {
        Log.d(TAG, "startHandler");
        synchronized (mPlatformAvailableLock) {
            mHandlerStopped = false;
            mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
    }

    /**
     * Runs on a worker thread. It resolves the target by its CDS id through the registrar,
     * connects to the local source service with retries, and asks it to mirror to that device. A
     * missing target returns without calling exceptionRunnable; only Thrift failures invoke it.
     */
    public void startMirroring(final DeviceModel targetDeviceModel, final Runnable exceptionRunnable) {
        Log.i(TAG, "Starting mirroring session");
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                // The lookup happens before any source-service connection, so an unknown target
                // costs no connect attempts.
                Device targetDevice = getDeviceFromRegistrarByCdsId(targetDeviceModel
                        .getDeviceMAC());
                if (targetDevice == null) {
                    Log.e(TAG, "Registrar cannot find device");
                    // bail
                    return;
                }

                Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client> connection = null;
                try {
                    Device localDevice = WhisperLinkUtil
                            .getLocalDevice(false);
                    connection = new Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>(
                            localDevice, getCDSSourceDescription(localDevice),
                            cdsWhisperCastSourceServiceClientFactory);

                    CDSWhisperCastSourceService.Iface client = new ConnectionRetrier<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>()
                            .connectWithRetries(connection, MAX_RETRIES, CONNECTION_RETRY_MS);

                    // A fixed quality value passed unchanged to startMirrorScreenSession.
                    int quality = 3;
                    client.startMirrorScreenSession(targetDevice, quality);

                } catch (TException e) {
                    Log.e(TAG, "Connect error", e);
                    if (exceptionRunnable != null) {
                        exceptionRunnable.run();
                    }
                } finally {
                    // Every call here opens a fresh connection, so it is closed whether the call
                    // succeeded or threw.
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        });
    }
    
    /**
     * The flag is set before posting, so isSyncingState reads true immediately; the posted task
     * clears it after reporting.
     */
    public void startStateSync() {
    	mSyncingState.set(true);
        syncStateFromRegistarAndService();
    }

    /**
     * Same connect-with-retries path as startMirroring, but it needs no registrar lookup because
     * stopSession takes no target.
     */
    public void stopMirroringSession(final Runnable exceptionRunnable) {
        Log.i(TAG, "Stopping mirroring session");
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client> connection = null;
                try {
                    Device localDevice = WhisperLinkUtil
                            .getLocalDevice(false);
                    connection = new Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>(
                            localDevice, getCDSSourceDescription(localDevice),
                            cdsWhisperCastSourceServiceClientFactory);

                    CDSWhisperCastSourceService.Iface client = new ConnectionRetrier<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>()
                            .connectWithRetries(connection, MAX_RETRIES, CONNECTION_RETRY_MS);

                    client.stopSession();

                } catch (TException e) {
                    Log.e(TAG, "Connect error", e);
                    if (exceptionRunnable != null) {
                        exceptionRunnable.run();
                    }
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        });
    }

    /**
     * Must follow startHandler, since mHandlerThread is dereferenced without a check. The flag is
     * set and waiters are notified under the lock, so a task blocked in wait wakes, sees
     * mHandlerStopped in its finally block, and returns. HandlerThread.quit drops messages still
     * queued, including a pending verify.
     */
    public void stopHandler() {
        Log.d(TAG, "stopHandler");
        synchronized (mPlatformAvailableLock) {
            mHandlerStopped = true;
            mHandlerThread.quit();
            mHandlerThread = null;
            mPlatformAvailableLock.notifyAll();
        }
    }

    /**
     * Unregisters both callbacks before stopping the server. It does nothing if the server never
     * started or was already torn down.
     */
    public void teardownWhisperplayConnections() {
        if (mCallbackHandler != null) {
            cleanupCallbackHandler();
            mCallbackHandler.stop();
            mCallbackHandler = null;
        }
    }
    //================= private
    private void addConnectionListener() {
        // Registers this server's connection callback with the local source service, over a
        // connection opened with retries. The mConnectionCallbackCleared check under the lock
        // keeps it from re-adding a callback that teardown already removed.
        Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client> connection = null;

        try {
            Device localDevice = WhisperLinkUtil.getLocalDevice(false);
            connection = new Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>(
                    localDevice, getCDSSourceDescription(localDevice),
                    cdsWhisperCastSourceServiceClientFactory);

            CDSWhisperCastSourceService.Iface client = new ConnectionRetrier<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>()
                    .connectWithRetries(connection, MAX_RETRIES, CONNECTION_RETRY_MS);

            if (mCallbackHandler != null) {
            	synchronized (mConnectionCallbackLock) {
            		if (!mConnectionCallbackCleared) {
		                // add the callbacks to the source service
		                client.addStatusListener(((WPCallback) mCallbackHandler
		                        .findProcessor(CdsConnectionListener.class))
		                        .getRegisteredCallback());
            		} else {
            			Log.i(TAG, "addConnectionListener -- skipping because callback already cleared");
            		}
            	}
            } else {
            	Log.i(TAG, "addConnectionListener -- skipping because callback handler was null");
            }
        }
        catch (TException e) {
            Log.e(TAG, "Connect error", e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * The cleared flag is set only after removeStatusListener returns. If that call throws, the
     * flag stays false and the catch below just logs.
     */
    private void removeConnectionListener() {
        Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client> connection = null;
        try {
            Device localDevice = WhisperLinkUtil.getLocalDevice(false);
            connection = new Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>(
                    localDevice, getCDSSourceDescription(localDevice),
                    cdsWhisperCastSourceServiceClientFactory);

            CDSWhisperCastSourceService.Iface client = new ConnectionRetrier<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>()
                    .connectWithRetries(connection, MAX_RETRIES, CONNECTION_RETRY_MS);

            if (mCallbackHandler != null) {
            	synchronized (mConnectionCallbackLock) {
	                // remove the callbacks to the source service
	                client.removeStatusListener(((WPCallback) mCallbackHandler
	                        .findProcessor(CdsConnectionListener.class)).getRegisteredCallback());
	                mConnectionCallbackCleared = true;
            	}
            } else {
            	Log.i(TAG, "removeConnectionListener -- skipping because callback handler was null");
            }
        } catch (TException e) {
            Log.e(TAG, "Connect error", e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Uses two try levels: the outer one catches failure to get the registrar connection, the
     * inner one catches failure of connect or addRegistrarListener. The inner finally closes the
     * connection either way.
     */
    private void addRegistrarListener() {
        Registrar.Iface registrar;
        try {
            Connection<Registrar.Iface, Registrar.Client> regConn =
                    WhisperLinkUtil.getRegistrarConnection();
            try {
                registrar = regConn.connect();
                if (mCallbackHandler != null) {
                	synchronized (mRegistrarCallbackLock) {
                		if (!mRegistrarCallbackCleared) {
		                    // add the callback to the Registrar
		                    registrar.addRegistrarListener(
		                        ((WPCallback) mCallbackHandler
		                            .findProcessor(
		                                CdsRegistrarListener.class))
		                            .getRegisteredCallback());
                		} else {
                			Log.i(TAG, "addRegistrarListener -- skipping because callback already cleared");
                		}
                	}
                } else {
                	Log.i(TAG, "addRegistrarListener -- skipping callback handler was null");
                }
            } catch (TException e) {
                Log.e(TAG, "Registrar connect error", e);
            } finally {
                regConn.close();
            }
        } catch (TException e) {
            Log.e(TAG, "Error getting registrar connection", e);
        }
    }

    /**
     * Mirrors addRegistrarListener. Setting mRegistrarCallbackCleared inside the same lock means a
     * concurrent add either finishes first or sees the flag and skips.
     */
    private void removeRegistrarListener() {
        Registrar.Iface registrar;
        try {
            Connection<Registrar.Iface, Registrar.Client> regConn = WhisperLinkUtil
                    .getRegistrarConnection();
            try {
                registrar = regConn.connect();
                if (mCallbackHandler != null) {
                	synchronized (mRegistrarCallbackLock) {
                		registrar.removeRegistrarListener(((WPCallback) mCallbackHandler
                				.findProcessor(CdsRegistrarListener.class)).getRegisteredCallback());
                		mRegistrarCallbackCleared = true;
                	}
                } else {
                	Log.i(TAG, "removeRegistrarListener -- skipping callback handler was null");
                }
            } catch (TException e) {
                Log.e(TAG, "Registrar connect error", e);
            } finally {
                regConn.close();
            }
        } catch (TException e) {
            Log.e(TAG, "Error getting registrar connection", e);
        }
    }

    /**
     * The registrar listener is removed first, then the connection listener. Both look up their
     * callbacks through mCallbackHandler, so the server is stopped only after them.
     */
    private void cleanupCallbackHandler() {
        Log.d(TAG, "Enter cleanupCallbackHandler");
        removeRegistrarListener();
        removeConnectionListener();
        mCallbackHandler.stop();
        Log.d(TAG, "Exit cleanupCallbackHandler");
    }

    /**
     * Requires mHandler to be non-null. It removes only queued copies of mConnectionVerifier, not
     * one already running.
     */
    private void clearScheduledVerifyCalls() {
        Log.d(TAG, "clearing scheduled verify calls");
        mHandler.removeCallbacks(mConnectionVerifier);
    }

    /**
     * Example: with keys {"wfd","inet"}, a device whose routes hold only "cloud" gives false and
     * one holding "inet" gives true. A device without routes set is always rejected.
     */
    private boolean deviceHasViableRoute(Device dev, Set<String> viableRouteKeys) {
        if (dev.isSetRoutes()) {
            Map<String, Route> routes = dev.getRoutes();
            for (String key : viableRouteKeys) {
                if (routes.containsKey(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The attempt count is numRetries + 1. With 3 retries, attempts 1 to 3 fail and sleep, and the
     * failure on attempt 4 (current 4 > 3) is rethrown. Negative arguments are clamped to 0,
     * giving a single attempt or no pause.
     */
    private class ConnectionRetrier<N, T extends TServiceClient> {
        public N connectWithRetries(Connection<N, T> conn, int numRetries, long millisToRetry)
                throws TException {

            if (numRetries < 0) {
                numRetries = 0;
            }

            if (millisToRetry < 0) {
                millisToRetry = 0;
            }
            int current = 0;
            while (true) {
                ++current;
                try {
                    Log.d(TAG, "connectWithRetries: attempt " + current);
                    return conn.connect();
                }
                catch (TException e) {
                    Log.d(TAG, "connectWithRetries: Attempt failed." + e);
                    if (current > numRetries) {
                        throw e;
                    }
                    Log.d(TAG, "connectWithRetries: retrying...");
                    try {
                        // An interrupt during the pause is swallowed, and the loop starts the next
                        // attempt at once.
                        Thread.sleep(millisToRetry);
                    }
                    catch (InterruptedException ie) {}
                }
            }
        }
    };

    /**
     * @return the Device from the registrar for the given CDS Id, or null if it is not available
     */
    private Device getDeviceFromRegistrarByCdsId(String targetdeviceID) {
        // An empty list, no matching CDS id and a Thrift error all return null. startMirroring
        // treats null as a reason to stop before connecting.
        Device dev = null;
        Connection<Registrar.Iface, Registrar.Client> regConn = null;
        try {
            regConn = WhisperLinkUtil.getRegistrarConnection(true);
            Registrar.Iface registrarClient = regConn.getClient();
            List<Device> devList = registrarClient.getKnownDevices(null);
            if (devList == null || devList.isEmpty()) {
                Log.e(TAG, "Failed to find device from the registrar -- "
                        + "known devices list null or empty");
                return null;
            } else {
                dev = WPDeviceUtil.findDeviceByCdsId(devList, targetdeviceID);
                if (dev == null) {
                    Log.e(TAG, "Failed to find device from the registrar --"
                            + " findDeviceByCdsId returned null");
                	// The per-device dump of uuid and CDS id is built only when debug logging is
                	// enabled for this tag.
                	if (Log.isLoggable(TAG, Log.DEBUG)) {
                		Log.d(TAG, "was querying for device " + targetdeviceID);
                		Log.d(TAG, "device list contents:");
                    	for (Device d: devList) {
                    		Log.d(TAG, "[ " + d.getUuid() + " / " + d.getCdsId() + "]");
                    	}
                	}
                }
            }
        } catch (TException e) {
            Log.e(TAG, "Failed to find device from the registrar.", e);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
            	Log.d(TAG, "was querying for device " + targetdeviceID);
        	}
            return null;
        } finally {
            if (regConn != null) {
                regConn.close();
            }
        }
        return dev;
    }

    /**
     * Queries the registrar with the service filter, then keeps only devices reachable over one of
     * the given route keys. A null or empty key set returns an immutable empty list without
     * calling the registrar, so callers copy the result before adding to it.
     */
    private List<Device> getKnownDevicesOnTransports(Registrar.Iface registrar,
            DescriptionFilter filter, Set<String> viableRouteKeys) throws TException {
        List<Device> knownDevicesOnViableRoutes;
        if (viableRouteKeys != null && !viableRouteKeys.isEmpty()) {
            List<Device> knownDevices = registrar.getKnownDevices(filter);
            knownDevicesOnViableRoutes = new ArrayList<Device>();
            for (Device dev : knownDevices) {
                if (deviceHasViableRoute(dev, viableRouteKeys)) {
                    knownDevicesOnViableRoutes.add(dev);
                }
            }
        } else {
            knownDevicesOnViableRoutes = Collections.emptyList();
        }
        return knownDevicesOnViableRoutes;
    }

    /**
     * Posts one sync task with no delay; when mHandler is null nothing is posted.
     */
    private void syncStateFromRegistarAndService() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "syncStateFromRegistarAndService run start");
                    // Blocks the handler thread until the platform is available. wait releases the
                    // lock, so onWhisperPlayCoreConnected and stopHandler can take it to notify.
                    synchronized (mPlatformAvailableLock) {
                        if (mHandlerStopped) {
                            Log.d(TAG, "connection manager is stopping -- "
                                    + "early return from syncStateFromRegistarAndService");
                            return;
                        }
                        while (!mPlatformAvailable) {
                            try {
                                mPlatformAvailableLock.wait();
                            }  catch (InterruptedException e) {
                                // an interrupted wait gives up on this sync
                                return;
                            } finally {
                                // A return from finally overrides both a normal wake-up and the
                                // catch, so any wake while stopping ends the task.
                                if (mHandlerStopped) {
                                    Log.d(TAG, "connection manager is stopping -- "
                                            + "early return from syncStateFromRegistarAndService");
                                    return;
                                }
                            }
                        }
                    }
                    // These lists are filled from the registrar block below. If that block throws,
                    // they stay empty and the sync still queries and reports the service state.
                    List<Device> coordLocalList = new ArrayList<Device>();
                    List<Device> coordCloudList = new ArrayList<Device>();
                    List<Device> wcastList = new ArrayList<Device>();
                    List<DeviceModel> dmList = new ArrayList<DeviceModel>();
                    Device activeDevice = null;
                    ConnectionState connState = null;
                    WhisperCastState mirrorState = null;

                    try {
                        Connection<Registrar.Iface, Registrar.Client> regConn =
                                WhisperLinkUtil.getRegistrarConnection();
                        try {
                            Registrar.Iface registrar = regConn.connect();
                            // scan for whispercast devices
                            List<Device> regWhisperCastList = getKnownDevicesOnTransports(registrar,
                                    WHISPERCAST_ID_FILTER, CDS_TRANSPORTS_LOCAL);
                            // scan for coordination sink devices
                            List<Device> regCoordinationLocalList = getKnownDevicesOnTransports(
                                    registrar, COORD_SINK_ID_FILTER, CDS_TRANSPORTS_LOCAL);
                            // The cloud and all-transport queries reuse the same registrar
                            // connection. The all list, local plus cloud, is used only for the
                            // verify call below.
                            List<Device> regCoordinationCloudList = getKnownDevicesOnTransports(
                                    registrar, COORD_SINK_ID_FILTER, CDS_TRANSPORTS_CLOUD);
                            List<Device> regCoordinationAllList = getKnownDevicesOnTransports(
                                    registrar, COORD_SINK_ID_FILTER, CDS_TRANSPORTS_ALL);

                            wcastList.addAll(regWhisperCastList);
                            coordLocalList.addAll(regCoordinationLocalList);
                            coordCloudList.addAll(regCoordinationCloudList);

                            Log.d(TAG,
                                    "Number of devices supporting Coordination service (local):"
                                    + ((coordLocalList != null) ? coordLocalList.size() : 0));

                            Log.d(TAG,
                                    "Number of devices supporting Coordination service (cloud):"
                                    + ((coordCloudList != null) ? coordCloudList.size() : 0));

                            Log.d(TAG,
                                    "Number of devices supporting WhisperCast:"
                                    + ((wcastList != null) ? wcastList.size() : 0));

                            // call verify on any Coordination Sink services
                            Log.d(TAG, "Calling verify on Coordination Service devices.");
                            // Here verify runs on the local-plus-cloud list, while the periodic
                            // verify covers only local routes.
                            registrar.verifyConnectivity(regCoordinationAllList);

                        } finally {
                            regConn.close();
                        }
                    } catch (TException e) {
                        // A registrar failure does not stop the sync: the source service is still
                        // queried and the listener is still called with whatever lists were
                        // gathered.
                        Log.e(TAG, "Failed to start Registrar listener.", e);
                    }

                    Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client> connection = null;

                    try {
                        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
                        connection = new Connection<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>(
                                localDevice, getCDSSourceDescription(localDevice),
                                cdsWhisperCastSourceServiceClientFactory);

                        CDSWhisperCastSourceService.Iface client = new ConnectionRetrier<CDSWhisperCastSourceService.Iface, CDSWhisperCastSourceService.Client>()
                                .connectWithRetries(connection, MAX_RETRIES,
                                        CONNECTION_RETRY_MS);
                        // attempt to get the state from the service
                        try {
                            // A TApplicationException leaves the later state fields null. For
                            // example, if getWhisperCastState throws, connState is kept but
                            // mirrorState and activeDevice stay null. Any other TException goes to
                            // the outer catch and skips building the model list entirely.
                            connState = client.getConnectionState();
                            mirrorState = client.getWhisperCastState();
                            activeDevice = client.getConnectedDevice();
                        } catch (TApplicationException e) {
                            Log.d(TAG, "TApplicationException reading service state: " + e);
                        }

                        // load the found devices into the device model list
                        // add to the model list, merging as required
                        for (Device d : coordLocalList) {
                            // Each local coordination entry creates a new model without checking
                            // dmList, and the local device itself is left out.
                            if (!WhisperLinkUtil.isLocalDevice(d)) {
                                String mac = d.getCdsId();
                                String friendlyName = d.getFriendlyName();
                                DeviceModel dm = new DeviceModel(mac, friendlyName);
                                dm.setCoordinationServiceLocalStatus(true);
                                Log.d(TAG, "Syncing with model: " + dm);
                                dmList.add(dm);
                            } else {
                                Log.d(TAG, "Skipping local device");
                            }
                        }

                        // add coordination cloud devices.
                        for (Device d : coordCloudList) {
                            if (!WhisperLinkUtil.isLocalDevice(d)) {
                                // Merges by CDS id: a device found both locally and in the cloud
                                // ends up as one model with both coordination flags set.
                                boolean found = false;
                                DeviceModel dm = null;
                                for (DeviceModel oldModel : dmList) {
                                    if (oldModel.matchesDeviceMAC(d.getCdsId())) {
                                        dm = oldModel;
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    String mac = d.getCdsId();
                                    String friendlyName = d.getFriendlyName();
                                    dm = new DeviceModel(mac, friendlyName);
                                    dmList.add(dm);
                                }
                                dm.setCoordinationServiceCloudStatus(true);
                            } else {
                                Log.d(TAG, "Skipping local device");
                            }
                        }

                        // add whisper cast devices.
                        for (Device d : wcastList) {
                            // Example: a device reported only as WhisperCast gets a new model with
                            // just the WhisperCast flag. A device already listed as a coordination
                            // sink gains the flag on its existing model.
                            if (!WhisperLinkUtil.isLocalDevice(d)) {
                                boolean found = false;
                                DeviceModel dm = null;
                                for (DeviceModel oldModel : dmList) {
                                    if (oldModel.matchesDeviceMAC(d.getCdsId())) {
                                        dm = oldModel;
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    String mac = d.getCdsId();
                                    String friendlyName = d.getFriendlyName();
                                    dm = new DeviceModel(mac, friendlyName);
                                    dmList.add(dm);
                                }
                                dm.setWhisperCastServiceStatus(true);
                            } else {
                                Log.d(TAG, "Skipping local device");
                            }
                        }

                        for (DeviceModel dm : dmList) {
                            Log.d(TAG, "Syncing with model: " + dm);
                        }
                    }
                    catch (TException e) {
                        Log.e(TAG, "Connect error", e);
                    } finally {
                        if (connection != null) {
                            connection.close();
                        }
                    }


                    // report results back to the listener
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Updating active device: " + activeDevice);
                    }

                    boolean foundActiveInModelList = false;
                    // When the connected device has a CDS id but discovery did not find it, it is
                    // appended as a model with no service flags set. The reported list therefore
                    // always holds the active device in that case.
                    if (activeDevice != null && activeDevice.getCdsId() != null) {
                        for (DeviceModel dm : dmList) {
                            if (dm.matchesDeviceMAC(activeDevice.getCdsId())) {
                                foundActiveInModelList = true;
                                break;
                            }
                        }
                        if (!foundActiveInModelList) {
                            String mac = activeDevice.getCdsId();
                            String friendlyName = activeDevice.getFriendlyName();
                            DeviceModel activeDeviceModel = new DeviceModel(mac, friendlyName);
                            dmList.add(activeDeviceModel);
                        }
                    }

                    // Called even after failures, with empty lists or null states. The syncing
                    // flag is cleared only afterwards, so isSyncingState stays true while the
                    // listener runs.
                    mDeviceStateChangedListener.finishSyncState(activeDevice, dmList, connState,
                        mirrorState);
                    mSyncingState.set(false);
                    // Each completed sync restarts the 60 s verify cycle from now.
                    verifyCoordinationServiceSinkDevicesAfterDelay();
                    Log.d(TAG, "syncStateFromRegistarAndService run end");
                }
            }, 0);
        }
    }

    /**
     * Clearing first keeps repeated scheduling from stacking copies of the verifier in the queue.
     */
    private void verifyCoordinationServiceSinkDevicesAfterDelay() {
        Log.d(TAG, "verifyCoordinationServiceSinkDevicesAfterDelay");
        clearScheduledVerifyCalls();
        Log.d(TAG, "scheduling coordination sink verify in " + COORDINATION_VERIFY_TIMER_MS
                + " ms");
        mHandler.postDelayed(mConnectionVerifier, COORDINATION_VERIFY_TIMER_MS);
    }

    /**
     * Posted either at once or 60 s ahead. It waits for the platform as the sync task does, asks
     * the registrar to verify local coordination sinks, then reschedules itself.
     */
    private class VerifyCoordinationRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "verifying coordination sink devices");
            synchronized (mPlatformAvailableLock) {
                if (mHandlerStopped) {
                    Log.d(TAG, "connection manager is stopping -- "
                            + "early return from verify coordination");
                    return;
                }
                while (!mPlatformAvailable) {
                    try {
                        mPlatformAvailableLock.wait();
                    }
                    catch (InterruptedException e) {
                        // an interrupted wait gives up on this verify
                        return;
                    } finally {
                        if (mHandlerStopped) {
                            Log.d(TAG, "connection manager is stopping -- "
                                    + "early return from verify coordination");
                            return;
                        }
                    }
                }
            }

            try {
                Connection<Registrar.Iface, Registrar.Client> regConn =
                        WhisperLinkUtil.getRegistrarConnection();
                try {
                    Registrar.Iface registrar = regConn.connect();
                    // scan for coordination sink devices
                    List<Device> regCoordinationList = getKnownDevicesOnTransports(registrar,
                            COORD_SINK_ID_FILTER, CDS_TRANSPORTS_LOCAL);

                    // No verify call is made when the registrar reports no local coordination
                    // devices.
                    if (regCoordinationList == null || regCoordinationList.size() < 1) {
                        Log.d(TAG, "Coord Verify timer -- found no Coordination Service devices.");
                    } else {
                        Log.d(TAG, "Calling verify on Coordination Service devices."
                                + " Registered devices: "
                                + ((regCoordinationList != null) ? regCoordinationList.size() : 0));
                        registrar.verifyConnectivity(regCoordinationList);
                    }

                } finally {
                    regConn.close();
                }
            } catch (TException e) {
                Log.e(TAG, "Failed to start Registrar listener.", e);
            }

            /*
             * This must loop, regardless of failure above, so that a one-off failure will not stop
             * future connection checks
             */
            verifyCoordinationServiceSinkDevicesAfterDelay();
        }
    }

    /**
     * Looks up the local source-service description on first use and caches it; later calls return
     * the cache whatever dev is passed. A null lookup result is not cached, so the next call looks
     * up again.
     */
    private Description getCDSSourceDescription(
            final Device dev) {
        if (mCDSSourceServiceDescription == null) {
            final DescriptionFilter filter = new SimpleFilter.ServiceIdDeviceFilter(
                    "amzn.wcsrc", dev);
            mCDSSourceServiceDescription = WhisperLinkUtil
                    .quickDescriptionLookup(filter);
        }
        return mCDSSourceServiceDescription;
    }

    /**
     * Built once in the constructor and shared by every Connection to the local source service.
     */
    private CDSWhisperCastSourceService.Client.Factory cdsWhisperCastSourceServiceClientFactory;
}
