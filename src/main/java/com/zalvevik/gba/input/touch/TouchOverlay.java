package com.zalvevik.gba.input.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.input.InputBase;
import com.zalvevik.gba.overlay.OverlayLayout;
import com.zalvevik.gba.platform.Compat;
import com.zalvevik.gba.platform.Haptics;
import com.zalvevik.gba.render.Renderer;
import com.zalvevik.gba.render.TextureHandle;
import com.kdssa.sdk.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Provides touch overlay input for the emulator. Manages the computation and placement of touch
 * controls on screen, handles multitouch drag events and translates those to key events.
 */
public class TouchOverlay extends InputBase implements View.OnTouchListener {

  // the controls that this overlay handles
  private final ArrayList<TouchControl> controls =
      new ArrayList<TouchControl>(10);
  // the set of active pointers on screen
  private final SparseArray<TouchControl> activePointers =
      new SparseArray<TouchControl>(4);
  
  // the preferences for overlay handling
  private final SharedPreferences prefs;

  // the haptics interface
  private Haptics haptics;
  // the largest weighted distance at which a touch outside all controls still hits the closest one
  private int slopPx;
  // the overlay texture
  private TextureHandle overlay;
  // does the layout contain a menu control?
  private boolean menuVisible;

  // the context and view
  private Context context;
  private View view;

  public TouchOverlay(View view) {
    this.view = view;
    this.view.setOnTouchListener(this);

    // obtain a preference store
    context = view.getContext();
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }
  
  @Override
  public void clearListener() {
    super.clearListener();
    // After this call the view no longer delivers touches to this overlay.
    view.setOnTouchListener(null);
  }
  
  @Override
  public void loadPreferences(SharedPreferences prefs) {
    // The haptics object is kept across reloads and only created on first enable.
    if (!prefs.getBoolean("enableVibrator", false)) {
      haptics = null;
    } else if (haptics == null) {
      haptics = Compat.createHaptics(view);
    }
    
    // Sensitivity 0 allows no slop, and 10 or more accepts any distance.
    int sensitivity = prefs.getInt("controlsSensitivity", 7);
    if (sensitivity <= 0) {
      slopPx = 0;
    } else if (sensitivity >= 10) {
      slopPx = Integer.MAX_VALUE;
    } else {
      // In between, the slop grows as sensitivity nears 10. At 320 dpi, 5 gives 640 and 7 gives
      // 3200/3 = 1066. The result is compared with priority-weighted distances.
      slopPx = context.getResources().getDisplayMetrics().densityDpi * 10 / (10 - sensitivity);
    }
  }

  public boolean hasMenu() {
    return menuVisible;
  }
  
  public void onPrepare(Renderer renderer) {
    // no textures and buffers to allocate
  }
  
  /**
   * Dropping the overlay makes the next updateControls build the texture again.
   */
  public void reset(Renderer renderer) {
    // remove all existing controls
    controls.clear();
    overlay = null;
  }

  public void updateControls(Renderer renderer, Map<String, Rect> controlBounds) {
    // remove all existing controls
    for (TouchControl control : controls) {
      // Every control is replaced, so its quad is released before the list is cleared.
      control.releaseQuad(renderer);
    }
    controls.clear();

    // add all requested controls
    for (String id : controlBounds.keySet()) {
      Rect rect = controlBounds.get(id);
      TouchControl control = createControl(id, rect, prefs);
      // Unknown ids give null and are skipped.
      if (control != null) {
        controls.add(control);
      }
    }
    
    // see if the menu control is present
    menuVisible = controlBounds.get("menu") != null;

    // nothing to draw if no controls were requested or controls are hidden
    if (controls.isEmpty() ||
        prefs.getBoolean("hideControls", false)) {
      // Hidden controls stay in the list and still take touches; only drawing is skipped.
      // menuVisible follows the requested map either way.
      return;
    }

    // build overlay texture if necessary
    if (overlay == null) {
      // The texture is built once and reused across layout changes until reset.
      overlay = buildOverlay(renderer);
    }

    // create or update the quad of every control
    for (TouchControl control : controls) {
      control.updateQuad(renderer, overlay);
    }
  }

  public void drawControls(Renderer renderer) {
    if (overlay != null) {
      // Nothing is drawn until an overlay exists.
      renderer.bindTexture(overlay);
      
      for (TouchControl control : controls) {
        control.drawQuad(renderer);
      }
    }
  }
  
  private TextureHandle buildOverlay(Renderer renderer) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Unscaled decoding keeps the bitmap's pixel size, so the fixed source rectangles line up on
    // any density.
    options.inScaled = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
        R.attr.layout_behavior, options);
    
    // apply transparency, if requested
    int transparency = prefs.getInt("controlsTransparency", 0);
    // Values outside 1..10 leave the bitmap opaque. Alpha falls linearly: 1 gives 235, 5 gives 155
    // and 10 gives 55, so the controls never vanish.
    if (transparency > 0 && transparency <= 10) {
      Bitmap transBitmap =
          Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(transBitmap);

      // set alpha and draw on target canvas
      Paint paint = new Paint();
      paint.setAlpha(255 - 200 * transparency / 10);
      canvas.drawBitmap(bitmap, 0, 0, paint);
      
      bitmap = transBitmap;
    }
    
    // upload overlay asset as a texture
    return renderer.createTextureFromBitmap(bitmap, true);
  }

  /**
   * True when newInput has a bit that oldInput lacks. For example, old 3 and new 5 gives (6 & 5) =
   * 4, which is true.
   */
  private static boolean hasNewBits(int oldInput, int newInput) {
    return (((oldInput ^ newInput) & newInput) != 0);
  }
  
  @Override
  protected void setValue(int newValue) {
    // check for new keys when haptics is enabled
    if (haptics != null && hasNewBits(value, newValue)) {
      // provide vibration for button presses
      haptics.performFeedback();
    }
    
    // Only added keys trigger feedback, so releases never vibrate.
    super.setValue(newValue);
  }

  /**
   * Creates a control from a string representation.
   * 
   * @param id The identifier to use.
   * @param rect The control's bounds.
   * @param prefs The preference source.
   * @return The created control, or null if the identifier is unknown.
   */
  private static TouchControl createControl(String id, Rect rect, SharedPreferences prefs) {
    // Combination ids OR the single masks together: a+b is 3 = 1|2 and tl+a is 513 = 512|1. Higher
    // priorities make stray touches harder to capture.
    TouchControl control = null;
    Rect source = null;
    int priority = 0;
    if ("dpad".equals(id)) {
      control = new DpadControl(32, 16, 64, 128);
      DpadControl dpad = (DpadControl)control;
      dpad.setFourWay(prefs.getBoolean("dpad4Way", false));
      priority = 10;
      source = OverlayLayout.dpadBounds;
    } else if ("ab".equals(id)) {
      control = new DualKeyControl(2, 1);
      DualKeyControl ab = (DualKeyControl)control;
      ab.setPressMode(prefs.getBoolean("abButtonPress", false));
      priority = 10;
      source = OverlayLayout.abBounds;
    } else if ("a".equals(id)) {
      control = new FixedControl(1);
      priority = 10;
      source = OverlayLayout.aButtonBounds;
    } else if ("b".equals(id)) {
      control = new FixedControl(2);
      priority = 10;
      source = OverlayLayout.bButtonBounds;
    } else if ("turbo_ab".equals(id)) {
      control = new DualKeyControl(8192, 4096);
      DualKeyControl ab = (DualKeyControl)control;
      ab.setPressMode(prefs.getBoolean("abButtonPress", false));
      priority = 10;
      source = OverlayLayout.turboAbBounds;
    } else if ("a+b".equals(id)) {
      control = new FixedControl(3);
      priority = 10;
      source = OverlayLayout.aPlusBBounds;
    } else if ("tl".equals(id)) {
      control = new FixedControl(512);
      priority = 15;
      source = OverlayLayout.tlBounds;
    } else if ("tr".equals(id)) {
      control = new FixedControl(256);
      priority = 15;
      source = OverlayLayout.trBounds;
    } else if ("tl+tr".equals(id)) {
      control = new FixedControl(768);
      priority = 15;
      source = OverlayLayout.tlPlusTrBounds;
    } else if ("tl+a".equals(id)) {
      control = new FixedControl(513);
      priority = 15;
      source = OverlayLayout.tlPlusABounds;
    } else if ("tl+b".equals(id)) {
      control = new FixedControl(514);
      priority = 15;
      source = OverlayLayout.tlPlusBBounds;
    } else if ("tr+a".equals(id)) {
      control = new FixedControl(257);
      priority = 15;
      source = OverlayLayout.trPlusABounds;
    } else if ("tr+b".equals(id)) {
      control = new FixedControl(258);
      priority = 15;
      source = OverlayLayout.trPlusBBounds;
    } else if ("start".equals(id)) {
      control = new DualKeyControl(4, 8);
      // start never sets press mode, so it always splits at the centre.
      priority = 100;
      source = OverlayLayout.startBounds;
    } else if ("load".equals(id)) {
      control = new FixedControl(65536);
      priority = 1000;
      source = OverlayLayout.loadStateBounds;
    } else if ("save".equals(id)) {
      control = new FixedControl(131072);
      priority = 1000;
      source = OverlayLayout.saveStateBounds;
    } else if ("ff".equals(id)) {
      control = new FixedControl(262144);
      priority = 1000;
      source = OverlayLayout.fastForwardBounds;
    } else if ("ss".equals(id)) {
      control = new FixedControl(524288);
      priority = 1000;
      source = OverlayLayout.screenshotBounds;
    } else if ("menu".equals(id)) {
      control = new FixedControl(1048576);
      priority = 1000;
      source = OverlayLayout.menuBounds;
    }

    // initialize and return control, if valid
    if (control != null) {
      control.setup(rect, source, priority);
    }
    return control;
  }
  
  /**
   * Finds the control at the given point. Returns immediately if point hits a control; if it does
   * not hit a control, the closest control below a given threshold is instead returned.
   * 
   * @param x The X point.
   * @param y The Y point.
   * @return The control to toggle, if one is found.
   */
  private TouchControl controlAt(float x, float y) {
    // With no controls, or with everything beyond slopPx, the result is null.
    int minDist = Integer.MAX_VALUE;
    TouchControl closest = null;

    // find the closest visible control
    for (TouchControl control : controls) {
      int dist = control.distanceTo(x, y);
      
      // if we hit a control, stop early 
      if (dist <= 0) {
        // The first control containing the point wins, in the map's iteration order, even where
        // controls overlap.
        return control;
      }

      // The strict comparison keeps the earliest control on ties.
      if (minDist > dist) {
        minDist = dist;
        closest = control;
      }
    }

    // return the closest found control, otherwise return null
    return minDist <= slopPx ? closest : null;
  }

  @SuppressLint("InlinedApi")
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // get the action, without pointer info
    int rawAction = event.getAction();
    // This strips the pointer index bits so that only the action is compared.
    int action = rawAction & MotionEvent.ACTION_MASK;
    
    // handle pointers going down and up
    switch (action) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // reset all controls and remove pointer states
        int startCount = activePointers.size();
        // ACTION_UP means the last pointer left, so every pointer state is dropped.
        for (int index = 0; index < startCount; index++) {
          activePointers.valueAt(index).onReset();
        }
        activePointers.clear();
        break;
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
        // get the index of the pointer that went down or up
        int index = (rawAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // For ACTION_DOWN the index bits are zero, giving index 0.
        int pointerId = MotionEventCompat.getPointerId(event, index);

        // register down presses and reset up presses
        if (action != MotionEvent.ACTION_POINTER_UP) {
          // see what onscreen key would be touched
          TouchControl target = controlAt(MotionEventCompat.getX(event, index), MotionEventCompat.getY(event, index));
          // A pointer stays bound to the control it first touched. Later moves only change what
          // that control reports, even outside its bounds. Touches too far from every control are
          // not tracked.
          if (target != null) {
            activePointers.put(pointerId, target);
          }
        } else {
          // find the previous key value and reset it
          TouchControl previousTarget = activePointers.get(pointerId);
          if (previousTarget != null) {
            previousTarget.onReset();
            activePointers.delete(pointerId);
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_OUTSIDE:
        // only recompute the pressed keys below
        break;
      // Returning false lets the view handle actions the overlay does not use.
      default:
        // no action; ignore event
        return false;
    }

    // calculate new keyboard values sum across all valid pointers
    int keys = 0;
    // Keys are rebuilt from scratch on every event. A lifting pointer is still in the event but
    // was already removed from the map, so it adds nothing. After ACTION_UP the result is 0.
    int pointerCount = event.getPointerCount();
    for (int index = 0; index < pointerCount; index++) {
      // get target key stored for pointer
      TouchControl activeControl =
          activePointers.get(MotionEventCompat.getPointerId(event, index));
      
      // get active keys for this pointer
      if (activeControl != null) {
        keys |= activeControl.getKeys(MotionEventCompat.getX(event, index), MotionEventCompat.getY(event, index));
      }
    }

    // publish new keys to listener
    setValue(keys);

    // the event was consumed
    return true;
  }
}
