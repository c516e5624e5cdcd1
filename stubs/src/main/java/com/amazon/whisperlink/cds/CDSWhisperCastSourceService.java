/*
 * Stand-in for the local mirroring source service ("amzn.wcsrc"). Its client calls the simulated
 * network's source service in process.
 */
package com.amazon.whisperlink.cds;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.sim.SimulatedNetwork;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;

public class CDSWhisperCastSourceService {

    public interface Iface {
        ConnectionState getConnectionState() throws TException;

        WhisperCastState getWhisperCastState() throws TException;

        Device getConnectedDevice() throws TException;

        void startMirrorScreenSession(Device target, int quality) throws TException;

        void stopSession() throws TException;

        void addStatusListener(Description callback) throws TException;

        void removeStatusListener(Description callback) throws TException;
    }

    public static class Client extends TServiceClient implements Iface {

        public Client(TProtocol protocol) {
            super(protocol);
        }

        @Override
        public ConnectionState getConnectionState() throws TException {
            return SimulatedNetwork.get().source.getConnectionState();
        }

        @Override
        public WhisperCastState getWhisperCastState() throws TException {
            return SimulatedNetwork.get().source.getWhisperCastState();
        }

        @Override
        public Device getConnectedDevice() throws TException {
            return SimulatedNetwork.get().source.getConnectedDevice();
        }

        @Override
        public void startMirrorScreenSession(Device target, int quality) throws TException {
            SimulatedNetwork.get().source.startMirrorScreenSession(target, quality);
        }

        @Override
        public void stopSession() throws TException {
            SimulatedNetwork.get().source.stopSession();
        }

        @Override
        public void addStatusListener(Description callback) throws TException {
            SimulatedNetwork.get().source.addStatusListener(callback);
        }

        @Override
        public void removeStatusListener(Description callback) throws TException {
            SimulatedNetwork.get().source.removeStatusListener(callback);
        }

        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol protocol) {
                return new Client(protocol);
            }

            @Override
            public Client getClient(TProtocol in, TProtocol out) {
                // The out protocol is dropped, where a Thrift-generated factory passes both; the
                // client never reads either, as every call goes to SimulatedNetwork.
                return new Client(in);
            }
        }
    }
}
