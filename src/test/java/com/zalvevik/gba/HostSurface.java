package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The host's part of the window surface, which Robolectric does not provide: a holder whose
 * canvas draws into a Bitmap, handed to the SurfaceView's callbacks as the system would.
 */
final class HostSurface implements SurfaceHolder {

    final Bitmap bitmap;
    private final Rect frame;
    /**
     * Written by the thread that draws (in unlockCanvasAndPost) and polled by the test thread in
     * awaitFrames, so it is volatile to keep each read current.
     */
    volatile int posted;

    HostSurface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame = new Rect(0, 0, width, height);
    }

    /**
     * Creates the surface of the activity's SurfaceView and gives it its size.
     */
    void attach(EmulatorActivity activity) {
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The callback list is copied first, so a callback that adds or removes callbacks while it
        // runs does not disturb this loop.
        for (Callback callback : new ArrayList<Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(this);
            // Each callback gets created and then changed, in the system's order, with the size of
            // this holder's bitmap.
            callback.surfaceChanged(this, PixelFormat.RGB_565, frame.width(), frame.height());
        }
    }

    /**
     * Waits for the emulator to post the given number of further frames.
     */
    void awaitFrames(int count) throws InterruptedException {
        // Counts from the frames already posted. 500 tries of 10 ms give the emulator about 5
        // seconds.
        int target = posted + count;
        for (int i = 0; i < 500 && posted < target; i++) {
            Thread.sleep(10);
        }
        if (posted < target) {
            throw new AssertionError("no frames drawn");
        }
    }

    /**
     * The picture of the last frame, taken while the emulator is paused.
     */
    Bitmap snapshot(EmulatorActivity activity) {
        // Pausing keeps the emulator from drawing into the bitmap halfway through the copy.
        activity.emulatorThread.pause();
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        activity.emulatorThread.resume();
        return copy;
    }

    @Override
    public Canvas lockCanvas() {
        // Every lock wraps the same bitmap, so each frame draws over the last one. The dirty
        // rectangle is ignored.
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        posted++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return frame;
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    /**
     * attach hands the callbacks this holder directly, so registering does nothing here.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
