package com.tellelix.server;

public final class ShutdownTask implements Runnable {

    // 0 does nothing, any other value shuts the executor down and exits the process
    public final int mode;

    public ShutdownTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // BackgroundExecutor.shutdown queues case 0 as a task that does nothing.
        switch (this.mode) {
            case 0:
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
