package com.zalvevik.gba;

import java.io.IOException;

/**
 * Resets a console; during a link the peer resets its copy of it too.
 */
class ResetConsoleTask implements Runnable {

    final Console console;
    final LinkSession session;

    ResetConsoleTask(Console console, LinkSession session) {
        this.console = console;
        this.session = session;
    }

    @Override
    public void run() {
        // The local console resets before the peer is told.
        console.reset();
        // Without a link only the local console resets.
        if (session != null) {
            try {
                session.sendReset();
            } catch (IOException ex) {
                // the link thread reports the lost connection
            }
        }
    }
}
