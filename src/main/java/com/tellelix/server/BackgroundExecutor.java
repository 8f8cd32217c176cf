/*
 * Holds one process-wide single-thread executor, created when the class loads. shutdown queues a
 * ShutdownTask in mode 0 and then stops the executor.
 */
package com.tellelix.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundExecutor {

    public static final ExecutorService executor;

    static {
        executor = Executors.newSingleThreadExecutor();
    }

    // Queues an empty task and stops accepting new work
    public static final void shutdown() {
        ExecutorService executorService = executor;
        // Work already queued still runs after shutdown(), and this mode-0 task runs after it.
        executorService.execute(new ShutdownTask(0));
        executorService.shutdown();
    }
}
