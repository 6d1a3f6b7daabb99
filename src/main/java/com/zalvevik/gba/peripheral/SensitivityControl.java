package com.zalvevik.gba.peripheral;

/**
 * Implemented by peripherals whose response follows the sensor sensitivity setting.
 */
public interface SensitivityControl {

    /**
     * Takes the setting as a progress value; each peripheral maps it itself.
     */
    void setSensitivity(int progress);

}
