package com.zalvevik.gba;

import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.zalvevik.gba.overlay.CachedOverlayLayout;
import com.zalvevik.gba.render.GlRenderer;
import com.zalvevik.gba.render.Renderer;

import gba.xl.kdyg.jgs00000.R;

import java.util.Map;

/**
 * Tracks the video surface and queues all renderer work as tasks on the emulator thread.
 */
final class VideoSurfaceCallback implements SurfaceHolder.Callback, ThrottleListener {

    final EmulatorActivity activity;

    Renderer renderer;

    /**
     * Width of the surface. Set to zero when the surface is destroyed.
     */
    int surfaceWidth;

    /**
     * Height of the surface. Set to zero when the surface is destroyed.
     */
    int surfaceHeight;

    /**
     * Holds the new surface only while the creation task is being queued.
     */
    SurfaceHolder surfaceHolder;

    /**
     * Non-null between surfaceCreated and surfaceDestroyed.
     */
    private CachedOverlayLayout screenLayout;

    /**
     * Layout computed for the current surface size, kept for the layout task and cleared once
     * that task is queued.
     */
    Map layout;

    private boolean sizeTooSmall;

    VideoSurfaceCallback(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        screenLayout = activity.getScreenLayout();

        // The creation task reads the holder from this field while it is queued, so it is set only
        // for the duration of that call.
        this.surfaceHolder = surfaceHolder;
        activity.emulatorThread.runOnThread(new OpenConsoleTask(this));
        this.surfaceHolder = null;

        // The warning is shown at most once per process, because the flag is static.
        if (!EmulatorActivity.openGlWarningShown && renderer instanceof GlRenderer) {
            EmulatorActivity.openGlWarningShown = true;
            if (((GlRenderer) renderer).isPixelFlinger()) {
                activity.showWarning(R.string.opengl_renderer_warning);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        layoutVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Without a renderer there is nothing to tear down; the zero size then keeps layoutVideo
        // from running.
        if (renderer != null) {
            activity.emulatorThread.runOnThread(new CloseConsoleTask(this));
            renderer = null;
            this.screenLayout = null;
            surfaceWidth = 0;
            surfaceHeight = 0;
        }
    }

    /**
     * Does nothing until the surface has a non-zero size. The "video" entry is removed so the
     * overlay layout gets only the remaining entries.
     */
    public void layoutVideo() {
        if (surfaceWidth != 0 && surfaceHeight != 0) {
            layout = screenLayout.getLayoutWithCache(surfaceWidth, surfaceHeight, activity.keyboardOpen);
            Rect videoRect;
            // Portrait surfaces always use the computed video rect; stretchToFit applies only when
            // the width is at least the height.
            if (surfaceWidth < surfaceHeight) {
                videoRect = (Rect) layout.remove("video");
            } else {
                videoRect = activity.preferences.getBoolean("stretchToFit", false)
                        ? new Rect(0, 0, surfaceWidth, surfaceHeight)
                        : (Rect) layout.remove("video");
            }

            // True when the video leaves borders, so onFrameReady clears the whole screen. For example,
            // a 240x160 rect on a 1280x720 surface gives true.
            sizeTooSmall = videoRect.width() < surfaceWidth || videoRect.height() < surfaceHeight;
            activity.emulatorThread.runOnThread(new SurfaceLayoutTask(this, videoRect));
            // Cleared only after the task is queued; the task reads layout when it runs.
            layout = null;
        }
    }

    /**
     * Draws the frame just run and the controls, and swaps; called after every frame that is not
     * skipped, so it needs a non-null renderer.
     */
    @Override
    public void onFrameReady() {
        renderer.clearScreen(sizeTooSmall);
        activity.emulatorThread.drawFrame(renderer);
        if (activity.overlay != null) {
            activity.overlay.drawControls(renderer);
        }
        renderer.swapBuffers();
    }

}
