/*
 * Stand-in for the mirroring source's status callback service. The simulated network calls the
 * callback's Iface in process, so its processor reads no wire calls.
 */
package com.amazon.whisperlink.cds;

import com.amazon.whisperlink.service.Device;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;

public class CDSWhisperCastStatusCb {

    public interface Iface {
        void onConnectionStateChange(Device device, ConnectionState state, int addInfo)
                throws TException;

        void onWhisperCastStateChange(Device device, WhisperCastState state, int addInfo)
                throws TException;

        void onSessionAvailabilityChange(Device device, boolean availableForSession)
                throws TException;
    }

    public static class Processor implements TProcessor {
        /**
         * Ignores the iface; a Thrift-generated processor dispatches each call it reads to it.
         */
        public Processor(Iface iface) {
        }

        @Override
        public void process(TProtocol in, TProtocol out) throws TException {
            throw new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                    "callbacks are delivered in process");
        }
    }
}
