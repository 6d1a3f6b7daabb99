/*
 * Feeds the gyroscope's Z-axis rate to the console while playback runs. onStart and onStop
 * register and unregister for sensor readings, and they are reached through the playback listener
 * installed in the constructor. Each reading is scaled by sensitivity, negated, clamped and sent
 * only when it differs from the last value sent.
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
 * Simulates a gyro sensor's rotation speed along the Z axis.
 */
public final class GyroInput implements SensorEventListener, InputLifecycle, SensitivityControl, PlaybackListener {

    private final EmulatorRunner emulator;
    private final Console console;

    private final SensorManager sensorManager;
    private final Sensor gyroSensor;

    /**
     * The default 80 equals setSensitivity(5).
     */
    private float sensitivity = 80;

    /**
     * Last value sent. It starts at 0 and is not reset in onStart, so a reading equal to it sends
     * nothing.
     */
    private int gyroValue;

    public GyroInput(SensorManager sensorManager, EmulatorRunner emulator) {
        this.sensorManager = sensorManager;
        this.gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.emulator = emulator;

        this.emulator.setPlaybackListener(this);
        this.console = this.emulator.getConsole();
    }

    @Override
    public void setSensitivity(int progress) {
        // Progress 0 gives 30 and 10 gives 130.
        sensitivity = 30 + 10 * progress;
    }

    @Override
    public void detach() {
        emulator.setPlaybackListener(null);
    }

    @Override
    public void onStart() {
        sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onStop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Z axis, inverted and clamped to the range -2048..2047
        int value = -(int) (event.values[2] * sensitivity);
        // For example, 10 at sensitivity 80 gives -800, while 30 gives -2400, which is clamped to
        // -2048. The cast truncates toward zero.
        if (value > 2047) {
            value = 2047;
        }
        if (value < -2048) {
            value = -2048;
        }

        if (gyroValue != value) {
            gyroValue = value;
            console.setGyroValue(gyroValue);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
