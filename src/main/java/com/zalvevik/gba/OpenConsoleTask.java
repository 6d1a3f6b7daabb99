package com.zalvevik.gba;

class OpenConsoleTask implements Runnable {
    final VideoSurfaceCallback task;

    OpenConsoleTask(VideoSurfaceCallback t) {
        task = t;
    }

    @Override
    public void run() {
        // The renderer is created first because attachRom and the keypad both use it.
        task.renderer = task.activity.createRenderer(task.surfaceHolder);

        task.activity.emulatorThread.attachRom(task.activity.setupScreenBuffer(task.renderer), task);

        if (task.activity.virtualKeypad != null) {
            task.activity.virtualKeypad.onPrepare(task.renderer);
        }
    }
}
