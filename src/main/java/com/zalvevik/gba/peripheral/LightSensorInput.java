/*
 * Maps ambient light readings in lux to a solar value for the console while playback runs. onStart
 * and onStop register and unregister with the light sensor, reached through the playback listener
 * set in the constructor. A binary search over the ten thresholds picks one of eleven levels, and
 * brighter light picks later, smaller SOLAR_LEVELS entries. Every reading is sent, even when the
 * level is unchanged. ButtonSolarInput reuses SOLAR_LEVELS for its steps.
 */
package com.zalvevik.gba.peripheral;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorRunner;
import com.zalvevik.gba.PlaybackListener;

/**
 * Simulates solar sensor input from the device's ambient light sensor.
 */
public final class LightSensorInput implements SensorEventListener, InputLifecycle, PlaybackListener {

    private final EmulatorRunner emulator;
    private final Console console;

    private final SensorManager sensorManager;
    private final Sensor lightSensor;

    /**
     * Solar sensor values for each level.
     */
    public static final int[] SOLAR_LEVELS = {
            232, 224, 219, 210, 200, 186, 170, 152, 130, 104, 80
    };

    /**
     * Thresholds (in lux) for each solar level.
     */
    private static final float[] SOLAR_THRESHOLDS = {
            300, 1000, 2000, 5000, 8000, 12000, 16000, 20000, 30000, 50000
    };

    public LightSensorInput(SensorManager sensorManager, EmulatorRunner emulator) {
        this.sensorManager = sensorManager;
        this.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        this.emulator = emulator;

        this.emulator.setPlaybackListener(this);
        this.console = this.emulator.getConsole();
    }

    @Override
    public void detach() {
        emulator.setPlaybackListener(null);
    }

    @Override
    public void onStart() {
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onStop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Binary search
        float lux = event.values[0];

        // first and last bound the thresholds not yet ruled out.
        int first = 0;
        int last = SOLAR_THRESHOLDS.length - 1;
        int index = -1;

        while (first <= last) {
            int mid = (first + last) / 2;
            if (lux < SOLAR_THRESHOLDS[mid]) {
                last = mid - 1;
            } else if (lux > SOLAR_THRESHOLDS[mid]) {
                first = mid + 1;
            } else {
                // lux == SOLAR_THRESHOLDS[mid]
                index = mid;
                break;
            }
        }
        // After a failed search, first counts the thresholds below lux, from 0 to 10, so it covers
        // all eleven levels. For example, 1500 lux gives 2 (219), and 60000 gives 10 (80). An
        // exact match such as 1000 keeps the lower level, 1 (224).
        if (index < 0) {
            // Insertion point of the reading among the thresholds
            index = first;
        }

        console.setSolarValue(SOLAR_LEVELS[index]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
