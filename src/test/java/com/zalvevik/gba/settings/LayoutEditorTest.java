/*
 * Robolectric tests of LayoutEditor on a fixed 800x480 screen: dragging and resizing controls with
 * grid snapping, saving the layout when the activity pauses, adding, removing and resetting
 * controls, and the video item's menu. Each test opens the editor for a profile with open(),
 * drives the canvas with synthetic touches, long presses and menu items, and compares each
 * control's bounds, keyed by tag, with DefaultOverlayLayout's layout for the same size and
 * keyboard state. The controller field is kept so a test can pause and resume the activity, which
 * is when the layout gets written.
 */
package com.zalvevik.gba.settings;

import static com.zalvevik.gba.settings.SettingsTest.idle;
import static com.zalvevik.gba.settings.SettingsTest.items;
import static com.zalvevik.gba.settings.SettingsTest.press;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.zalvevik.gba.overlay.CachedOverlayLayout;
import com.zalvevik.gba.overlay.DefaultOverlayLayout;
import com.zalvevik.gba.platform.Compat;

import gba.xl.kdyg.jgs00000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The layout editor on an 800x480 mdpi screen: grid 10 px, no on-screen menu button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class LayoutEditorTest {

    private ActivityController<LayoutEditor> controller;
    private LayoutEditor editor;

    /**
     * setup() runs the activity through create, start and resume; idle then runs any work it
     * posted so the canvas holds its items before a test reads them.
     */
    private void open(String profile) {
        controller = Robolectric.buildActivity(LayoutEditor.class,
                new Intent().putExtra("profile-name", profile)).setup();
        idle();
        editor = controller.get();
    }

    /**
     * Each bounds is copied into a new Rect so later moves don't alter the snapshot; keyed by tag,
     * the map is compared directly with the rect maps the layout classes return.
     */
    private Map<String, Rect> controls() {
        Map<String, Rect> map = new HashMap<String, Rect>();
        for (Object o : editor.canvas.getAllItems()) {
            ControlItem item = (ControlItem) o;
            map.put((String) item.getTag(), new Rect(item.getBounds()));
        }
        return map;
    }

    /**
     * Returns null when no item has the tag, which the tests use to check a removal.
     */
    private ControlItem item(String tag) {
        for (Object o : editor.canvas.getAllItems()) {
            if (tag.equals(((ControlItem) o).getTag())) {
                return (ControlItem) o;
            }
        }
        return null;
    }

    /**
     * Down time, event time and meta state are zero; the event goes straight to the canvas and the
     * looper is drained afterwards.
     */
    private void touch(int action, int x, int y) {
        editor.canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    /**
     * One move straight to the end point, then the release there, so the control shifts by (dx,
     * dy) in a single step.
     */
    private void drag(int x, int y, int dx, int dy) {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_MOVE, x + dx, y + dy);
        touch(ACTION_UP, x + dx, y + dy);
    }

    private boolean keyboardOpen() {
        // The emulator screen asks the layout with the same flag.
        return Compat.isKeyboardOpen(editor.getResources().getConfiguration());
    }

    /**
     * The default layout for the same 800x480 size and keyboard state, used as the expected
     * values.
     */
    private Map defaultLayout() {
        return new DefaultOverlayLayout(editor).getLayoutWithCache(800, 480, keyboardOpen());
    }

    /** Long-presses the current item and returns the titles of its context menu. */
    private List<String> contextMenu() {
        // The assertion fails early when the canvas does not take the request, e.g. with nothing
        // selected.
        assertTrue(editor.canvas.showContextMenu());
        idle();
        return items(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter());
    }

    private void contextItem(String title) {
        // indexOf gives -1 for a missing title, and the assertion then reports the title that was
        // not offered.
        int index = contextMenu().indexOf(title);
        assertTrue(title, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private void menu(int id) {
        editor.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void movedAndResizedControlsSnapToTheGridAndAreSavedForTheEmulator() {
        open("Pad");
        CachedOverlayLayout store = new CachedOverlayLayout("Pad", editor);
        // A freshly opened profile places exactly the default controls.
        assertEquals(defaultLayout(), controls());
        // The video item comes first in the canvas's list, beneath the controls.
        assertEquals(item("video"), editor.canvas.getAllItems().get(0));
        // Leaving without a change writes no layout file.
        controller.pause();
        // cacheFile gives the layout file's path for this size and keyboard state; its absence
        // shows the pause wrote nothing.
        assertFalse(store.cacheFile(800, 480, keyboardOpen()).exists());
        controller.resume();

        // From (10, 326) the 144 px dpad moved by (103, -57) would land at (113, 269); the
        // expected corner (110, 260) is the grid point below each coordinate.
        drag(50, 400, 103, -57); // dpad at (10, 326)
        assertEquals(new Rect(110, 260, 254, 404), item("dpad").getBounds());
        // Within one grid step of the edge the control sticks to it.
        drag(150, 300, 2000, 2000);
        assertEquals(new Rect(656, 336, 800, 480), item("dpad").getBounds());

        // The handle sits outside the corner facing the centre; the opposite corner stays put
        // and the square keeps its aspect.
        Rect handle = editor.canvas.resizeHandle.getBounds();
        // A 24 px square ending at the dpad's top-left corner (656, 336), the corner nearer the
        // screen centre (400, 240).
        assertEquals(new Rect(632, 312, 656, 336), handle);
        // Dragging the handle's centre (644, 324) by (-37, -23) grows the square towards the
        // top-left; the result is 190 px a side, with (800, 480) still the far corner and both
        // near edges on the grid.
        drag(handle.centerX(), handle.centerY(), -37, -23);
        assertEquals(new Rect(610, 290, 800, 480), item("dpad").getBounds());

        // Pausing writes the layout; reading it back gives the defaults with only the dpad
        // changed, and reopening the profile places the same rects.
        controller.pause();
        Map saved = store.getLayoutWithCache(800, 480, keyboardOpen());
        Map expected = defaultLayout();
        expected.put("dpad", new Rect(610, 290, 800, 480));
        assertEquals(expected, saved);

        open("Pad");
        assertEquals(expected, controls());
    }

    @Test
    public void controlsAreAddedRemovedAndReset() {
        open("Pad");
        Map defaults = defaultLayout();
        menu(R.id.menu_add_control);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        List<String> offered = items(add.getListView().getAdapter());
        // The add dialog offers each control key not in the default layout, in the order of
        // LayoutEditor.controlKeys.
        List<String> missing = new ArrayList<String>(Arrays.asList(LayoutEditor.controlKeys));
        missing.removeAll(defaults.keySet());
        assertEquals(missing, offered);

        // A 48 px sprite times 1.2, centred and selected.
        shadowOf(add).clickOnItem(offered.indexOf("a+b"));
        idle();
        ControlItem added = item("a+b");
        assertEquals(added, editor.canvas.getCurrentItem());
        // 48 x 1.2 = 57.6, so the sprite is 57 px; centred on (400, 240) its corner is at (371,
        // 211) and the far corner at (428, 268).
        assertEquals(new Rect(371, 211, 428, 268), added.getBounds());
        // A second add dialog no longer offers a+b once it is placed.
        menu(R.id.menu_add_control);
        offered.remove("a+b");
        assertEquals(offered, items(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter()));

        // Long press on the start button: its menu only removes it.
        touch(ACTION_DOWN, 500, 450);
        // The press alone selects the start button at (500, 450), before any menu is asked for.
        assertEquals("start", editor.canvas.getCurrentItem().getTag());
        touch(ACTION_UP, 500, 450);
        assertEquals(Arrays.asList("Remove control"), contextMenu());
        contextItem("Remove control");
        assertEquals(null, item("start"));
        // Adding a+b and removing start leaves the count equal to the default count.
        assertEquals(defaults.size(), editor.canvas.getAllItems().size());
        // The removed item's handle goes with it: its spot selects the video beneath.
        touch(ACTION_DOWN, 458, 420);
        assertEquals("video", editor.canvas.getCurrentItem().getTag());
        touch(ACTION_UP, 458, 420);

        // Remove controls, once confirmed, leaves only the video item, still at its default rect.
        menu(R.id.menu_remove_controls);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singletonMap("video", defaults.get("video")), controls());

        // Reset, once confirmed, restores exactly the defaults, which also drops the added a+b.
        menu(R.id.menu_reset_controls);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(defaults, controls());
    }

    @Test
    public void videoMenuFillsScalesCentresAndLocksTheAspect() {
        open("Pad");
        // A tap at (400, 100) selects the video item.
        touch(ACTION_DOWN, 400, 100);
        touch(ACTION_UP, 400, 100);
        ControlItem video = editor.canvas.getCurrentItem();
        assertEquals("video", video.getTag());
        // The last entry reads "Free aspect ratio" while the aspect is locked; after Fill screen
        // it reads "Keep aspect ratio".
        assertEquals(Arrays.asList("Fill screen", "Center", "Best scaling (2x)", "Free aspect ratio"), contextMenu());
        // Dismissed so the next lookup reads a fresh menu rather than this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        contextItem("Fill screen");
        // Fill screen takes the full 800x480, which is not 3:2, so the aspect comes unlocked.
        assertEquals(new Rect(0, 0, 800, 480), video.getBounds());
        // Locking again fits 3:2 into the screen, centred.
        contextItem("Keep aspect ratio");
        // 3:2 at a height of 480 is 720 wide, leaving (800 - 720) / 2 = 40 on each side.
        assertEquals(new Rect(40, 0, 760, 480), video.getBounds());
        contextItem("Best scaling (2x)");
        // Twice 240x160 is 480x320, centred at ((800 - 480) / 2, (480 - 320) / 2) = (160, 80).
        assertEquals(new Rect(160, 80, 640, 400), video.getBounds());
        drag(400, 240, -100, -50);
        // The drag moves the corner from (160, 80) to (60, 30), already on the grid, without
        // changing the size.
        assertEquals(new Rect(60, 30, 540, 350), video.getBounds());
        contextItem("Center");
        // Center puts it back at (160, 80).
        assertEquals(new Rect(160, 80, 640, 400), video.getBounds());
    }
}
