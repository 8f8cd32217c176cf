/*
 * Holds the web server, its thread and two service references for one controller, builds the
 * server URL, and tears the server down in stop.
 */
package com.tellelix.server;

import android.content.Context;

public final class ServerController {
    /**
     * This is the shared current controller; stop clears it only while it still points to this
     * object, so a newer controller stored here is left alone.
     */
    public static volatile ServerController instance;

    public final Context context;
    public MyForegroundService foregroundService;
    public MyForegroundService secondaryService;
    public WebServer server;
    public Thread serverThread;
    public boolean running;

    public ServerController(Context context) {
        this.context = context;
    }

    public final String getServerUrl() {
        // Joins the host from ServerScreens.getLocalIpAddress with the fixed port 8866.
        return "http://" + ServerScreens.getLocalIpAddress() + ":8866";
    }

    public final void stop() {
        running = false;
        try {
            try {
                WebServer activeServer = this.server;
                if (activeServer != null) {
                    activeServer.stop();
                }
                Thread thread = this.serverThread;
                if (thread != null) {
                    thread.interrupt();
                    try {
                        // Waits at most one second for the thread, and an interrupt during the
                        // wait is ignored.
                        thread.join(1000L);
                    } catch (InterruptedException ignored) {
                    }
                }
                this.serverThread = null;
            } catch (Exception e) {
                return;
            }
        } finally {
            this.server = null;
            if (instance == this) {
                instance = null;
            }
        }
    }
}
