package com.zalvevik.gba;

import android.graphics.Rect;

/**
 * Applies a new viewport and video rect on the emulator thread.
 */
class SurfaceLayoutTask implements Runnable {

    final VideoSurfaceCallback owner;
    private final Rect targetRect;

    SurfaceLayoutTask(VideoSurfaceCallback owner, Rect targetRect) {
        this.owner = owner;
        this.targetRect = targetRect;
    }

    @Override
    public void run() {
        owner.renderer.setViewport(owner.surfaceWidth, owner.surfaceHeight);
        owner.activity.emulatorThread.setVideoRect(owner.renderer, targetRect);
        if (owner.activity.overlay != null) {
            // layout is still set: layoutVideo clears it only once runOnThread has run this
            // task.
            owner.activity.overlay.updateControls(owner.renderer, owner.layout);
        }
    }

}
