package com.amazon.whisperlink.services;

import org.apache.thrift.TProcessor;

/**
 * Stand-in for a service implementation that a WhisperLink server hosts.
 */
public interface WPProcessor {
    TProcessor createProcessor();

    Object getProcessorImpl();
}
