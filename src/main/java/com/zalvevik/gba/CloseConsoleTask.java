package com.zalvevik.gba;

class CloseConsoleTask implements Runnable {
    final VideoSurfaceCallback task;

    CloseConsoleTask(VideoSurfaceCallback t) {
        task = t;
    }

    @Override
    public void run() {
        // Rendering stops and the keypad is notified before the renderer is released.
        task.activity.emulatorThread.detach(task.renderer);

        if (task.activity.virtualKeypad != null) {
            task.activity.virtualKeypad.reset(task.renderer);
        }

        task.renderer.destroy();
    }
}
