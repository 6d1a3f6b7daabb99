package com.zalvevik.gba;

/**
 * Emulator key state listener.
 */
public interface KeyChangeListener {
  /**
   * Called on the thread calling setKeys, before the new mask is stored.
   */
  void onKeysChanged(int newKeys, int oldKeys);
}
