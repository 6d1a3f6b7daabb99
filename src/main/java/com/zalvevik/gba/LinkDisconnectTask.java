package com.zalvevik.gba;

/**
 * Starts the Wi-Fi link server with the prepared socket once a push completes.
 */
class LinkDisconnectTask implements Runnable {

    final LinkSessionProvider provider;

    LinkDisconnectTask(LinkSessionProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {

        // If a link can't start, the prepared socket stays on the owner for the next push.
        if (provider.owner.canStartLink()) {

            // Emulation is paused while the server starts.
            provider.owner.emulatorThread.pause();
            provider.owner.startWifiServer(provider.owner.serverSocket);
            provider.owner.emulatorThread.resume();

            // The socket now belongs to the server, so the next push creates a new one.
            provider.owner.serverSocket = null;
        }
    }
}
