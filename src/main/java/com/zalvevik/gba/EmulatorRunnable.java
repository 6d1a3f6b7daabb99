package com.zalvevik.gba;

/**
 * Background worker thread to run the emulator.
 */
class EmulatorRunnable implements Runnable {
  final EmulatorRunner emulator;

  EmulatorRunnable(EmulatorRunner emulator) {
    this.emulator = emulator;
  }

  @Override
  public void run() {
    // Runs until stop; each pass waits while paused, then emulates until the next pause request.
    while (emulator.waitForCommand()) {
      emulator.runLoop();
    }
  }
}
