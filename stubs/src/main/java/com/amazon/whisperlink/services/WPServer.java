/*
 * Stand-in for a WhisperLink server. While it runs, its callbacks are served on the simulated
 * network, which calls them in process.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.sim.SimulatedNetwork;

import org.apache.thrift.TException;

/**
 * start gives each DefaultCallback a description served on the simulated network, and stop
 * withdraws it; each returns early when the server is already in that state.
 */
public class WPServer {

    private final WPProcessor[] mProcessors;
    private boolean mRunning;

    public WPServer(WPProcessor[] processors) {
        mProcessors = processors;
    }

    public synchronized void start() throws TException {
        if (mRunning) {
            return;
        }
        for (WPProcessor processor : mProcessors) {
            processor.createProcessor();
            if (processor instanceof DefaultCallback) {
                ((DefaultCallback) processor).setRegisteredCallback(
                        SimulatedNetwork.get().serve(processor));
            }
        }
        mRunning = true;
    }

    public synchronized void stop() {
        if (!mRunning) {
            return;
        }
        for (WPProcessor processor : mProcessors) {
            if (processor instanceof DefaultCallback) {
                SimulatedNetwork.get().unserve(((DefaultCallback) processor).getRegisteredCallback());
            }
        }
        mRunning = false;
    }

    public WPProcessor findProcessor(Class<?> processorClass) {
        for (WPProcessor processor : mProcessors) {
            if (processorClass.isInstance(processor)) {
                return processor;
            }
        }
        return null;
    }
}
