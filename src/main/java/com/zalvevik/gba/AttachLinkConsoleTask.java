package com.zalvevik.gba;

import java.io.IOException;

/**
 * Hands a console to the link session, which sends its state for the peer's copy of it.
 */
class AttachLinkConsoleTask implements Runnable {

    final LinkSession session;
    final Console console;

    AttachLinkConsoleTask(LinkSession session, Console console) {
        this.session = session;
        this.console = console;
    }

    @Override
    public void run() {
        try {
            session.attachConsole(console);
        } catch (IOException ex) {
            // the link thread reports the lost connection
        }
    }
}
