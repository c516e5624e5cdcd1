/*
 * Stand-in for the WhisperLink platform's ready-made description filters.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;

public class SimpleFilter {

    /** Any device's service with the given id. */
    public static class ServiceIdFilter extends DescriptionFilter {
        public ServiceIdFilter(String sid) {
            super(sid, null);
        }
    }

    /** The service with the given id on the given device. */
    public static class ServiceIdDeviceFilter extends DescriptionFilter {
        public ServiceIdDeviceFilter(String sid, Device device) {
            super(sid, device);
        }
    }
}
