/*
 * Stand-in for the WhisperLink platform's worker: one background thread, so work runs off the
 * calling thread in the order it was handed in.
 */
package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WhisperLinkWorker");
        thread.setDaemon(true);
        return thread;
    });

    public static void runInWorker(Runnable work) {
        WORKER.execute(work);
    }
}
