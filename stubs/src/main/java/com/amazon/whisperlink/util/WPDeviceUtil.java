/*
 * Stand-in for the WhisperLink platform's device helpers.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;

import java.util.List;

public class WPDeviceUtil {

    /**
     * True when the two MAC strings have their separators in the same places and their hex digits
     * differ in exactly one bit, as a device's Wi-Fi Direct address differs from its own.
     */
    public static boolean diffByOneBit(String mac1, String mac2) {
        if (mac1 == null || mac2 == null || mac1.length() != mac2.length()) {
            return false;
        }
        int bits = 0;
        for (int i = 0; i < mac1.length(); i++) {
            int a = Character.digit(mac1.charAt(i), 16);
            int b = Character.digit(mac2.charAt(i), 16);
            if (a < 0 || b < 0) {
                if (mac1.charAt(i) != mac2.charAt(i)) {
                    return false;
                }
            } else {
                bits += Integer.bitCount(a ^ b);
            }
        }
        return bits == 1;
    }

    public static Device findDeviceByCdsId(List<Device> devices, String cdsId) {
        for (Device device : devices) {
            if (cdsId != null && cdsId.equals(device.getCdsId())) {
                return device;
            }
        }
        return null;
    }
}
