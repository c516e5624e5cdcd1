package com.amazon.whisperplay.cds.settings.mgr;

import java.util.List;

/**
 *
 * Interface for a simpler representation of the states of the Cds
 * components.
 *
 */
public interface ICdsUIStateManager {

    /**
     * Each getStringValue result is the same text as the constant's name.
     */
    enum CdsUIState {
        INITIALIZING("INITIALIZING"),
        DEVICE_SELECTED("DEVICE_SELECTED"),
        SEARCHING("SEARCHING"),
        SEARCH_COMPLETED("SEARCH_COMPLETED"),
        WIFI_NOT_AVAILABLE("WIFI_NOT_AVAILABLE")
        ;

        private String mStringValue;

        CdsUIState(String stringValue) {
            mStringValue = stringValue;
        }

        public String getStringValue() {
            return mStringValue;
        }
    }

    /**
     * State of the single selected device, tracked separately from the overall CdsUIState.
     */
    enum CdsSelectedDeviceState {
        IDLE("IDLE"),
        CONNECTING("CONNECTING"),
        MIRRORING("MIRRORING"),
        DISCONNECTING("DISCONNECTING"),
        DISCOVERING("DISCOVERING");

        private String mStringValue;

        CdsSelectedDeviceState(String stringValue) {
            mStringValue = stringValue;
        }

        public String getStringValue() {
            return mStringValue;
        }
    }

    /**
     * Callbacks for UI state and device list changes. Register with addListener and unregister
     * with removeListener.
     */
    public static interface Listener {

        public void uiStateChanged(CdsUIState state, DeviceModel deviceModel);

        public void selectedDeviceStateChanged(CdsSelectedDeviceState state);

        /**
         * Reports an HDCP failure for the given device, separately from the ordinary deviceChanged
         * callback.
         */
        public void hdcpFailure(DeviceModel device);

        public void deviceAdded(DeviceModel device);

        public void deviceChanged(DeviceModel device);

        public void deviceRemoved(DeviceModel device);
    }

    /**
     * Start searching for devices.
     */
    void startSearching();

    /**
     * Attempt to connect to a selected device
     *
     * @param mediaRenderDeviceMAC the MAC address associated with a connectable media Renderer
     *
     */
    void selectDevice(String mediaRenderDeviceMAC);

    /**
     * Halts connection attempts, stops mirroring
     */
    void endConnection();


    /**
     * Adds a listener for device state changes. Use removeListener
     * to remove it again.
     *
     * @param listener the object requesting deviceState callbacks
     */
    void addListener(Listener listener);

    /**
     * Counterpart of addListener. Pass the same listener object that was added.
     */
    public void removeListener(Listener listener);

    /**
     * Returns the list of discovered devices.
     */
    public List<DeviceModel> getDiscoveredDevices();

    /**
     * Returns size of the list of discovered devices.
     */
    public int getNumDiscoveredDevices();

    /**
     * Returns the selected device mac
     */
    public String getSelectedDeviceMAC();

    /**
     * Returns the state of the selected device.
     */
    public CdsSelectedDeviceState getSelectedDeviceState();

    /**
     * @return The UI state.
     */
    public CdsUIState getUiState();

}
