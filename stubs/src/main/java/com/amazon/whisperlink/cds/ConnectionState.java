/*
 * Stand-in for the mirroring source's connection state.
 */
package com.amazon.whisperlink.cds;

public enum ConnectionState {
    UNKNOWN(0), AVAILABLE(1), DISCOVERING(2), INVITED(3), CONNECTED(4), FAILED(5);

    private final int value;

    ConnectionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
