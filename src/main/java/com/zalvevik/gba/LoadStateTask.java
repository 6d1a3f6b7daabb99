package com.zalvevik.gba;

import java.io.File;

/**
 * Loads a state file into the current console on the emulator thread; during a link the peer's
 * copy of the console gets the loaded state too.
 */
class LoadStateTask implements Runnable {

    final EmulatorActivity activity;
    final File file;
    final LinkSession session;
    /**
     * 0 on success, as checked below; read by the caller after run.
     */
    int result;

    LoadStateTask(EmulatorActivity activity, File file, LinkSession session) {
        this.activity = activity;
        this.file = file;
        this.session = session;
    }

    @Override
    public void run() {
        // The console is read when the task runs, not when it is built.
        Console console = activity.link.current;
        result = console.loadState(file.getAbsolutePath());
        // Only a successful load (0) is sent to the peer, on this same thread.
        if (result == 0 && session != null) {
            new SendStateTask(session, console).run();
        }
    }
}
