/*
 * Stand-in for a WhisperLink connection to a service on a device. The service is reached in
 * process on the simulated network; a service that is not there throws TException.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.sim.SimulatedNetwork;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

public class Connection<N, T extends TServiceClient> {

    private final Device mDevice;
    private final Description mDescription;
    private final TServiceClientFactory<T> mFactory;
    private T mClient;

    public Connection(Device device, Description description, TServiceClientFactory<T> factory) {
        mDevice = device;
        mDescription = description;
        mFactory = factory;
    }

    @SuppressWarnings("unchecked")
    public synchronized N connect() throws TException {
        if (mDescription == null || !SimulatedNetwork.get().offers(mDevice, mDescription.getSid())) {
            throw new TException("Service " + (mDescription == null ? null : mDescription.getSid())
                    + " not reachable on " + (mDevice == null ? null : mDevice.getUuid()));
        }
        mClient = mFactory.getClient(null);
        return (N) mClient;
    }

    @SuppressWarnings("unchecked")
    public synchronized N getClient() throws TException {
        return mClient == null ? connect() : (N) mClient;
    }

    public synchronized void close() {
        mClient = null;
    }
}
