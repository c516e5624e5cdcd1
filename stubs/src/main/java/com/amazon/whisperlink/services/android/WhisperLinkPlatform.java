/*
 * Stand-in for binding to the WhisperLink platform: the simulated network takes the context for
 * its broadcasts, and onConnected follows on the main thread.
 */
package com.amazon.whisperlink.services.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.whisperlink.sim.SimulatedNetwork;

import java.util.HashSet;
import java.util.Set;

/**
 * bind always returns true and posts onConnected to the main thread, skipped if unbind removes the
 * listener before it runs.
 */
public class WhisperLinkPlatform {

    private static final Set<WhisperLinkPlatformListener> sBound =
            new HashSet<WhisperLinkPlatformListener>();

    public static synchronized boolean bind(Context context,
            final WhisperLinkPlatformListener listener) {
        SimulatedNetwork.get().attach(context.getApplicationContext());
        sBound.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isBound(listener)) {
                    listener.onConnected();
                }
            }
        });
        return true;
    }

    public static synchronized boolean unbind(WhisperLinkPlatformListener listener) {
        return sBound.remove(listener);
    }

    private static synchronized boolean isBound(WhisperLinkPlatformListener listener) {
        return sBound.contains(listener);
    }
}
