/*
 * Drives an emulated console on its own worker thread, moving it between paused, running and
 * stopped through a small state machine guarded by this object's monitor. Caller-side methods such
 * as pause, resume, runOnThread and stop set a request state and block until the worker
 * acknowledges it. The worker loops in EmulatorRunnable over waitForCommand and runLoop. Each pass
 * of runLoop merges user keys, pulses and turbo bits, exchanges keys with a link peer when a
 * session is set, waits on the throttle, asks the link to run a frame into the shared screen
 * buffer and writes audio.
 */
package com.zalvevik.gba;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioTrack;

import com.zalvevik.gba.render.QuadHandle;
import com.zalvevik.gba.render.Renderer;
import com.zalvevik.gba.render.TextureHandle;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A GBA emulator running on a separate thread.
 */
public final class EmulatorRunner {
  private final Thread workerThread = new Thread(new EmulatorRunnable(this));
  private final Link link;
  private final ByteBuffer screenBuffer;
  private final int syncInterval;
  private final FrameThrottle throttle = new FrameThrottle();
  private final short[] audioBuffer = new short[8192];
  private KeyChangeListener keyListener;
  private FrameListener frameListener;
  private AudioTrack audioTrack;
  private Runnable pendingTask;
  /**
   * Written by setKeys on the caller's thread and read every frame by the worker.
   */
  private volatile int keyState;
  private TextureHandle screenTexture;
  private QuadHandle screenQuad;
  private ThrottleListener throttleListener;
  private PlaybackListener playbackListener;
  private boolean running;
  private int maxFrameSkip;
  private LinkSession linkSession;
  /**
   * Set when a pause interrupted runLoop while it waited for a peer packet, so the next run
   * finishes that wait first.
   */
  private boolean linkWaiting;
  /**
   * Frames left before the next key exchange with the peer. Because it restarts at syncInterval,
   * keys are exchanged every fifth frame while linked.
   */
  private int linkCountdown;
  private int horizontalPulse;
  private int verticalPulse;
  private float speed = 1;

  /**
   * Creates the runner and starts its worker thread.
   */
  public EmulatorRunner(Link link) {
    // 240 * 160 * 2 = 76800 bytes, one frame at two bytes per pixel, the RGB_565 layout
    // captureBitmap copies from.
    screenBuffer = ByteBuffer.allocateDirect(240 * 160 * 2);
    syncInterval = 5;
    this.link = link;
    // The worker starts with runState PAUSED and waits in waitForCommand until signalRun or stop.
    workerThread.start();
  }

  public Console getConsole() {
    return link.current;
  }

  public void setLinkSession(LinkSession linkSession) {
    this.linkSession = linkSession;
    linkWaiting = false;
    linkCountdown = syncInterval;
  }

  /**
   * Holds the horizontal and vertical direction keys for the given number
   * of seconds (60 frames each); the sign selects the direction.
   */
  public void setPulse(float horizontal, float vertical) {
    // For example, 0.5 gives a count of 30 frames, and -0.5 gives -30, which pulseKeys counts up
    // towards zero.
    horizontalPulse = (int) (horizontal * 60.0f);
    verticalPulse = (int) (vertical * 60.0f);
  }

  public void setPlaybackListener(PlaybackListener playbackListener) {
    this.playbackListener = playbackListener;
  }

  public void setKeyListener(KeyChangeListener keyListener) {
    this.keyListener = keyListener;
  }

  public void setFrameListener(FrameListener frameListener) {
    this.frameListener = frameListener;
  }

  public void setAudioTrack(AudioTrack audioTrack) {
    this.audioTrack = audioTrack;
  }

  public void setKeys(int keys) {
    if (keyListener != null) {
      // The listener receives the new mask and the previous one before keyState changes.
      keyListener.onKeysChanged(keys, keyState);
    }
    keyState = keys;
  }

  public void setSpeed(float speed) {
    this.speed = speed;
  }

  public void setMaxFrameSkip(int maxFrameSkip) {
    this.maxFrameSkip = maxFrameSkip;
  }

  public Bitmap captureBitmap() {
    Bitmap bmp = Bitmap.createBitmap(240, 160, Bitmap.Config.RGB_565);
    // Rewound because copyPixelsFromBuffer reads from the current position.
    screenBuffer.position(0);
    bmp.copyPixelsFromBuffer(screenBuffer);
    return bmp;
  }

  public void pause() {
    if (running) {
      running = false;
      // running is cleared before blocking, so signalRun will refuse to restart the worker.
      requestPause();
      if (playbackListener != null) {
        playbackListener.onStop();
      }
    }
  }

  public void resume() {
    if (!running) {
      running = true;
      if (playbackListener != null) {
        playbackListener.onStart();
      }
      // signalRun starts the worker only if a console and a screen quad exist; otherwise it stays
      // paused until a later signalRun.
      signalRun();
    }
  }

  /**
   * Asks the emulator thread to pause and blocks until it has paused.
   */
  public synchronized void requestPause() {
    if (runState == RUN_STATE_RUNNING) {
      runState = RUN_STATE_REQUEST_PAUSE;
      // The interrupt wakes the worker from a throttle sleep or a blocking link wait, so it
      // reaches its loop test promptly.
      workerThread.interrupt();
      while (runState == RUN_STATE_REQUEST_PAUSE) {
        try {
          wait();
        } catch (InterruptedException ex) {}
      }
    }
  }

  /**
   * Asks the emulator thread to run and blocks until it starts.
   */
  public synchronized void signalRun() {
    // If any condition fails, the call does nothing and returns at once.
    if (running && (link.current != null) && (screenQuad != null) && (runState == RUN_STATE_PAUSED)) {
      runState = RUN_STATE_REQUEST_RUN;
      notify();
      while (runState == RUN_STATE_REQUEST_RUN) {
        try {
          wait();
        } catch (InterruptedException ex) {}
      }
    }
  }

  /**
   * Tells the emulator thread to quit and waits for it to end.
   */
  public void stop() {
    synchronized (this) {
      // While the worker waits in PAUSED, this ends its wait loop and waitForCommand returns
      // false. While it is running, runLoop's loop test ends instead.
      runState = RUN_STATE_STOPPED;
      notify();
    }
    try {
      workerThread.join();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Pauses the emulator and runs the specified task on the emulator thread.
   */
  public synchronized void runOnThread(Runnable task) {
    // The task must run while the worker is parked, so the emulator is paused first. requestPause
    // re-enters this monitor, which Java allows.
    requestPause();
    pendingTask = task;
    notify();
    while (pendingTask != null) {
      try {
        wait();
      } catch (InterruptedException ex) {}
    }
    signalRun();
  }

  /**
   * Sets the screen texture and the listener for frames that are not skipped.
   */
  public void startRendering(TextureHandle screenTexture, ThrottleListener throttleListener) {
    this.screenTexture = screenTexture;
    this.throttleListener = throttleListener;
  }

  /**
   * Drops the texture, the quad and the frame listener.
   */
  public void stopRendering(Renderer renderer) {
    // With screenQuad null, signalRun will not start the worker until setVideoRect makes a new
    // quad.
    screenTexture = null;
    screenQuad = null;
    throttleListener = null;
  }

  /**
   * Updates the screen quad to cover the specified bounds.
   */
  public void setVideoRect(Renderer renderer, Rect bounds) {
    // The returned quad replaces the field and is what signalRun checks before starting.
    screenQuad = renderer.updateQuad(screenQuad, new RectF(bounds), null, screenTexture);
  }

  /**
   * Uploads the screen buffer to the texture and draws the quad.
   */
  public void drawFrame(Renderer renderer) {
    renderer.bindTexture(screenTexture);
    // Rewound so the upload starts at the first pixel, whatever position an earlier read left.
    screenBuffer.position(0);
    renderer.uploadSubImage(screenBuffer);
    renderer.drawQuad(screenQuad);
  }

  /**
   * Blocks the thread until a new command is received.
   */
  synchronized boolean waitForCommand() {
    if (runState == RUN_STATE_REQUEST_PAUSE) {
      runState = RUN_STATE_PAUSED;
      // Clears the interrupt flag set by requestPause, so it cannot cut short the wait below or
      // the next run.
      Thread.interrupted();
      notify();
    }
    while (runState == RUN_STATE_PAUSED) {
      try {
        wait();
      } catch (InterruptedException ex) {}
      // The task from runOnThread runs here on the worker. Clearing pendingTask and notifying
      // releases the caller waiting there.
      if (pendingTask != null) {
        pendingTask.run();
        pendingTask = null;
        notify();
      }
    }
    // Acknowledges signalRun, which waits until the state leaves REQUEST_RUN.
    if (runState == RUN_STATE_REQUEST_RUN) {
      runState = RUN_STATE_RUNNING;
      notify();
    }
    // False only after stop, which ends EmulatorRunnable's loop.
    return runState != RUN_STATE_STOPPED;
  }

  /**
   * Adjusts a frame count for the current emulation speed.
   */
  private static int scaleFrames(float speed, int frames) {
    // At speed 2, a count of 2 is raised to 5 and gives 10. At speed 0.5, a count of 4 gives 2.
    if ((speed > 1.0f) && (frames < 5)) {
      frames = 5;
    }
    return (int) (speed * frames);
  }

  /**
   * Maps the high bits 0x1000-0x8000 to A, B, L and R presses on every other
   * pair of frames and clears them.
   */
  private static int mapKeys(int keys, boolean pressTurbo) {
    // On a pressTurbo frame, 0x1000 adds 0x1, 0x2000 adds 0x2, 0x4000 adds 0x200 and 0x8000 adds
    // 0x100. All four high bits are then cleared, so the console never receives them.
    if ((keys & 0xf000) != 0) {
      if (pressTurbo) {
        if ((keys & 0x1000) != 0) {
          keys |= 0x1;
        }
        if ((keys & 0x2000) != 0) {
          keys |= 0x2;
        }
        if ((keys & 0x4000) != 0) {
          keys |= 0x200;
        }
        if ((keys & 0x8000) != 0) {
          keys |= 0x100;
        }
      }
      keys &= ~0xf000;
    }
    return keys;
  }

  /**
   * Returns the direction keys held by pending pulses and counts them down.
   */
  private int pulseKeys() {
    int keys = 0;
    // Each call moves a count one step towards zero, so a pulse of 30 holds its key for 30 frames.
    if (horizontalPulse != 0) {
      if (horizontalPulse < 0) {
        ++horizontalPulse;
        keys |= 0x20;
      } else if (horizontalPulse > 0) {
        --horizontalPulse;
        keys |= 0x10;
      }
    }
    if (verticalPulse != 0) {
      if (verticalPulse < 0) {
        ++verticalPulse;
        keys |= 0x40;
      } else if (verticalPulse > 0) {
        --verticalPulse;
        keys |= 0x80;
      }
    }
    return keys;
  }

  /**
   * Runs until paused.
   */
  final void runLoop() {
    // The session, throttle, audio track and frame listener are copied once per run, so changing
    // them takes effect only after a pause and resume.
    LinkSession linkSession = this.linkSession;
    int keyCounter = 0;
    // Finishes the packet wait that an interrupt cut short, then runs the frame held back from
    // that run.
    if (linkWaiting) {
      try {
        linkSession.processIncoming();
      } catch (InterruptedException ex) {
        return;
      }
      link.runFrame(true);
      linkWaiting = false;
    }
    Console console = link.current;
    FrameThrottle throttle = this.throttle;
    AudioTrack audioTrack = this.audioTrack;
    // For example, a 44100 Hz track at speed 2 passes 22050 to getAudioSamples each frame.
    int chunkSize = (audioTrack == null) ? 0 : (int) (audioTrack.getSampleRate() / speed);
    FrameListener frameListener = this.frameListener;
    // Pulses left over from before the pause are dropped.
    verticalPulse = horizontalPulse = 0;
    console.setScreenBuffer(screenBuffer);
    // At speed 1.5, the throttle targets 90 frames per second.
    throttle.setFps((int) (60.0f * speed));
    throttle.setMaxFrameSkip(scaleFrames(speed, maxFrameSkip));
    throttle.reset();
    if (audioTrack != null) {
      audioTrack.play();
    }
    while (runState == RUN_STATE_RUNNING) {
      int keys = pulseKeys();
      if (linkSession == null) {
        // keyCounter & 2 is non-zero for counts 2, 3, 6, 7 and so on, so turbo keys are held two
        // frames, then released two.
        keys = mapKeys(keyState | keys, (keyCounter++ & 2) != 0);
        console.setKeys(keys);
      } else if (--linkCountdown <= 0) {
        linkCountdown = syncInterval;
        keys = mapKeys(keyState | keys, (keyCounter++ & 2) != 0);
        console.setKeys(keys);
        try {
          linkSession.sendKeys(keys);
        } catch (IOException ex) {}
        try {
          linkSession.processIncoming();
        } catch (InterruptedException ex) {
          // An interrupt here means a pause request. linkWaiting makes the next run finish this
          // wait before running any frame.
          linkWaiting = true;
          break;
        }
      }
      if (frameListener != null) {
        frameListener.onFrame();
      }
      // waitForFrame may sleep to hold the target rate. Skipped frames still go to runFrame, but
      // throttleListener is not told.
      boolean skip = throttle.waitForFrame();
      link.runFrame(skip);
      if (!skip) {
        throttleListener.onFrameReady();
      }
      if (audioTrack != null) {
        int samples = console.getAudioSamples(audioBuffer, chunkSize);
        audioTrack.write(audioBuffer, 0, samples);
      }
    }
    if (audioTrack != null) {
      // Playback stays paused until the next run calls play again.
      audioTrack.pause();
    }
  }

  /**
   * Only the worker moves REQUEST_PAUSE to PAUSED and REQUEST_RUN to RUNNING. Callers set the
   * request states and STOPPED.
   */
  private static final int RUN_STATE_RUNNING = 1;
  private static final int RUN_STATE_PAUSED = 0;
  private static final int RUN_STATE_STOPPED = 4;
  private static final int RUN_STATE_REQUEST_RUN = 3;
  private static final int RUN_STATE_REQUEST_PAUSE = 2;

  /**
   * runLoop reads this each frame outside the monitor, while other threads change it inside.
   */
  private volatile int runState = RUN_STATE_PAUSED;
}
