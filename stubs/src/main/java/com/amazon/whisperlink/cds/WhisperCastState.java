/*
 * Stand-in for the mirroring source's session state.
 */
package com.amazon.whisperlink.cds;

public enum WhisperCastState {
    IDLE(0), ACTIVE(1), TEARDOWN(2);

    private final int value;

    WhisperCastState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
