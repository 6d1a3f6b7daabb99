package com.zalvevik.gba.input;

/**
 * Told by an input component whenever its value changes.
 */
public interface InputListener {
    /**
     * No value is passed; the listener reads the component itself.
     */
    void onInputChanged();
}
