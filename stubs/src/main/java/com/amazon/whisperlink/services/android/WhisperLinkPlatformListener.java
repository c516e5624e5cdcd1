package com.amazon.whisperlink.services.android;

/**
 * Stand-in for the WhisperLink platform connection callbacks.
 */
public interface WhisperLinkPlatformListener {
    void onConnected();

    void onDisconnected();

    void onConnectFailed(int error);

    void onDisconnectFailed(int error);
}
