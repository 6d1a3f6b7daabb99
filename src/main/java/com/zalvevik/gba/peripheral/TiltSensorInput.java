/*
 * Sends accelerometer tilt to the console while playback runs. onStart resets the last values and
 * registers for readings, and onStop unregisters. Each reading's X and Y are remapped for the
 * display rotation, scaled by sensitivity, truncated, clamped to -150..150 and sent only when
 * either axis changed. The constructor installs the playback listener; detach removes it.
 */
package com.zalvevik.gba.peripheral;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorRunner;
import com.zalvevik.gba.PlaybackListener;

/**
 * Simulates tilt sensor input from the device's accelerometer.
 */
public final class TiltSensorInput implements SensorEventListener, InputLifecycle, SensitivityControl, PlaybackListener {

    private final EmulatorRunner emulator;
    private final Console console;

    private final SensorManager sensorManager;
    private final Sensor accelSensor;
    private final Display display;

    /**
     * The default 20 equals setSensitivity(5).
     */
    private float sensitivity = 20;

    /**
     * Last pair sent, compared against each new pair so that unchanged tilt sends nothing.
     */
    private int lastTiltX, lastTiltY;

    public TiltSensorInput(SensorManager sensorManager, WindowManager windowManager,
                           EmulatorRunner emulator) {
        this.sensorManager = sensorManager;
        this.accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.display = windowManager.getDefaultDisplay();
        this.emulator = emulator;

        this.emulator.setPlaybackListener(this);
        this.console = this.emulator.getConsole();
    }

    @Override
    public void setSensitivity(int progress) {
        // Progress 0 gives 5 and 10 gives 35.
        sensitivity = 5 + 3 * progress;
    }

    @Override
    public void detach() {
        emulator.setPlaybackListener(null);
    }

    @Override
    public void onStart() {
        // Reset before registering, so after a restart a reading of (0, 0) sends nothing and any
        // other reading is sent.
        lastTiltX = lastTiltY = 0;
        sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onStop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Map the sensor axes to the screen axes for the current rotation.
        float tiltX, tiltY;
        // Each rotation picks and signs the sensor axes differently; for example, at ROTATION_90
        // screen X comes from negated sensor Y.
        switch (display.getOrientation()) {
            case Surface.ROTATION_90:
                tiltX = -event.values[1];
                tiltY = -event.values[0];
                break;
            case Surface.ROTATION_180:
                tiltX = -event.values[0];
                tiltY = event.values[1];
                break;
            case Surface.ROTATION_270:
                tiltX = event.values[1];
                tiltY = event.values[0];
                break;
            case Surface.ROTATION_0:
            default:
                tiltX = event.values[0];
                tiltY = -event.values[1];
                break;
        }

        int scaledX = scaleTilt(tiltX);
        int scaledY = scaleTilt(tiltY);

        // Both axes are sent together whenever either one moves.
        if (scaledX != lastTiltX || scaledY != lastTiltY) {
            console.setTiltValue(scaledX, scaledY);
            lastTiltX = scaledX;
            lastTiltY = scaledY;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * For example, sensitivity 20 and 9.8 give 196, which is clamped to 150, while 0.04 gives 0
     * because the cast truncates.
     */
    private int scaleTilt(float value) {
        int scaled = (int) (sensitivity * value);
        if (scaled < -150) {
            return -150;
        }
        if (scaled > 150) {
            return 150;
        }
        return scaled;
    }

}
