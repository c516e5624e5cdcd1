/*
 * Keeps an in-memory list of discovered devices, a UI state and a selected-device state, and
 * exposes them through the lifecycle and UI-state manager interfaces, while every change comes
 * from broadcast intents rather than from the search and selection calls. The activity passed to
 * initialize is held softly; onActivityCreate registers the inner Receiver, and onActivityDestroy
 * unregisters it and drops all listeners. Receiver.onReceive turns each recognised action into a
 * synchronized private mutator. Adding or removing a device notifies listeners at once. Setting
 * either state is silent until a publish action is received. Listener callbacks are posted to the
 * activity's UI thread and run while holding this object's monitor, the same lock the getters and
 * mutators use.
 */
package com.amazon.whisperplay.cds.settings.mgr.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.amazon.whisperplay.cds.settings.mgr.DeviceModel;
import com.amazon.whisperplay.cds.settings.mgr.ICdsLifecycleManager;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager;
import com.amazon.whisperplay.cds.settings.util.CdsSettingsUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class CdsFakeSettingsStateManager implements ICdsLifecycleManager,
        ICdsUIStateManager {

    private static final String TAG = "CdsFakeSettingsStateManager";
    /**
     * Starts at INITIALIZING and changes only through an ACTION_SET_UI_STATE broadcast.
     */
    private ICdsUIStateManager.CdsUIState mUIState = ICdsUIStateManager.CdsUIState.INITIALIZING;
    private ICdsUIStateManager.CdsSelectedDeviceState mSelectedDeviceState = ICdsUIStateManager.CdsSelectedDeviceState.IDLE;
    /**
     * Non-null only while mUIState is DEVICE_SELECTED and the given MAC matched a listed device;
     * setUiState clears it for every other state.
     */
    private DeviceModel mSelectedDeviceModel;
    /**
     * Keyed in practice by MAC: addDevice refuses a second entry with an equal MAC, so each MAC
     * appears at most once.
     */
    private ArrayList<DeviceModel> mDevices;
    /**
     * Callbacks are invoked in insertion order; the same listener added twice is called twice.
     */
    private ArrayList<ICdsUIStateManager.Listener> mListeners;
    /**
     * A soft reference, so the activity can be cleared; runOnActivityUiThread then drops
     * notifications without error.
     */
    private SoftReference<Activity> mActivityRef;
    /**
     * Created in onActivityCreate; onActivityDestroy unregisters this same instance.
     */
    private Receiver mReceiver;

    public CdsFakeSettingsStateManager() {
        mDevices = new ArrayList<DeviceModel>();
        mListeners = new ArrayList<ICdsUIStateManager.Listener>(1);
    }

    @Override
    public synchronized ICdsUIStateManager.CdsUIState getUiState() {
        return mUIState;
    }

    @Override
    public synchronized ICdsUIStateManager.CdsSelectedDeviceState getSelectedDeviceState() {
        return mSelectedDeviceState;
    }

    @Override
    public synchronized String getSelectedDeviceMAC() {
        return mSelectedDeviceModel == null ? null : mSelectedDeviceModel
                .getDeviceMAC();
    }

    @Override
    public synchronized int getNumDiscoveredDevices() {
        return mDevices.size();
    }

    @Override
    public ArrayList<DeviceModel> getDiscoveredDevices() {
        // Callers get a new list, so adding or removing entries in it leaves mDevices unchanged,
        // though the DeviceModel objects are shared.
        ArrayList<DeviceModel> shallowCopy = new ArrayList<DeviceModel>(mDevices);
        return shallowCopy;
    }

    /**
     * Discovery and selection requests leave all state as it is; devices and states change only
     * through the broadcasts handled by Receiver.
     */
    @Override
    public void startSearching() {

    }

    @Override
    public void endConnection() {

    }

    @Override
    public void selectDevice(String deviceMAC) {

    }

    @Override
    public synchronized void addListener(ICdsUIStateManager.Listener l) {
        mListeners.add(l);
    }

    @Override
    public synchronized void removeListener(ICdsUIStateManager.Listener l) {
        mListeners.remove(l);

    }

    /**
     * Must be called before onActivityCreate, which throws if no activity reference has been
     * stored.
     */
    @Override
    public synchronized void initialize(Activity activity) {
        mActivityRef = new SoftReference<Activity>(activity);
    }

    @Override
    public synchronized void onActivityCreate() {
        if (mActivityRef == null) {
            throw new RuntimeException();//should NOT HAPPEN
        }

        // A fresh receiver per create; the filter from getCdsFakeManagerIntentFilter limits
        // delivery to the six actions Receiver handles.
        mReceiver = new Receiver();
        mActivityRef.get().registerReceiver(mReceiver,
                getCdsFakeManagerIntentFilter());
    }

    /**
     * Clearing listeners here means a later onActivityCreate starts with no subscribers until
     * addListener is called again.
     */
    @Override
    public synchronized void onActivityDestroy() {
        mActivityRef.get().unregisterReceiver(mReceiver);
        mListeners.clear();
    }

    @Override
    public synchronized void onActivityPause() {

    }

    @Override
    public synchronized void onActivityRestart() {

    }

    @Override
    public synchronized void onActivityResume() {

    }

    @Override
    public synchronized void onActivityStart() {

    }

    @Override
    public synchronized void onActivityStop() {

    }

    /**
     * Captures the device now, but the listener list is read only when the runnable runs, so
     * listeners added or removed in between are included or skipped accordingly.
     */
    private void updateListenersAddDevice(final DeviceModel dev) {

        runOnActivityUiThread(mActivityRef, new Runnable() {

            @Override
            public void run() {
                // Holding the manager's monitor stops addListener, removeListener or
                // onActivityDestroy from changing mListeners while it is being iterated.
                synchronized (CdsFakeSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.deviceAdded(dev);
                    }
                }
            }
        });

    }

    private void updateListenersRemoveDevice(final DeviceModel dev) {
        runOnActivityUiThread(mActivityRef, new Runnable() {

            @Override
            public void run() {
                synchronized (CdsFakeSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.deviceRemoved(dev);
                    }
                }
            }
        });

    }

    private void updateListenersSelectedDeviceStateChanged(
            final ICdsUIStateManager.CdsSelectedDeviceState deviceState) {
        runOnActivityUiThread(mActivityRef, new Runnable() {

            @Override
            public void run() {
                synchronized (CdsFakeSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.selectedDeviceStateChanged(deviceState);
                    }
                }
            }
        });

    }

    private void updateListenersUiStateChanged(
            final ICdsUIStateManager.CdsUIState uiState, final DeviceModel dev) {
        runOnActivityUiThread(mActivityRef, new Runnable() {

            @Override
            public void run() {
                synchronized (CdsFakeSettingsStateManager.this) {
                    for (Listener l : mListeners) {
                        l.uiStateChanged(uiState, dev);
                    }
                }
            }
        });

    }

    /**
     * Broadcasts registered without a handler arrive on the main thread, so runOnUiThread normally
     * runs the action immediately; if the activity has been cleared the notification is simply
     * lost.
     */
    private void runOnActivityUiThread(SoftReference<Activity> actRef,
            Runnable action) {
        if (actRef != null) {
            Activity act = actRef.get();
            if (act != null) {
                act.runOnUiThread(action);
            }
        }

    }

    /**
     * Must list exactly the actions onReceive branches on; an action missing here is never
     * delivered, and one missing there is logged as unknown.
     */
    private static IntentFilter getCdsFakeManagerIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Receiver.ACTION_ADD_DEVICE);
        intentFilter.addAction(Receiver.ACTION_PUBLISH_ALL_STATES);
        intentFilter.addAction(Receiver.ACTION_PUBLISH_DEVICE_STATE);
        intentFilter.addAction(Receiver.ACTION_REMOVE_DEVICE);
        intentFilter.addAction(Receiver.ACTION_SET_DEVICE_STATE);
        intentFilter.addAction(Receiver.ACTION_SET_UI_STATE);
        return intentFilter;
    }

    /**
     * Example: adding "Den TV" with MAC A, then again with MAC A and another name, leaves one
     * entry named "Den TV" and notifies listeners only once.
     */
    private synchronized void addDevice(String deviceFriendlyName,
            String deviceMac) {
        if (deviceMac != null) {
            boolean found = false;
            for (DeviceModel dm : mDevices) {
                if (deviceMac.equals(dm.getDeviceMAC())) {
                    found = true;
                    Log.d(TAG, "addDevice tried to add existing device");
                    break;
                }
            }

            // Listeners hear only about real insertions, never about duplicates or null MACs.
            if (!found) {
                DeviceModel dm = new DeviceModel(deviceMac, deviceFriendlyName);
                mDevices.add(dm);
                Log.d(TAG, "addDevice " + deviceFriendlyName + " / "
                        + deviceMac);
                updateListenersAddDevice(dm);
            }

        } else {
            Log.d(TAG, "addDevice with null mac parameter");
        }

    }

    /**
     * A MAC that is not in the list, or a null one, only logs and sends no notification.
     */
    private synchronized void removeDevice(String deviceMac) {
        if (deviceMac != null) {

            for (DeviceModel dm : mDevices) {
                if (deviceMac.equals(dm.getDeviceMAC())) {
                    mDevices.remove(dm);
                    Log.d(TAG, "removeDevice " + dm.getFriendlyName() + " / "
                            + dm.getDeviceMAC());
                    updateListenersRemoveDevice(dm);
                    // MACs are unique in the list; stop before the iterator sees the removal
                    break;
                }
            }

        } else {
            Log.d(TAG, "removeDevice with null parameter");
        }

    }

    /**
     * Sends only the selected-device state; use publishAllStates to also send the UI state and
     * selected model.
     */
    private synchronized void publishDeviceState() {
        updateListenersSelectedDeviceStateChanged(mSelectedDeviceState);
    }

    /**
     * Posts two separate runnables, so listeners get selectedDeviceStateChanged before
     * uiStateChanged.
     */
    private synchronized void publishAllStates() {
        updateListenersSelectedDeviceStateChanged(mSelectedDeviceState);
        updateListenersUiStateChanged(mUIState, mSelectedDeviceModel);
    }

    /**
     * Stores the value without notifying anyone; a following ACTION_PUBLISH_DEVICE_STATE or
     * ACTION_PUBLISH_ALL_STATES is needed for listeners to see it.
     */
    private synchronized void setSelectedDeviceState(
            ICdsUIStateManager.CdsSelectedDeviceState selectedDeviceState) {

        mSelectedDeviceState = selectedDeviceState;

    }

    /**
     * Like setSelectedDeviceState, this is silent; listeners learn of it only through
     * ACTION_PUBLISH_ALL_STATES.
     */
    private synchronized void setUiState(ICdsUIStateManager.CdsUIState uiState,
            String deviceMac) {
        // Example: DEVICE_SELECTED with a MAC not in mDevices yields a null model, so
        // getSelectedDeviceMAC returns null even though the state is DEVICE_SELECTED.
        if (uiState == ICdsUIStateManager.CdsUIState.DEVICE_SELECTED) {
            mSelectedDeviceModel = modelFromDeviceMac(deviceMac);
        } else {
            mSelectedDeviceModel = null;
        }

        mUIState = uiState;
    }

    /**
     * Linear search by exact, case-sensitive MAC equality; null input or no match returns null.
     */
    private synchronized DeviceModel modelFromDeviceMac(String deviceMac) {

        DeviceModel res = null;

        if (deviceMac != null) {
            for (DeviceModel dm : mDevices) {
                if (deviceMac.equals(dm.getDeviceMAC())) {
                    res = dm;
                    break;
                }

            }
        }
        return res;
    }

    /**
     * Inner, non-static class so its callbacks can call the outer manager's synchronized mutators
     * directly.
     */
    private class Receiver extends BroadcastReceiver {
        public static final String EXTRA_DEVICE_MAC = "EXTRA_DEVICE_MAC";
        public static final String EXTRA_DEVICE_FRIENDLY_NAME = "EXTRA_DEVICE_FRIENDLY_NAME";
        public static final String EXTRA_CDS_UI_STATE = "EXTRA_CDS_UI_STATE";
        public static final String EXTRA_CDS_SELECTED_DEVICE_STATE = "EXTRA_CDS_SELECTED_DEVICE_STATE";
        public static final String ACTION_ADD_DEVICE = "com.amazon.whisperplay.cds.settings.ACTION_ADD_DEVICE";
        public static final String ACTION_REMOVE_DEVICE = "com.amazon.whisperplay.cds.settings.ACTION_REMOVE_DEVICE";
        public static final String ACTION_SET_UI_STATE = "com.amazon.whisperplay.cds.settings.ACTION_SET_UI_STATE";
        public static final String ACTION_SET_DEVICE_STATE = "com.amazon.whisperplay.cds.settings.ACTION_SET_DEVICE_STATE";
        public static final String ACTION_PUBLISH_DEVICE_STATE = "com.amazon.whisperplay.cds.settings.ACTION_PUBLISH_DEVICE_STATE";
        public static final String ACTION_PUBLISH_ALL_STATES = "com.amazon.whisperplay.cds.settings.ACTION_PUBLISH_ALL_STATES";

        /**
         * Every branch checks its required extras before acting and logs at info level instead of
         * throwing, so malformed broadcasts leave state untouched.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.d(TAG, "received broadcast:" + intent);
            if (intent != null) {
                Log.d(TAG, "processing intent with action "
                        + intent.getAction() + ", extras"
                        + intent.getExtras());

                if (ACTION_ADD_DEVICE.equals(intent.getAction())) {
                    // Presence is checked, not value: an extra present but null still reaches
                    // addDevice, which then logs the null MAC.
                    if (intent.hasExtra(EXTRA_DEVICE_FRIENDLY_NAME)
                            && intent.hasExtra(EXTRA_DEVICE_MAC)) {
                        addDevice(intent
                                .getStringExtra(EXTRA_DEVICE_FRIENDLY_NAME),
                                intent.getStringExtra(EXTRA_DEVICE_MAC));
                    } else {
                        Log.i(TAG,
                                String.format(
                                        "%s Invalid format. requires extras: %s, %s",
                                        intent.getAction(),
                                        EXTRA_DEVICE_FRIENDLY_NAME,
                                        EXTRA_DEVICE_MAC));
                    }
                } else if (ACTION_PUBLISH_ALL_STATES.equals(intent.getAction())) {
                    publishAllStates();
                } else if (ACTION_PUBLISH_DEVICE_STATE.equals(intent
                        .getAction())) {
                    publishDeviceState();
                } else if (ACTION_REMOVE_DEVICE.equals(intent.getAction())) {
                    if (intent.hasExtra(EXTRA_DEVICE_MAC)) {
                        removeDevice(intent.getStringExtra(EXTRA_DEVICE_MAC));
                    } else {
                        Log.i(TAG,
                                String.format(
                                        "%s Invalid format. requires extra: %s",
                                        intent.getAction(), EXTRA_DEVICE_MAC));
                    }
                } else if (ACTION_SET_DEVICE_STATE.equals(intent.getAction())) {
                    if (intent.hasExtra(EXTRA_CDS_SELECTED_DEVICE_STATE)) {
                        // getStringExtra yields null if the extra was stored under a non-String
                        // type, and that null goes to the validity check.
                        String devStateStr = intent
                                .getStringExtra(EXTRA_CDS_SELECTED_DEVICE_STATE);
                        if (CdsSettingsUtils
                                .isValidSelectedDeviceStateValue(devStateStr)) {
                            // valueOf is reached only after the check passes; valueOf itself
                            // throws IllegalArgumentException for a name that is not an enum
                            // constant.
                            setSelectedDeviceState(ICdsUIStateManager.CdsSelectedDeviceState
                                    .valueOf(devStateStr));
                        } else {
                            Log.i(TAG,
                                    String.format(
                                            "Invalid SelectedDeviceState: %s",
                                            devStateStr));
                        }
                    } else {
                        Log.i(TAG,
                                String.format(
                                        "%s Invalid format. requires extra: %s",
                                        intent.getAction(),
                                        EXTRA_CDS_SELECTED_DEVICE_STATE));
                    }
                } else if (ACTION_SET_UI_STATE.equals(intent.getAction())) {
                    // The MAC extra is required for every UI state, even though setUiState uses it
                    // only for DEVICE_SELECTED.
                    if (intent.hasExtra(EXTRA_CDS_UI_STATE)
                            && intent.hasExtra(EXTRA_DEVICE_MAC)) {
                        String uiStateStr = intent
                                .getStringExtra(EXTRA_CDS_UI_STATE);
                        // On an invalid name nothing changes: the previous UI state and selected
                        // model stay as they were.
                        if (CdsSettingsUtils.isValidUIStateValue(uiStateStr)) {
                            setUiState(
                                    ICdsUIStateManager.CdsUIState
                                            .valueOf(uiStateStr),
                                    intent.getStringExtra(EXTRA_DEVICE_MAC));
                        } else {
                            Log.i(TAG, String.format("Invalid UI State: %s",
                                    uiStateStr));
                        }
                    } else {
                        Log.i(TAG, String.format(
                                "%s Invalid format. requires extras: %s, %s",
                                intent.getAction(), EXTRA_CDS_UI_STATE,
                                EXTRA_DEVICE_MAC));
                    }
                } else {
                    // Actions not in the filter are not normally delivered to this receiver, so
                    // this branch mostly catches explicitly targeted intents.
                    Log.i(TAG, "Unknown action:" + intent.getAction());
                }
            }
        }
    }

}
