/*
 * Holds the state of one discovered device, keyed by its cdsId: a friendly name, three service
 * flags and a session-availability flag. Equality and hashing use only cdsId, so a model can be
 * looked up by id while its flags keep changing. The flag getters and setters share the instance
 * lock. isCloudDevice and hasCoordinationService are derived from the two coordination flags
 * rather than stored.
 */
package com.amazon.whisperplay.cds.settings.mgr;

import com.amazon.whisperlink.util.WPDeviceUtil;

public class DeviceModel {

    private static final String TAG = "DeviceModel";

    /**
     * Identity of the model; final, so equals and hashCode stay stable for the object's whole
     * life.
     */
    private final String cdsId;
    private String friendlyName;
    private boolean hasCoordServiceCloud;
    private boolean hasCoordServiceLocal;
    private boolean hasWcastService;
    private boolean avail;

    public DeviceModel(String mac, String friendlyName) {
        this.cdsId = mac;
        this.friendlyName = friendlyName;
        // A new model starts available but with no services; the service flags become true only
        // through the setters.
        this.avail = true;
        this.hasCoordServiceCloud = false;
        this.hasCoordServiceLocal = false;
        this.hasWcastService = false;
    }

    @Override
    public boolean equals(Object ob) {
        // A model whose cdsId is null equals nothing, not even itself.
        return ob instanceof DeviceModel && cdsId != null && cdsId.equals(((DeviceModel) ob).getDeviceMAC());
    }

    @Override
    public int hashCode() {
        // Only cdsId takes part in equals, so only cdsId may take part here
        return cdsId == null ? 0 : cdsId.hashCode();
    }

    public String toString() {
        return getInfoFriendlyDescription();
    }

    /**
     * The id is left out here; getDetailedDescription adds it in front of the same four flags.
     */
    public String getInfoFriendlyDescription() {
        return String.format("[%s %s %s %s]",
                hasCoordServiceCloud ? "coord_cloud" : "no_coord_cloud",
                hasCoordServiceLocal ? "coord_local" : "no_coord_local",
                hasWcastService ? "wcast" : "no_wcast",
                avail ? "avail" : "no_avail");
    }

    public String getDetailedDescription() {
        return String.format("[%s / %s %s %s %s]",
                cdsId,
                hasCoordServiceCloud ? "coord_cloud" : "no_coord_cloud",
                hasCoordServiceLocal ? "coord_local" : "no_coord_local",
                hasWcastService ? "wcast" : "no_wcast",
                avail ? "avail" : "no_avail");
    }

    /*
     * Matches the exact mac, or a mac that differs from it by a single bit.
     */
    public boolean matchesDeviceMAC(String mac) {
        // A null or empty mac, or a null cdsId, is rejected before any comparison. An exact match
        // is checked before the one-bit test.
        return mac != null && cdsId != null && mac.length() != 0
                && (cdsId.equals(mac) || WPDeviceUtil.diffByOneBit(cdsId, mac));
    }

    public String getDeviceMAC() {
        return cdsId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * True only when the device is reachable solely through cloud coordination; a device with both
     * cloud and local coordination is not a cloud device.
     */
    public synchronized boolean isCloudDevice() {
        return hasCoordinationServiceCloud()
                && !hasCoordinationServiceLocal();
    }

    public synchronized boolean hasCoordinationServiceCloud() {
        return hasCoordServiceCloud;
    }

    public synchronized boolean hasCoordinationServiceLocal() {
        return hasCoordServiceLocal;
    }

    public synchronized boolean hasCoordinationService() {
        // True if either coordination flag is set.
        return hasCoordinationServiceLocal() || hasCoordinationServiceCloud();
    }

    public synchronized boolean hasWhisperCastService() {
        return hasWcastService;
    }

    public synchronized boolean isAvailableForSession() {
        return avail;
    }

    public synchronized void setCoordinationServiceCloudStatus(boolean hasCoordServiceCloud) {
        this.hasCoordServiceCloud = hasCoordServiceCloud;
    }

    public synchronized void setCoordinationServiceLocalStatus(boolean hasCoordServiceLocal) {
        this.hasCoordServiceLocal= hasCoordServiceLocal;
    }

    public synchronized void setWhisperCastServiceStatus(boolean hasWcastService) {
        this.hasWcastService = hasWcastService;
    }

    public synchronized void setSessionAvailability(boolean available) {
        this.avail = available;
    }

    public synchronized void setFriendlyName(String newname) {
        this.friendlyName = newname;
    }

}
