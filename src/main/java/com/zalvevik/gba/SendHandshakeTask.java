package com.zalvevik.gba;

import java.io.IOException;
import java.util.Arrays;

/**
 * Tells a newly found peer which game runs here: its title and its ROM hash.
 */
class SendHandshakeTask implements Runnable {

    final LinkSession session;
    final Console console;

    SendHandshakeTask(LinkSession session, Console console) {
        this.session = session;
        this.console = console;
    }

    @Override
    public void run() {
        try {
            // The header is the game's title in exactly 32 bytes.
            byte[] header = Arrays.copyOf(console.getTitle().getBytes(), 32);
            for (int i = 0; i < header.length; i++) {
                // Padding zeros, and any zero inside the title, become spaces.
                if (header[i] == 0) {
                    header[i] = ' ';
                }
            }
            // Decoded with the default charset, as getBytes encoded it.
            session.sendHandshake(new String(header, 0, 32), console.getRomHash());
        } catch (IOException ex) {
            // the link thread reports the lost connection
        }
    }
}
