/*
 * Turns orientation-sensor readings into a button mask for its SensorTiltInput owner. Two of each
 * reading's values are chosen and signed according to the display rotation, then compared with the
 * owner's threshold. The owner's activeMasks decide which bits each direction sets, and setValue
 * notifies only when the mask changes. Readings are dropped while the owner has no listener,
 * because setValue would call it.
 */
package com.zalvevik.gba.input;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Surface;

class SensorEventRelay implements SensorEventListener {

    final SensorTiltInput owner;
    SensorEventRelay(SensorTiltInput owner) {
        this.owner = owner;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (owner.listener != null) {
            // Map the pitch and roll values to screen axes for the current rotation.
            float x, y;
            switch (owner.display.getOrientation()) {
                case Surface.ROTATION_90:
                    x = -event.values[1];
                    y = -event.values[2];
                    break;
                case Surface.ROTATION_180:
                    x = event.values[2];
                    y = -event.values[1];
                    break;
                case Surface.ROTATION_270:
                    x = event.values[1];
                    y = event.values[2];
                    break;
                case Surface.ROTATION_0:
                default:
                    x = -event.values[2];
                    y = event.values[1];
                    break;
            }
            // For example, with threshold 3 and x = -5, activeMasks[0] is set. Index 2 goes with
            // positive y and index 3 with negative y; a reading within the threshold adds nothing.
            int buttons = 0;
            if (x < -owner.threshold) {
                buttons |= owner.activeMasks[0];
            } else if (x > owner.threshold) {
                buttons |= owner.activeMasks[1];
            }
            if (y < -owner.threshold) {
                buttons |= owner.activeMasks[3];
            } else if (y > owner.threshold) {
                buttons |= owner.activeMasks[2];
            }

            owner.setValue(buttons);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
