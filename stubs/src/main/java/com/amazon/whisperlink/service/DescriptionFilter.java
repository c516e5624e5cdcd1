/*
 * Stand-in for a WhisperLink description filter: a service id, and the device when the filter
 * names one.
 */
package com.amazon.whisperlink.service;

public class DescriptionFilter {

    private final String sid;
    private final Device device;

    public DescriptionFilter(String sid, Device device) {
        this.sid = sid;
        this.device = device;
    }

    public String getSid() {
        return sid;
    }

    public Device getDevice() {
        return device;
    }
}
