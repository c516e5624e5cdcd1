/*
 * Plain JUnit with no Android runtime: it builds DeviceModel objects directly and checks MAC
 * matching and the cloud-device rule.
 */
package com.amazon.whisperplay.cds.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperplay.cds.settings.mgr.DeviceModel;

import org.junit.Test;

/**
 * A device model matches its own MAC and the MAC one bit away, and is a cloud device only when
 * the cloud alone reaches it.
 */
public class DeviceModelTest {

    @Test
    public void matchesItsMacAndTheMacOneBitAway() {
        DeviceModel model = new DeviceModel("a0:b1:c2:d3:e4:03", "TV");
        assertTrue(model.matchesDeviceMAC("a0:b1:c2:d3:e4:03"));
        assertTrue(model.matchesDeviceMAC("a2:b1:c2:d3:e4:03"));
        assertFalse(model.matchesDeviceMAC("a0:b1:c2:d3:e4:05"));
        // A wrong separator, an empty string and null never match, and a model whose MAC is null
        // matches nothing.
        assertFalse(model.matchesDeviceMAC("a0-b1:c2:d3:e4:03"));
        assertFalse(model.matchesDeviceMAC(""));
        assertFalse(model.matchesDeviceMAC(null));
        assertFalse(new DeviceModel(null, "TV").matchesDeviceMAC("a0:b1:c2:d3:e4:03"));
    }

    @Test
    public void isACloudDeviceOnlyWithoutLocalCoordination() {
        DeviceModel model = new DeviceModel("a0:b1:c2:d3:e4:03", "TV");
        model.setCoordinationServiceCloudStatus(true);
        assertTrue(model.isCloudDevice());
        // Adding local coordination ends cloud-device status, even though the cloud flag is still
        // set.
        model.setCoordinationServiceLocalStatus(true);
        assertFalse(model.isCloudDevice());
    }
}
