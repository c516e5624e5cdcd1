/*
 * Stand-in for the WhisperLink platform's entry points, on the simulated network.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.sim.SimulatedNetwork;

import org.apache.thrift.TException;

public class WhisperLinkUtil {

    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection()
            throws TException {
        return getRegistrarConnection(false);
    }

    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection(
            boolean secure) throws TException {
        return new Connection<Registrar.Iface, Registrar.Client>(getLocalDevice(false),
                new Description(SimulatedNetwork.REGISTRAR), new Registrar.Client.Factory());
    }

    public static Device getLocalDevice(boolean withServices) {
        return SimulatedNetwork.get().localDevice();
    }

    public static boolean isLocalDevice(Device device) {
        return device != null && getLocalDevice(false).getUuid().equals(device.getUuid());
    }

    public static WPServer createDefaultServer(WPProcessor[] processors, int threads) {
        return new WPServer(processors);
    }

    /**
     * @return the description of the filter's service on its device (this one when none is
     * given), or null when the device does not offer it.
     */
    public static Description quickDescriptionLookup(DescriptionFilter filter) {
        return SimulatedNetwork.get().offers(filter.getDevice(), filter.getSid())
                ? new Description(filter.getSid()) : null;
    }
}
