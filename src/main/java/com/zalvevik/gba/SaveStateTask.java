package com.zalvevik.gba;

import java.io.File;

/**
 * Saves the current console's state to a file, with a thumbnail of the screen beside it, on the
 * emulator thread.
 */
class SaveStateTask implements Runnable {

    final EmulatorActivity activity;
    final File file;
    int result;

    SaveStateTask(EmulatorActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void run() {
        // A thumbnail is only written after a successful save (0).
        result = activity.link.current.saveState(file.getAbsolutePath());
        if (result == 0) {
            // The thumbnail's name comes from the state file, so the two stay paired.
            EmulatorActivity.writePng(activity.emulatorThread.captureBitmap(),
                    SaveSlotsActivity.getThumbnailFile(file));
        }
    }
}
