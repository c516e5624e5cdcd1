/*
 * Keeps the state machine for a device-selection settings screen: it holds the discovered device
 * models keyed by device id, the UI state and the selected-device state, and reports every change
 * to registered listeners on the activity's UI thread. Activity lifecycle calls drive it. Create
 * binds the WhisperLink platform and a service. Resume registers Wi-Fi and P2P receivers and the
 * preference listener and starts periodic registrar searches; pause undoes these, and destroy
 * tears down the bindings. Device and service updates arrive as callbacks, are handed to worker
 * threads, and then go through synchronized methods that end in enterState, which refuses
 * DEVICE_SELECTED for a device with no model. Selecting a device starts mirroring through
 * CdsWPConnectionManager; a failure or teardown returns to an unselected state and restarts
 * searching.
 */
package com.amazon.whisperplay.cds.settings.mgr.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.cds.settings.listeners.IDeviceStateChangedListener;
import com.amazon.whisperplay.cds.settings.mgr.DeviceModel;
import com.amazon.whisperplay.cds.settings.mgr.ICdsLifecycleManager;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager;
import com.amazon.whisperplay.cds.settings.util.CdsSettingsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TException;

/**
 * This class is the state/UI manager for the Cds Settings page. It is responsible for:
 * <li>Updating the UI state, via the {@link ICdsUIStateManager} interface, that is reported
 * to the registered listeners</li>
 * <li>Receiving device and service changes from the {@link CdsWPConnectionManager} via
 * the {@link IDeviceStateChangedListener} interface</li>
 *
 */
public class CdsSettingsStateManager implements ICdsUIStateManager, IDeviceStateChangedListener,
        ICdsLifecycleManager, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "CdsSettingsStateManager";
    /**
     * Name of the private preferences file opened in setupPreferenceListener and
     * tearDownPreferenceListener; DISPLAY_CLOUD_KEY in it holds the boolean that controls whether
     * cloud devices are shown.
     */
    private static final String SHARED_PREFS_NAME = "CdsSettings";
    private static final String DISPLAY_CLOUD_KEY = "DISPLAY_CLOUD_DEVICES";

    /**
     * Delay before mSearcher runs again after a search: 120000 ms is two minutes.
     */
    private static final long SEARCH_INTERVAL_MILLIS = 120000;
    /**
     * Sentinel held by the three last-status fields until a broadcast reports a real state; it
     * matches none of the enabled, disabled, started or stopped constants that WifiListener
     * compares against, so an unknown status triggers none of those branches.
     */
    private static final int WIFI_CONNECTION_STATUS_UNKNOWN = -999;

    /**
     * Device models keyed by device id (getDeviceMAC, which is matched against Device.getCdsId).
     * Insertion order is kept, so getDiscoveredDevices returns devices in the order they were
     * added. Guarded by this object's monitor.
     */
    private LinkedHashMap<String, DeviceModel> mDeviceModels = new LinkedHashMap<String, DeviceModel>();
    private Activity mActivity;
    /**
     * Non-null only while mUIState is DEVICE_SELECTED; enterState refuses any other combination.
     */
    private String mSelectedDeviceMAC;


    /**
     * Initial states; enterAppropriateUnselectedState also returns to INITIALIZING whenever a
     * selection ends.
     */
    private CdsUIState mUIState = CdsUIState.INITIALIZING;
    private CdsSelectedDeviceState mSelectedDeviceState = CdsSelectedDeviceState.IDLE;

    // these states are used to derive the selected device state
    private ConnectionState mConnectionState;
    private WhisperCastState mCurrentSessionState;

    /**
     * Read only inside the listener notifiers, which iterate it under this object's monitor on the
     * UI thread.
     */
    private ArrayList<Listener> mListeners = new ArrayList<Listener>(1);
    /**
     * Last seen value of the cloud display preference. getAndSet in handleCloudDisplayChange acts
     * only when it flips. It starts false, so cloud devices are dropped until the preference is
     * read on resume.
     */
    private AtomicBoolean mLastCloudDisplayMode = new AtomicBoolean(false);
    /**
     * Gate checked by mSearcher and by the runnable built in doSearch; set on resume, in
     * setUpWPConnection and in restartSearchCycle, and cleared on pause and teardown.
     */
    private volatile boolean mKeepSearching = false;
    // Flag to track Wp core connection. i.e. platform services + ../bus
    private volatile boolean mWpCoreConnected = false;
    /**
     * Also one of the gates in mSearcher and in doSearch's runnable, so no registrar search is
     * issued while paused.
     */
    private volatile boolean mIsActive = false;  // tracks whether the activity is resumed

    /**
     * Last Wi-Fi state from WIFI_STATE_CHANGED_ACTION; read by checkForWifiDisabledState.
     */
    private int lastWifiStatus = WIFI_CONNECTION_STATUS_UNKNOWN;

    /**
     * Last P2P state; updateDiscoveryState consults the discovery status only when this is
     * WIFI_P2P_STATE_ENABLED.
     */
    private int lastWifiDirectStatus = WIFI_CONNECTION_STATUS_UNKNOWN;
    /**
     * Last P2P discovery status; handleDiscoveryStatus maps STARTED to SEARCHING and STOPPED to
     * SEARCH_COMPLETED.
     */
    private int lastWifiDirectDiscoveryStatus = WIFI_CONNECTION_STATUS_UNKNOWN;
    /**
     * Receiver for Wi-Fi and P2P state; null while unregistered, which
     * tearDownWifiConnectionListeners and enterAppropriateUnselectedState test.
     */
    private WifiListener mWifiListener;
    /**
     * Second receiver, for P2P discovery changes only; registered while P2P is on or its state is
     * not yet known, and null after P2P reports disabled.
     */
    private WifiListener mP2pDiscoveryListener;

    // Class to handle connection from WP activities to whisperplay core. i.e platform services
    // .. /bus
    private CdsWPConnectionManager mCdsWPConnectionManager =
            new CdsWPConnectionManager(CdsSettingsStateManager.this);

    /**
     * Must run before onActivityCreate, because the lifecycle methods use mActivity. It clears the
     * connection and search flags so that no search loop runs until the core connects again.
     */
    @Override
    public synchronized void initialize(Activity activity) {
        mActivity = activity;
        mWpCoreConnected = false;
        mKeepSearching = false;
    }

    @Override
    public synchronized void onActivityCreate() {
        Log.d(TAG, "onActivityCreate");

        // Connect whisperplay core i.e. platform services +...bus
        // Unbind in lifecycle manager onActivityDestroy() method.
        // Callback(s) set on WhisperLinkPlatform to get connection / disconnection
        // signals.
        WhisperLinkPlatform.bind(mActivity, whisperLinkPlatformListener);

        // Binds through the application context, with BIND_AUTO_CREATE, to the service matched by
        // this action; tearDownWPConnection unbinds from that same application context.
        Intent cdsServiceIntent = new Intent();
        cdsServiceIntent.setAction("com.amzn.startCDS");
        mActivity.getApplicationContext()
                .bindService(cdsServiceIntent, cdsServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public synchronized void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy");
        // Order matters: the connection manager is torn down first, then the platform and service
        // are unbound while mActivity is still set (tearDownWPConnection reads it), and only then
        // is mActivity cleared.
        mCdsWPConnectionManager.teardownWhisperplayConnections();
        tearDownWPConnection();
        // From here on every listener notification is dropped, because runOnActivityUiThread skips
        // a null activity.
        mActivity = null;
    }

    @Override
    public synchronized void onActivityPause() {
        Log.d(TAG, "onActivityPause");
        // Undoes onActivityResume. Clearing mKeepSearching and mIsActive and removing the pending
        // mSearcher stops the search loop, and a search runnable already handed to a worker
        // rechecks both flags and does nothing.
        tearDownWifiConnectionListeners();
        tearDownPreferenceListener();
        mKeepSearching = false;
        mIsActive = false;
        mSearchHandler.removeCallbacks(mSearcher);
        mCdsWPConnectionManager.stopHandler();
    }

    @Override
    public synchronized void onActivityRestart() {
        Log.d(TAG, "onActivityRestart");
    }

    @Override
    public synchronized void onActivityResume() {
        Log.d(TAG, "onActivityResume");
        // Unregistering first means a resume without a matching pause cannot register the
        // receivers twice.
        tearDownWifiConnectionListeners();
        mKeepSearching = true;
        mIsActive = true;
        // May enter WIFI_NOT_AVAILABLE at once if Wi-Fi is off.
        setupWifiConnectionListeners();
        // Also forces one read of the cloud preference, so mLastCloudDisplayMode is current before
        // searching starts.
        setupPreferenceListener();
        // When the core is already connected, for example on a resume after a pause, the loop is
        // restarted here; otherwise setUpWPConnection starts it once onConnected arrives.
        if (mWpCoreConnected) {
            Log.d(TAG, "WhisperPlayCore already connected. Issue search immediately");
            mSearchHandler.postDelayed(mSearcher, 0);
        }
        mCdsWPConnectionManager.startHandler();
        mCdsWPConnectionManager.startStateSync();
    }

    @Override
    public synchronized void onActivityStart() {
        Log.d(TAG, "onActivityStart");
    }

    @Override
    public synchronized void onActivityStop() {
        Log.d(TAG, "onActivityStop");
    }

    @Override
    public synchronized ArrayList<DeviceModel> getDiscoveredDevices() {
        // Returns a new list so callers can iterate without holding the lock while the map
        // changes; the DeviceModel objects in it are the same instances as in the map.
        ArrayList<DeviceModel> listCopy = new ArrayList<DeviceModel>();
        listCopy.addAll(mDeviceModels.values());
        return listCopy;
    }

    @Override
    public synchronized int getNumDiscoveredDevices() {
        return mDeviceModels.size();
    }

    @Override
    public synchronized String getSelectedDeviceMAC() {
        return mSelectedDeviceMAC;
    }

    @Override
    public synchronized CdsSelectedDeviceState getSelectedDeviceState() {
        return mSelectedDeviceState;
    }

    @Override
    public synchronized CdsUIState getUiState() {
        return mUIState;
    }

    @Override
    public synchronized void addListener(Listener l) {
        // ArrayList allows duplicates, so a listener added twice is notified twice; removeListener
        // removes one occurrence.
        mListeners.add(l);
    }

    @Override
    public synchronized void removeListener(Listener l) {
        mListeners.remove(l);
    }


    /**
     * Returns at once; marking the device DISCONNECTING and stopping the session both run on a
     * worker thread.
     */
    @Override
    public void endConnection() {
        // we only have a connection into the device to be closed if this is true:
        if (mUIState != CdsUIState.DEVICE_SELECTED) {
            Log.i(TAG, "Trying to end connection, but we're not in a DEVICE_SELECTED state.");
            return;
        }

        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                // let the listeners know that we're disconnecting
                enterState(CdsUIState.DEVICE_SELECTED, getSelectedDeviceMAC(),
                        CdsSelectedDeviceState.DISCONNECTING);
                // The Runnable given here goes to the connection manager; when it runs, it
                // requests a fresh state sync.
                mCdsWPConnectionManager.stopMirroringSession(new Runnable() {
                    @Override
                    public void run() {
                        mCdsWPConnectionManager.startStateSync();
                    }
                });
            }
        });
    }

    @Override
    public void selectDevice(final String deviceMAC) {
        // we only want to take action on this request if:
        // - we're not already in a DEVICE_SELECTED state.
        if (mUIState == CdsUIState.DEVICE_SELECTED) {
            // Selection is refused while any device is selected, whether connecting, mirroring or
            // disconnecting; the caller must end the connection first.
            Log.i(TAG,
                    "Trying to select device, but we're already in a DEVICE_SELECTED state.  Device state is:" +
                            mSelectedDeviceState);
            return;
        }

        // A null or empty id is refused before any worker is started.
        if (StringUtil.isEmpty(deviceMAC)) {
            Log.i(TAG, "Trying to select device but given empty or null argument");
            return;
        }

        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                // This Runnable is run when there is no model for the selected device or
                // when the mirroring attempt fails. It is responsibile for moving the state
                // machine back to a reasonable unselected state and restarting the search.
                Runnable recoverRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Returns to INITIALIZING and lets the Wi-Fi listener re-derive the
                        // unselected state from its last statuses.
                        enterAppropriateUnselectedState();

                        restartSearchCycle();
                    }
                };

                // Holding the monitor makes the state change and the model lookup a single step,
                // so the model cannot be removed between enterState and startMirroring.
                synchronized (CdsSettingsStateManager.this) {
                    // False when deviceMAC has no model; then nothing further happens and the UI
                    // state is left as it was.
                    boolean result = enterState(CdsUIState.DEVICE_SELECTED, deviceMAC,
                            CdsSelectedDeviceState.CONNECTING);

                    if (result) {
                        DeviceModel targetDeviceModel = getDeviceModel(deviceMAC);
                        if (targetDeviceModel != null) {
                            mCdsWPConnectionManager.startMirroring(targetDeviceModel, recoverRunnable);
                        } else {
                            recoverRunnable.run();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void startSearching() {
        // Ignored while a device is selected; otherwise it enters SEARCHING and reschedules
        // mSearcher at once, dropping any pending two-minute wait.
        if (mUIState == CdsUIState.DEVICE_SELECTED) {
            Log.i(TAG,
                    "Tried to restart search, but we have a device selected.  Device state is:" +
                            mSelectedDeviceState);
            return;
        }

        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                enterState(CdsUIState.SEARCHING);
                restartSearchCycle();
            }
        });
    }

    @Override
    public void deviceChanged(final Device device, final ConnectionState cState, final
    WhisperCastState
            sessionState, final Boolean available, final int errCode) {
        if (device == null) {
            Log.i(TAG, "deviceChanged called with null device.");
            return;
        }

        if (cState != null) {
            // The HDCP failure notice goes to the UI thread immediately and carries the model of
            // the currently selected device, not of the device in this update; that model is null
            // when nothing is selected.
            if (cState == ConnectionState.FAILED && errCode == FAILED_ERROR_HDCP_FAILED) {
                updateListenersDeviceFailedHDCP(getDeviceModel(mSelectedDeviceMAC));
            }
        }

        // The rest runs on a worker; only the id, name and states are passed on, so
        // doDeviceChanged never touches the Device object.
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                doDeviceChanged(device.getCdsId(), device.getFriendlyName(), cState, sessionState,
                        available);
            }
        });
    }

    @Override
    public void finishSyncState(Device activeDevice, Collection<DeviceModel> models,
                                ConnectionState cs, WhisperCastState ms) {
        synchronized (CdsSettingsStateManager.this) {
            // Reconciles the local map and states with a full snapshot. Example: the map holds {A,
            // B} and models is {B, C}; C is added, B keeps its existing entry, and A is removed at
            // the end.
            Log.d(TAG, String.format("finishSyncState: %s, %s, %s, %s",
                    activeDevice == null ? "<null device>" : activeDevice.getCdsId(),
                    models == null ? "<null device list>" : String.format
                            ("<device list of size %d>", models.size()),
                    CdsSettingsUtils.getConnectionStateString(cs),
                    CdsSettingsUtils.getSessionStateString(ms)));

            // Connection state is applied before session state so that updateSessionState sees the
            // new connection: cs=CONNECTED with ms=ACTIVE keeps ACTIVE, while cs=AVAILABLE forces
            // IDLE whatever ms is.
            updateConnectionState(cs);
            updateSessionState(ms);

            // We'll now iterate through 'models' to add / update those existing devices which
            // appear in 'models'. We'll be checking 'outgoingModelList' to find any entries
            // which didn't get moved over -- we'll remove them at the end.
            List<String> outgoingModelList = new ArrayList<String>(mDeviceModels.size());
            outgoingModelList.addAll(mDeviceModels.keySet());

            // doAddDevice skips ids already present, so an existing entry keeps its old
            // DeviceModel object. A cloud model dropped while cloud display is off still has its
            // id struck from outgoingModelList, so an existing entry with that id stays.
            for (DeviceModel dm : models) {
                doAddDevice(dm);
                outgoingModelList.remove(dm.getDeviceMAC());
            }

            // now establishing / maintaining our desired UI state:
            if (activeDevice == null) {
                // if we were showing an active device but there is no active device any
                // more, leave the selected state.
                if (mUIState == CdsUIState.DEVICE_SELECTED) {
                    enterAppropriateUnselectedState();
                }
            } else {
                // enterState refuses this if the active device has no model in the map, for
                // example a cloud device that was dropped; the UI state then stays unchanged.
                enterState(CdsUIState.DEVICE_SELECTED, activeDevice.getCdsId(),
                        getDeviceStateFromConnectionAndMirroringStates(mConnectionState,
                                mCurrentSessionState));
            }

            // Removals come last; an id that enterState already removed is simply not found by
            // doRemoveDevice.
            for (String obsoleteModel : outgoingModelList) {
                Log.d(TAG, "removing obsolete model: " + obsoleteModel);
                doRemoveDevice(obsoleteModel);
            }
        }
    }

    @Override
    public void serviceChanged(final Device device, final Boolean coordServiceCloud, final
    Boolean coordServiceLocal, final Boolean wcastService) {
        // The id and name are read from device on the worker thread.
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                doServiceChanged(device.getCdsId(), device.getFriendlyName(), coordServiceCloud,
                        coordServiceLocal, wcastService);
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called by SharedPreferences on every change and once directly from
        // setupPreferenceListener; other keys are ignored, and a missing value falls back to the
        // default from CdsSettingsUtils.
        Log.d(TAG, "onSharedPreferenceChanged: " + key);
        if (DISPLAY_CLOUD_KEY.equals(key)) {
            handleCloudDisplayChange(
                    sharedPreferences.getBoolean(key, CdsSettingsUtils.getCloudDeviceToggleDefaultValue()));
        }
    }

    /**
     * Every notifier below follows the same pattern: it switches to the activity's UI thread and
     * iterates the listeners under the monitor. It does nothing when mActivity is null, and it
     * sends the values captured when it was called, not the values current when the runnable runs.
     */
    private void updateListenersAddDevice(final DeviceModel dev) {
        runOnActivityUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                synchronized (CdsSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.deviceAdded(dev);
                    }
                }
            }
        });
    }

    /**
     * Sent for service changes on a model that is already in the map.
     */
    private void updateListenersChangeDevice(final DeviceModel dev) {
        runOnActivityUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                synchronized (CdsSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.deviceChanged(dev);
                    }
                }
            }
        });
    }

    /**
     * Sent only by doRemoveDevice, after the model has left the map.
     */
    private void updateListenersRemoveDevice(final DeviceModel dev) {
        runOnActivityUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                synchronized (CdsSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.deviceRemoved(dev);
                    }
                }
            }
        });

    }

    /**
     * dev is the model that was selected when the failure arrived, and may be null.
     */
    private void updateListenersDeviceFailedHDCP(final DeviceModel dev) {
        runOnActivityUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                synchronized (CdsSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.hdcpFailure(dev);
                    }
                }
            }
        });
    }

    /**
     * Sent by enterState before the UI state event.
     */
    private void updateListenersSelectedDeviceStateChanged(final CdsSelectedDeviceState
                                                                   deviceState) {
        runOnActivityUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                synchronized (CdsSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.selectedDeviceStateChanged(deviceState);
                    }
                }
            }
        });
    }

    /**
     * dev is the selected model and is null whenever the new state is not DEVICE_SELECTED, because
     * enterState looks up the then-null selected id.
     */
    private void updateListenersUiStateChanged(final CdsUIState uiState,
                                               final DeviceModel dev) {
        runOnActivityUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                synchronized (CdsSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.uiStateChanged(uiState, dev);
                    }
                }
            }
        });
    }

    private synchronized void doDeviceChanged(String devCdsId, String devFriendlyName,
                                              ConnectionState cs,
                                              WhisperCastState ms, final Boolean avail) {
        Log.d(TAG, String.format("deviceChanged. my state: %s, %s, %s, %s/%s; update: %s %s %s %s",
                CdsSettingsUtils.getConnectionStateString(mConnectionState),
                CdsSettingsUtils.getSessionStateString(mCurrentSessionState),
                CdsSettingsUtils.getSelectedDeviceStateString(mSelectedDeviceState),
                CdsSettingsUtils.getUIStateString(mUIState), mSelectedDeviceMAC,
                devCdsId, CdsSettingsUtils.getConnectionStateString(cs),
                CdsSettingsUtils.getSessionStateString(ms),
                avail == null ? "null avail" : avail));

        // True only for the device that is selected right now; availability updates for it skip
        // the branch below, so its model is never dropped because of an availability flag.
        boolean isCurrentDevice = mUIState == CdsUIState.DEVICE_SELECTED
                && mSelectedDeviceMAC != null
                && mSelectedDeviceMAC.equals(devCdsId);

        DeviceModel dm = getDeviceModel(devCdsId);
        // An availability update for any other device only adjusts that model; any connection or
        // session values in the same call are ignored.
        if (avail != null && !isCurrentDevice) {
            if (avail) {
                boolean newModel = false;
                if (dm == null) {
                    newModel = true;
                    dm = new DeviceModel(devCdsId, devFriendlyName);
                }

                dm.setSessionAvailability(true);

                // doAddDevice still applies the cloud filter and the duplicate check.
                if (newModel) {
                    doAddDevice(dm);
                }
            } else if (dm != null) {
                dm.setSessionAvailability(false);

                // With session availability now false, shouldIncludeDeviceModel returns false
                // unless the model matches the selected id, so the model is normally removed.
                if (!shouldIncludeDeviceModel(dm)) {
                    doRemoveDevice(devCdsId);
                }
            }
        } else {

            //
            // a connection state update is always taken; a session state update is only
            // taken for the selected device or when no device is selected.
            //
            if (cs != null) {
                // A connection update wins: ms in the same call is not applied directly, and
                // updateConnectionState resets the session to IDLE unless cs is CONNECTED.
                updateConnectionState(cs);
            } else if (ms != null && (isCurrentDevice || mUIState != CdsUIState.DEVICE_SELECTED)) {
                updateSessionState(ms);
            }

            // Example: the selected device reports cs=FAILED, so the state goes back to
            // INITIALIZING, the Wi-Fi listener re-derives the unselected state, and the search
            // restarts.
            if (cs == ConnectionState.FAILED || cs == ConnectionState.AVAILABLE
                    || ms == WhisperCastState.TEARDOWN) {
                // the connection failed or ended, state should be back to not selected
                if (mUIState == CdsUIState.DEVICE_SELECTED) {
                    enterAppropriateUnselectedState();
                    restartSearchCycle();
                }
            } else if (cs == ConnectionState.CONNECTED || cs == ConnectionState.DISCOVERING
                    || cs == ConnectionState.INVITED || (ms != null
                    && ms != WhisperCastState.TEARDOWN)) {
                // Any other progress signal selects devCdsId with a state derived from the stored
                // pair; for example INVITED gives CONNECTING, and a later ACTIVE session while
                // CONNECTED gives MIRRORING. enterState refuses the change if devCdsId has no
                // model.
                enterState(CdsUIState.DEVICE_SELECTED, devCdsId,
                        getDeviceStateFromConnectionAndMirroringStates(mConnectionState,
                                mCurrentSessionState));
            }
        }
    }

    private synchronized void doServiceChanged(String deviceCdsId, String deviceFriendlyName,
                                               Boolean coordServiceCloud,
                                               Boolean coordServiceLocal, Boolean wcastService) {

        Log.d(TAG,
                "doServiceChanged devId:" + deviceCdsId + " coordServ:" + coordServiceCloud +
                        " coordServLocal:" + coordServiceLocal + " wcastService" + wcastService);

        // addingService means at least one flag is true; removingService means at least one is
        // false, and nulls count as no change. Example: cloud=true, local=false sets both, adding
        // wins, and the false local flag is not applied.
        boolean addingService = coordServiceLocal != null && coordServiceLocal
                || wcastService != null && wcastService
                || coordServiceCloud != null && coordServiceCloud;
        boolean removingService = !((coordServiceLocal == null || coordServiceLocal)
                && (wcastService == null || wcastService)
                && (coordServiceCloud == null || coordServiceCloud));

        DeviceModel dm = getDeviceModel(deviceCdsId);
        // The name is refreshed before either branch, so the add or change event sent below
        // already carries it.
        if (dm != null && !dm.getFriendlyName().equals(deviceFriendlyName)) {
            dm.setFriendlyName(deviceFriendlyName);
        }

        if (addingService) {
            boolean newModel = false;
            if (dm == null) {
                // construct the appropriate model. Let other places filter out errant
                // cloud services.
                newModel = true;
                dm = new DeviceModel(deviceCdsId, deviceFriendlyName);
            }
            // Only true flags are applied here; a false flag in the same call is left as it was.
            if (coordServiceLocal != null && coordServiceLocal) {
                dm.setCoordinationServiceLocalStatus(true);
            }

            if (coordServiceCloud != null && coordServiceCloud) {
                dm.setCoordinationServiceCloudStatus(true);
            }

            if (wcastService != null && wcastService) {
                dm.setWhisperCastServiceStatus(true);
            }

            // A model already in the map gets a change event; a new one goes through doAddDevice
            // and its cloud filter.
            if (newModel) {
                doAddDevice(dm);
            } else {
                updateListenersChangeDevice(dm);
            }
        } else if (removingService) {
            if (dm == null) {
                Log.d(TAG, "Trying to perform 'remove service' on a device that doesn't exist.");
            } else {
                // In this branch every non-null flag is false, and only the first is applied, in
                // the order local, cloud, wcast. Example: local=null, cloud=false, wcast=false
                // clears only the cloud flag.
                if (coordServiceLocal != null) {
                    dm.setCoordinationServiceLocalStatus(false);
                } else if (coordServiceCloud != null) {
                    dm.setCoordinationServiceCloudStatus(false);
                    // verify the last remaining connection.
                    if (dm.hasCoordinationServiceLocal()) {
                        mCdsWPConnectionManager.immediateRequestVerify();
                    }
                } else if (wcastService != null) {
                    dm.setWhisperCastServiceStatus(false);
                    // verify the last remaining connection.
                    if (dm.hasCoordinationService()) {
                        mCdsWPConnectionManager.immediateRequestVerify();
                    }
                } else {
                    Log.w(TAG, "Something is really broken!  removing no service");
                }

                // The model stays listed, with a change event, while it is the selected device or
                // still has a qualifying service and session availability; otherwise it is
                // removed.
                if (!shouldIncludeDeviceModel(dm)) {
                    doRemoveDevice(dm.getDeviceMAC());
                } else {
                    updateListenersChangeDevice(dm);
                }
            }
        }
    }


    /**
     * Drops cloud models while cloud display is off, null ids, and ids already present; for those,
     * the first model stored is kept and no change event is sent. Stored models are announced only
     * outside DEVICE_SELECTED, but getDiscoveredDevices includes them either way.
     */
    protected synchronized void doAddDevice(DeviceModel model) {

        // ensure device is only cloud if appropriate.
        if (model.isCloudDevice() && !shouldDisplayCloudDevices()) {
            Log.d(TAG, "doAddDevice -- ignoring cloud device");
            return;
        }

        String newId = model.getDeviceMAC();
        if (newId != null) {
            if (mDeviceModels.containsKey(newId)) {
                Log.d(TAG, "doAddDevice -- tried to add duplicate device.");
            } else {
                Log.d(TAG, "doAddDevice adding " + newId);
                mDeviceModels.put(newId, model);

                // while a device is selected, don't notify the listeners about added devices.
                if (mUIState != CdsUIState.DEVICE_SELECTED) {
                    updateListenersAddDevice(model);
                } else {
                    Log.d(TAG, "doAddDevice -- device added, skipping update");
                }
            }
        }
    }

    /**
     * A null or unknown id does nothing and sends no event. Removing the selected device here
     * leaves the selection itself in place.
     */
    protected synchronized void doRemoveDevice(String cdsId) {
        if (cdsId != null) {
            DeviceModel model = mDeviceModels.remove(cdsId);
            if (model != null) {
                Log.d(TAG, "doRemoveDevice removing " + model.getDeviceMAC());
                updateListenersRemoveDevice(model);

                if (cdsId.equals(getSelectedDeviceMAC())) {
                    Log.d(TAG, "removed selected device");
                }
            }
        }
    }

    /**
     * INITIALIZING is the neutral unselected state. While the Wi-Fi listener is registered
     * (between resume and pause), it then moves the state to WIFI_NOT_AVAILABLE, SEARCHING or
     * SEARCH_COMPLETED from its last broadcasts; while paused the state stays INITIALIZING.
     */
    private synchronized void enterAppropriateUnselectedState() {
        enterState(CdsUIState.INITIALIZING);
        if (mWifiListener != null) {
            mWifiListener.updateDiscoveryState();
        }
    }

    /**
     * Any state other than CONNECTED also resets the session to IDLE, so an ACTIVE session cannot
     * outlive its connection.
     */
    private synchronized void updateConnectionState(ConnectionState cs) {
        mConnectionState = cs;
        if (mConnectionState != ConnectionState.CONNECTED) {
            mCurrentSessionState = WhisperCastState.IDLE;
        }
    }

    /**
     * A session update that arrives without a CONNECTED connection is stored as IDLE.
     */
    private synchronized void updateSessionState(WhisperCastState ms) {
        if (mConnectionState == ConnectionState.CONNECTED) {
            mCurrentSessionState = ms;
        } else {
            mCurrentSessionState = WhisperCastState.IDLE;
        }
    }

    /**
     * Maps UNKNOWN or AVAILABLE to IDLE, DISCOVERING to DISCOVERING and INVITED to CONNECTING.
     * CONNECTED with ACTIVE gives MIRRORING, with TEARDOWN gives DISCONNECTING, and with any other
     * session gives CONNECTING. Every other connection state, FAILED and null included, gives
     * IDLE.
     */
    private static CdsSelectedDeviceState getDeviceStateFromConnectionAndMirroringStates(
            ConnectionState cs, WhisperCastState ms) {
        CdsSelectedDeviceState ret;
        if (cs == ConnectionState.UNKNOWN || cs == ConnectionState.AVAILABLE) {
            ret = CdsSelectedDeviceState.IDLE;
        } else if (cs == ConnectionState.DISCOVERING) {
            ret = CdsSelectedDeviceState.DISCOVERING;
        } else if (cs == ConnectionState.INVITED) {
            ret = CdsSelectedDeviceState.CONNECTING;
        } else if (cs == ConnectionState.CONNECTED) {
            if (ms == WhisperCastState.ACTIVE) {
                ret = CdsSelectedDeviceState.MIRRORING;
            } else if (ms == WhisperCastState.TEARDOWN) {
                ret = CdsSelectedDeviceState.DISCONNECTING;
            } else {
                ret = CdsSelectedDeviceState.CONNECTING;
            }
        } else {
            ret = CdsSelectedDeviceState.IDLE;
        }

        Log.d(TAG, "getDeviceStateFromConnectionAndMirroringStates: "
                + CdsSettingsUtils.getConnectionStateString(cs)
                + ", " + CdsSettingsUtils.getSessionStateString(ms) + " -> "
                + ret.getStringValue());
        return ret;
    }

    //CHECKSTYLE:OFF
    private synchronized boolean enterState(CdsUIState newState) {
        // Shorthand for unselected states: no device and an IDLE device state, which the checks in
        // the full overload require.
        return enterState(newState, null, CdsSelectedDeviceState.IDLE);
    }

    /**
     * Returns false, changing and reporting nothing, for an invalid combination. On success it
     * always notifies listeners, even when nothing changed; two SEARCHING calls in a row each send
     * both events.
     */
    private synchronized boolean enterState(CdsUIState newUIState, String selectedDeviceMAC,
                                            CdsSelectedDeviceState newDevState) {
        //CHECKSTYLE:ON
        if (newUIState == CdsUIState.DEVICE_SELECTED) {
            // you cannot enter state DEVICE_SELECTED without a selected device MAC, or if that
            // device is not present in the deviceModels.
            DeviceModel deviceModel = getDeviceModel(selectedDeviceMAC);
            if (selectedDeviceMAC == null || deviceModel == null) {
                Log.d(TAG, String.format(
                        "enterState: Attempted to enter %s for invalid device MAC %s / model %s",
                        newUIState.getStringValue(), selectedDeviceMAC, deviceModel));
                return false;
            }
        } else {
            // if we're not in the DEVICE_SELECTED state, we have to have a null
            // selectedDeviceMAC
            if (selectedDeviceMAC != null || newDevState != CdsSelectedDeviceState.IDLE) {
                // Example: enterState(SEARCHING, "x", IDLE) is refused because a device id is
                // given.
                return false;
            }
        }

        Log.d(TAG, String.format("[%s, %s] -> [%s, %s]",
                mUIState.getStringValue(), mSelectedDeviceMAC,
                newUIState.getStringValue(), selectedDeviceMAC));
        // The previous id is kept to detect the end of a selection below.
        String oldSelectedDeviceMAC = mSelectedDeviceMAC;
        mSelectedDeviceMAC = selectedDeviceMAC;
        mUIState = newUIState;
        mSelectedDeviceState = newDevState;

        // if we're no longer in the DEVICE_SELECTED state, after having been in it, and
        // the device model which was selected should no longer be shown, we're going to
        // remove it.
        if (oldSelectedDeviceMAC != null && selectedDeviceMAC == null) {
            Log.d(TAG, "detected that we left a SELECTED state");
            // The fields are already updated, so shouldIncludeDeviceModel no longer treats this
            // device as selected. A device that stayed listed only because it was selected, for
            // example one whose session availability went false while mirroring, is removed now.
            DeviceModel outgoingDeviceModel = getDeviceModel(oldSelectedDeviceMAC);

            Log.d(TAG, "outgoing device model: " + outgoingDeviceModel);
            if (outgoingDeviceModel != null && !shouldIncludeDeviceModel(outgoingDeviceModel)) {
                Log.d(TAG, "removing outgoing device");
                doRemoveDevice(outgoingDeviceModel.getDeviceMAC());
            } else {
                Log.d(TAG, "Decided NOT to remove outgoing device");
            }
        }

        // Listeners receive the selected-device state first, then the UI state with the selected
        // model, which is null when nothing is selected.
        DeviceModel devModel = getDeviceModel(selectedDeviceMAC);
        updateListenersSelectedDeviceStateChanged(mSelectedDeviceState);
        updateListenersUiStateChanged(mUIState, devModel);

        return true;
    }

    private void handleCloudDisplayChange(boolean newValue) {
        // getAndSet makes this a no-op when the value did not change, as in the forced call made
        // on every resume. Turning display on adds nothing directly; it requests a state sync so
        // that cloud models are offered again.
        if (newValue != mLastCloudDisplayMode.getAndSet(newValue)) {
            // if cloud devices are now displayed, start up sync..
            if (newValue) {
                mCdsWPConnectionManager.startStateSync();
            } else {
                // remove cloud devices.
                synchronized (CdsSettingsStateManager.this) {
                    // Ids are collected first because removing from the map while iterating its
                    // values would throw ConcurrentModificationException. Every model that fails
                    // shouldIncludeDeviceModel is removed, not only cloud ones.
                    List<String> modelsToRemove = new ArrayList<String>(mDeviceModels.size());
                    for (DeviceModel dm : mDeviceModels.values()) {
                        if (!shouldIncludeDeviceModel(dm)) {
                            modelsToRemove.add(dm.getDeviceMAC());
                        }
                    }

                    for (String modelToRemove : modelsToRemove) {
                        doRemoveDevice(modelToRemove);
                    }
                }
            }
        }
    }

    private DeviceModel getDeviceModel(String macAddr) {
        synchronized (CdsSettingsStateManager.this) {
            // A null id returns null; no null key is ever stored, because doAddDevice skips null
            // ids.
            return mDeviceModels.get(macAddr);
        }
    }

    private boolean shouldDisplayCloudDevices() {
        return mLastCloudDisplayMode.get();
    }

    /**
     * Callback when WhisperPlay Core is connected. i.e. platform services +../bus
     */
    private final WhisperLinkPlatformListener whisperLinkPlatformListener
            = new WhisperLinkPlatformListener() {
        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected");
            setUpWPConnection();
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "onDisconnected");
            // Only the flag is cleared; mSearcher checks it and stops rescheduling at its next
            // run.
            mWpCoreConnected = false;
        }

        @Override
        public void onConnectFailed(int error) {
        }

        @Override
        public void onDisconnectFailed(int error) {
        }

    };

    /**
     * Both callbacks only log; the binder passed in is not used.
     */
    private final ServiceConnection cdsServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected: cds_services");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: cds_services");
        }
    };


    /**
     * A null model gives false, and the selected device always gives true. Any other model needs
     * WhisperCast or a coordination service and must not be a cloud device while cloud display is
     * off; if it qualifies, the result is its session availability. Example: a local device with
     * WhisperCast that is not available for a session gives false.
     */
    private synchronized boolean shouldIncludeDeviceModel(DeviceModel dm) {
        boolean result = false;
        if (dm != null) {
            if (dm.matchesDeviceMAC(getSelectedDeviceMAC())) {
                result = true;
            } else if ((dm.hasWhisperCastService() ||
                    (dm.hasCoordinationService() &&
                            (shouldDisplayCloudDevices() || !dm.isCloudDevice())))
                    && (!dm.isCloudDevice() || shouldDisplayCloudDevices())) {
                result = dm.isAvailableForSession();
            }
        }
        return result;
    }

    /**
     * Runs from onConnected. A failure in the connection manager is rethrown unchecked before any
     * flag is set. If the activity is not resumed, the posted search does nothing because
     * mIsActive is false, and onActivityResume posts it again.
     */
    protected void setUpWPConnection() {
        Log.d(TAG, "setUpWPConnection");
        try {
            mCdsWPConnectionManager.onWhisperPlayCoreConnected();
            mKeepSearching = true;
            mWpCoreConnected = true;
            mSearchHandler.postDelayed(mSearcher, 0);
        } catch (Exception e) {
            throw new RuntimeException("Failed to start platform.", e);
        }
    }

    /**
     * Failures are only logged. The service is unbound from the application context, mirroring the
     * bind in onActivityCreate.
     */
    protected void tearDownWPConnection() {
        Log.d(TAG, "tearDownWPConnection");
        try {
            mSearchHandler.removeCallbacks(mSearcher);
            mKeepSearching = false;
            WhisperLinkPlatform.unbind(whisperLinkPlatformListener);
            mActivity.getApplicationContext().unbindService(cdsServiceConnection);
        } catch (Exception e) {
            Log.e(TAG, "Fail to stop platform");
        }
    }

    /**
     * Registers for changes of the preference that controls whether cloud devices are shown
     */
    private void setupPreferenceListener() {
        Log.d(TAG, "setupPreferenceListener");
        // Does nothing before initialize or after destroy, while mActivity is null.
        if (mActivity != null) {
            SharedPreferences prefs =
                    mActivity.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);

            // force setup
            onSharedPreferenceChanged(prefs, DISPLAY_CLOUD_KEY);
        }
    }

    /**
     * Unregisters from changes of the preference that controls whether cloud devices are shown
     */
    private void tearDownPreferenceListener() {
        Log.d(TAG, "tearDownPreferenceListener");
        if (mActivity != null) {
            SharedPreferences prefs =
                    mActivity.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }


    private void setupWifiConnectionListeners() {
        Log.d(TAG, "setupWifiConnectionListeners");
        // Do an initial Wi-Fi availability check
        WifiManager wifiManager =
                (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);

        // Requires mActivity; this runs only from onActivityResume.
        final boolean isWifiEnabled = wifiManager.isWifiEnabled();

        if (!isWifiEnabled) {
            Log.d(TAG, "setupWifiConnectionListeners - wifi is DISABLED");
            // Enters WIFI_NOT_AVAILABLE right away rather than waiting for a broadcast; when Wi-Fi
            // is on, the state is left for the receivers to decide.
            enterState(CdsUIState.WIFI_NOT_AVAILABLE);
        }

        // Reset to unknown until the receivers report the current state.
        lastWifiStatus = WIFI_CONNECTION_STATUS_UNKNOWN;
        lastWifiDirectStatus = WIFI_CONNECTION_STATUS_UNKNOWN;

        mWifiListener = new WifiListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // One receiver handles Wi-Fi and P2P state; P2P discovery uses a second receiver so it can
        // be unregistered on its own when P2P turns off.
        mActivity.registerReceiver(mWifiListener, intentFilter);
        registerP2pDiscoveryIntent();
    }

    /**
     * Idempotent: while registered, a second call does nothing, so repeated P2P-enabled broadcasts
     * do not stack receivers. The discovery status is reset to unknown only on a fresh
     * registration.
     */
    private void registerP2pDiscoveryIntent() {
        // Registering for the Wi-Fi P2P discovery status.
        if (mP2pDiscoveryListener == null) {
            lastWifiDirectDiscoveryStatus = WIFI_CONNECTION_STATUS_UNKNOWN;
            mP2pDiscoveryListener = new WifiListener();
            IntentFilter intentFilterP2pDiscovery = new IntentFilter();
            intentFilterP2pDiscovery.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
            mActivity.registerReceiver(mP2pDiscoveryListener, intentFilterP2pDiscovery);
        }
    }

    private void unRegisterP2pDiscoveryIntent() {
        if (mP2pDiscoveryListener != null) {
            mActivity.unregisterReceiver(mP2pDiscoveryListener);
            mP2pDiscoveryListener = null;
        }
    }

    /**
     * Skips receivers that are already null, which lets both pause and resume call it.
     */
    private void tearDownWifiConnectionListeners() {
        Log.d(TAG, "tearDownWifiConnectionListeners");
        if (mWifiListener != null) {
            mActivity.unregisterReceiver(mWifiListener);
            mWifiListener = null;
        }
        unRegisterP2pDiscoveryIntent();
    }

    /**
     * Both registered instances share the outer last-status fields; the intent action alone
     * decides which branch runs.
     */
    private class WifiListener extends BroadcastReceiver {
        public static final String TAG = "CdsSettingsStateManager.WifiStateManager";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "action wifilistener: " + action);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra is read as disabled.
                lastWifiStatus = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_DISABLED);
                if (lastWifiStatus == WifiManager.WIFI_STATE_DISABLED) {
                    Log.d(TAG, "Wi-Fi Disabled");
                    checkForWifiDisabledState();
                }
            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                lastWifiDirectStatus =
                        intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                                WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                if (lastWifiDirectStatus == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    Log.d(TAG, "Wi-Fi P2P Disabled");

                    // Discovery cannot run while P2P is off, so its status is set to stopped
                    // before the discovery receiver is dropped.
                    lastWifiDirectDiscoveryStatus = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;

                    checkForWifiDisabledState();

                    unRegisterP2pDiscoveryIntent();
                } else {
                    Log.d(TAG, "Wi-Fi P2P enabled, will trigger search");
                    // Registers the discovery receiver again if P2P had been off, and reschedules
                    // the search immediately.
                    registerP2pDiscoveryIntent();
                    restartSearchCycle();
                }
            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                int discoveryValue =
                        intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
                // -1 marks a missing extra; the previous status is kept and evaluated again.
                if (discoveryValue != -1) {
                    lastWifiDirectDiscoveryStatus = discoveryValue;
                }
                Log.d(TAG, "Wi-Fi P2P Discovery status changed to " +
                        Integer.toString(lastWifiDirectDiscoveryStatus));

                handleDiscoveryStatus();
            }

            Log.d(TAG, "action: " +
                    action + " lastWifiDirectStatus:" + Integer.toString(lastWifiDirectStatus) +
                    " lastWifiDirectDiscoveryStatus:" +
                    Integer.toString(lastWifiDirectDiscoveryStatus));

        }

        /**
         * Called from enterAppropriateUnselectedState while the outer monitor is already held. It
         * enters WIFI_NOT_AVAILABLE if either status is disabled, then, if P2P is enabled, lets
         * the discovery status pick SEARCHING or SEARCH_COMPLETED. While the P2P status is still
         * unknown, the state stays INITIALIZING.
         */
        public synchronized void updateDiscoveryState() {
            synchronized (CdsSettingsStateManager.this) {
                checkForWifiDisabledState();
                if (lastWifiDirectStatus == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    handleDiscoveryStatus();
                }
            }
        }

        private void checkForWifiDisabledState() {
            // Either Wi-Fi or P2P being disabled is enough; the unknown sentinel counts as not
            // disabled.
            if (lastWifiStatus == WifiManager.WIFI_STATE_DISABLED
                    || lastWifiDirectStatus == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                Log.d(TAG,
                        "updateWithWifiConnectionStatus WifiP2pManager" +
                                ".WIFI_P2P_STATE_DISABLED || " +
                                "WifiManager.WIFI_STATE_DISABLED");
                enterState(CdsUIState.WIFI_NOT_AVAILABLE);
            }
        }

        private void handleDiscoveryStatus() {
            Log.d(TAG, "handleDiscoveryStatus");
            // Never overrides a selection; discovery values other than STARTED or STOPPED,
            // including the unknown sentinel, change nothing.
            if (mUIState != CdsUIState.DEVICE_SELECTED) {
                if (lastWifiDirectDiscoveryStatus == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    Log.d(TAG, "handleDiscoveryStatus WIFI_P2P_DISCOVERY_STARTED");
                    enterState(CdsUIState.SEARCHING);
                } else if (lastWifiDirectDiscoveryStatus ==
                        WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                    Log.d(TAG, "handleDiscoveryStatus WIFI_P2P_DISCOVERY_STOPPED");
                    enterState(CdsUIState.SEARCH_COMPLETED);
                } else {
                    Log.d(TAG, "handleDiscoveryStatus unknown");
                }
            }
        }
    }

    private synchronized void restartSearchCycle() {
        // Removing first keeps at most one mSearcher pending and cancels the two-minute wait, so a
        // search is attempted on the next handler turn, still subject to mSearcher's gates.
        mSearchHandler.removeCallbacks(mSearcher);
        mKeepSearching = true;
        mSearchHandler.postDelayed(mSearcher, 0);
    }

    private void doSearch() {
        Log.d(TAG, "Enter do search. keepSearching: " + mKeepSearching);
        // State can change between posting and running, so the conditions are checked again on the
        // worker: no search while paused or connected, or while a device is selected unless it is
        // still DISCOVERING.
        if (mKeepSearching) {
            final ArrayList<String> list = new ArrayList<String>();
            // Fixed list of names passed as the second argument to registrar.searchAll.
            list.add("cds");
            list.add("mdns");
            list.add("tcomm");

            Runnable searchRunnable = new Runnable() {

                @Override
                public void run() {
                    if (mKeepSearching && mIsActive &&
                            (mConnectionState == null
                                    || mConnectionState != ConnectionState.CONNECTED)
                            && (mUIState != CdsUIState.DEVICE_SELECTED
                                    || (mUIState == CdsUIState.DEVICE_SELECTED
                                    && mSelectedDeviceState ==
                                    CdsSelectedDeviceState.DISCOVERING))) {

                        // A new registrar connection is opened for each search and closed in
                        // finally, even when the call throws.
                        Connection<Registrar.Iface, Registrar.Client> regConn = null;
                        try {
                            regConn = WhisperLinkUtil.getRegistrarConnection();
                            Registrar.Iface registrar = regConn.getClient();

                            // search for everything, but don't loop. we'll relaunch as appropriate.
                            registrar.searchAll(null, list, false);
                        } catch (TException te) {
                            Log.e(TAG, "Search failed: Couldn't communicate with registrar.", te);
                        } finally {
                            if (regConn != null) {
                                regConn.close();
                            }
                        }
                    }
                }
            };

            ThreadUtils.runInWorker(searchRunnable);
        }

        Log.d(TAG, "Exit do search");
    }

    private void runOnActivityUiThread(Activity act, Runnable action) {
        // The action is dropped when act is null, as it is after onActivityDestroy.
        if (act != null) {
            act.runOnUiThread(action);
        }
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, which therefore
     * needs one; mSearcher runs on that thread.
     */
    private final Handler mSearchHandler = new Handler();

    /**
     * Self-rescheduling loop: each run that passes the gates searches and posts itself again after
     * SEARCH_INTERVAL_MILLIS. Once any gate fails, the loop stops until restartSearchCycle,
     * setUpWPConnection or onActivityResume posts it again.
     */
    private Runnable mSearcher = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "ENTER search handler");
            // Unlike the check inside doSearch, this ignores the UI state, so a selected device
            // that is not CONNECTED keeps the loop alive while the worker-side check decides
            // whether to search.
            if (mKeepSearching && mWpCoreConnected && mIsActive &&
                    (mConnectionState == null
                            || mConnectionState != ConnectionState.CONNECTED)) {
                Log.d(TAG, "Issuing registrar search");
                doSearch();
                mSearchHandler.postDelayed(mSearcher, SEARCH_INTERVAL_MILLIS);
            }
            Log.d(TAG, "EXIT search handler");
        }
    };
}
