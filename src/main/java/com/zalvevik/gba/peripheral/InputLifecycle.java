package com.zalvevik.gba.peripheral;

/**
 * Implemented by peripherals that register themselves with the EmulatorRunner; detach undoes that
 * registration.
 */
public interface InputLifecycle {

    void detach();

}
