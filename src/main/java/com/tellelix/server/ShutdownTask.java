package com.tellelix.server;

import java.util.concurrent.ExecutorService;

public final class ShutdownTask implements Runnable {

    // 0 does nothing, any other value shuts the executor down and exits the process
    public final int mode;

    public ShutdownTask(int i) {
        this.mode = i;
    }

    @Override
    public final void run() {
        // BackgroundExecutor.shutdown queues case 0 as a task that does nothing.
        switch (this.mode) {
            case 0:
                ExecutorService executorService = BackgroundExecutor.executor;
                return;
            default:
                // The executor stops taking new tasks before exit(0) ends the process. Exit does
                // not wait for any queued work.
                BackgroundExecutor.shutdown();
                System.exit(0);
                return;
        }
    }
}
