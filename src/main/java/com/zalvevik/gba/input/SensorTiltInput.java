/*
 * Holds the state that SensorEventRelay reads while converting device orientation into buttons:
 * the threshold, the masks and the display used for rotation. onResume registers the relay with
 * the orientation sensor and onPause unregisters it. loadPreferences must run before the first
 * reading, since activeMasks starts out null.
 */
package com.zalvevik.gba.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

/**
 * Reads the orientation sensor and converts the tilt into an emulator button mask.
 */
public final class SensorTiltInput extends InputBase {

    /**
     * Indexed by the stored sensitivity setting. Higher settings give smaller thresholds, so less
     * tilt presses a button.
     */
    private static final float[] SENSITIVITY_LEVELS = {
            30.0f, 20.0f, 15.0f, 10.0f, 8.0f, 6.0f, 5.0f, 3.0f, 2.0f, 1.0f
    };

    /**
     * Each set lists masks in the order negative x, positive x, positive y, negative y. The zeros
     * in the other two sets leave vertical tilt unused.
     */
    private static final int[] DPAD_MASKS = {32, 16, 64, 128};
    private static final int[] LEFT_RIGHT_MASKS = {32, 16, 0, 0};
    private static final int[] TL_TR_MASKS = {512, 256, 0, 0};

    private final SensorEventListener sensorListener = new SensorEventRelay(this);
    private final SensorManager sensorManager;
    final Display display;

    /**
     * Used until loadPreferences picks a level.
     */
    float threshold = SENSITIVITY_LEVELS[7];

    int[] activeMasks;

    public SensorTiltInput(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    // ======================== InputBase methods ========================

    @Override
    public void loadPreferences(SharedPreferences prefs) {
        activeMasks = masksFor(prefs.getString("useSensor", null));

        // Out-of-range settings are clamped: 12 becomes 9 (threshold 1.0) and -1 becomes 0 (30.0).
        // The default 5 gives 6.0.
        int level = prefs.getInt("sensorSensitivity", 5);
        if (level < 0) {
            level = 0;
        }
        if (level >= SENSITIVITY_LEVELS.length) {
            level = SENSITIVITY_LEVELS.length - 1;
        }
        threshold = SENSITIVITY_LEVELS[level];
    }

    @Override
    public void onResume() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(sensorListener);
    }

    // ======================== private methods ========================

    private static int[] masksFor(String name) {
        // Any other or missing name falls back to the full d-pad.
        if ("left_right".equals(name)) {
            return LEFT_RIGHT_MASKS;
        }
        if ("tl_tr".equals(name)) {
            return TL_TR_MASKS;
        }
        return DPAD_MASKS;
    }

}
