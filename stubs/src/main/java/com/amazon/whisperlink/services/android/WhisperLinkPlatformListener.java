/*
 * Stand-in for the WhisperLink platform connection callbacks.
 */
package com.amazon.whisperlink.services.android;

public interface WhisperLinkPlatformListener {
    void onConnected();

    void onDisconnected();

    void onConnectFailed(int error);

    void onDisconnectFailed(int error);
}
