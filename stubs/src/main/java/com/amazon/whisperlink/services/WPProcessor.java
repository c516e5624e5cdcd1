/*
 * Stand-in for a service implementation that a WhisperLink server hosts.
 */
package com.amazon.whisperlink.services;

import org.apache.thrift.TProcessor;

public interface WPProcessor {
    TProcessor createProcessor();

    Object getProcessorImpl();
}
