/*
 * Stand-in for the WhisperLink registrar callback service. The simulated network calls the
 * callback's Iface in process, so its processor reads no wire calls.
 */
package com.amazon.whisperlink.service;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;

public class RegistrarCb {

    public interface Iface {
        void serviceAdded(Device device, Description description, String explorerId)
                throws TException;

        void serviceRemoved(Device device, Description description, String explorerId)
                throws TException;

        void searchComplete(String explorerId) throws TException;
    }

    public static class Processor implements TProcessor {
        public Processor(Iface iface) {
        }

        @Override
        public void process(TProtocol in, TProtocol out) throws TException {
            // Always throws and ignores the iface, whereas a generated Thrift Processor reads each
            // call and invokes its iface.
            throw new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                    "callbacks are delivered in process");
        }
    }
}
