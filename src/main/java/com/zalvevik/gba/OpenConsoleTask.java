/*
 * Sets up video output when run: builds a renderer for the callback's surface and stores it on the
 * callback, starts the emulator thread rendering to a screen texture made from it, then prepares
 * any overlay.
 */
package com.zalvevik.gba;

class OpenConsoleTask implements Runnable {
    final VideoSurfaceCallback callback;

    OpenConsoleTask(VideoSurfaceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.renderer = callback.activity.createRenderer(callback.surfaceHolder);

        callback.activity.emulatorThread.startRendering(callback.activity.createScreenTexture(callback.renderer), callback);

        if (callback.activity.overlay != null) {
            callback.activity.overlay.onPrepare(callback.renderer);
        }
    }
}
