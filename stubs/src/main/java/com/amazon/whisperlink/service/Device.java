/*
 * Stand-in for the WhisperLink device record: uuid, CDS id, friendly name and the routes that
 * reach the device, keyed by transport ("wfd", "inet", "cloud").
 */
package com.amazon.whisperlink.service;

import java.util.Map;

public class Device {

    private final String uuid;
    private final String cdsId;
    private final String friendlyName;
    private final Map<String, Route> routes;

    public Device(String uuid, String cdsId, String friendlyName, Map<String, Route> routes) {
        this.uuid = uuid;
        this.cdsId = cdsId;
        this.friendlyName = friendlyName;
        this.routes = routes;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isSetUuid() {
        return uuid != null;
    }

    public String getCdsId() {
        return cdsId;
    }

    public boolean isSetCdsId() {
        return cdsId != null;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public Map<String, Route> getRoutes() {
        return routes;
    }

    public boolean isSetRoutes() {
        return routes != null;
    }

    @Override
    public String toString() {
        return "Device(" + uuid + ", " + cdsId + ", " + friendlyName + ", " + routes.keySet() + ")";
    }
}
