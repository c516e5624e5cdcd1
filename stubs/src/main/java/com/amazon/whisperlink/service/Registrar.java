/*
 * Stand-in for the WhisperLink registrar service. Its client calls the simulated network's
 * registrar in process.
 */
package com.amazon.whisperlink.service;

import com.amazon.whisperlink.sim.SimulatedNetwork;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;

import java.util.List;

public class Registrar {

    public interface Iface {
        /** Discovers the devices on the given explorers and reports their services to listeners. */
        void searchAll(DescriptionFilter filter, List<String> explorerIds, boolean loop)
                throws TException;

        /** The devices the registrar knows that offer the filter's service (null: all). */
        List<Device> getKnownDevices(DescriptionFilter filter) throws TException;

        /** Reports serviceRemoved for each of the devices that can no longer be reached. */
        void verifyConnectivity(List<Device> devices) throws TException;

        void addRegistrarListener(Description callback) throws TException;

        void removeRegistrarListener(Description callback) throws TException;
    }

    public static class Client extends TServiceClient implements Iface {

        public Client(TProtocol protocol) {
            super(protocol);
        }

        @Override
        public void searchAll(DescriptionFilter filter, List<String> explorerIds, boolean loop)
                throws TException {
            SimulatedNetwork.get().registrar.searchAll(filter, explorerIds, loop);
        }

        @Override
        public List<Device> getKnownDevices(DescriptionFilter filter) throws TException {
            return SimulatedNetwork.get().registrar.getKnownDevices(filter);
        }

        @Override
        public void verifyConnectivity(List<Device> devices) throws TException {
            SimulatedNetwork.get().registrar.verifyConnectivity(devices);
        }

        @Override
        public void addRegistrarListener(Description callback) throws TException {
            SimulatedNetwork.get().registrar.addRegistrarListener(callback);
        }

        @Override
        public void removeRegistrarListener(Description callback) throws TException {
            SimulatedNetwork.get().registrar.removeRegistrarListener(callback);
        }

        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol protocol) {
                return new Client(protocol);
            }

            @Override
            public Client getClient(TProtocol in, TProtocol out) {
                // The out protocol is dropped, where a Thrift-generated factory passes both; no
                // call of this client reads or writes either protocol.
                return new Client(in);
            }
        }
    }
}
