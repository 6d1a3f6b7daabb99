package com.zalvevik.gba;

import java.io.IOException;

/**
 * Sends a console's state to the peer, which loads it into its copy of the console.
 */
class SendStateTask implements Runnable {

    final LinkSession session;
    final Console console;

    SendStateTask(LinkSession session, Console console) {
        this.session = session;
        this.console = console;
    }

    @Override
    public void run() {
        try {
            // The state goes out as an in-memory snapshot, not through a file.
            session.sendState(console.saveStateToMemory());
        } catch (IOException ex) {
            // the link thread reports the lost connection
        }
    }
}
