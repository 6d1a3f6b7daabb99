/*
 * Tears down video output when run: stops the emulator thread rendering to the callback's
 * renderer, resets any overlay against that renderer, then destroys it.
 */
package com.zalvevik.gba;

class CloseConsoleTask implements Runnable {
    final VideoSurfaceCallback callback;

    CloseConsoleTask(VideoSurfaceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.emulatorThread.stopRendering(callback.renderer);

        if (callback.activity.overlay != null) {
            callback.activity.overlay.reset(callback.renderer);
        }

        callback.renderer.destroy();
    }
}
