/*
 * Lets the user edit one layout profile on a full-window ControlCanvas. onCreate builds the canvas
 * and a store for the profile named in the intent, and loads a static bitmap map shared across
 * instances. The canvas's first size callback then loads the controls for that size. Edits set a
 * dirty flag through the item listener and the menu actions. saveLayout writes the canvas items as
 * XML only while that flag is set, both on pause and before switching to a new canvas size.
 * Options and context menus drive adding, resetting, removing, centering and scaling controls.
 */
package com.zalvevik.gba.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.zalvevik.gba.overlay.CachedOverlayLayout;
import com.zalvevik.gba.overlay.DefaultOverlayLayout;
import com.zalvevik.gba.overlay.OverlayLayout;
import com.zalvevik.gba.platform.Compat;

import gba.xl.kdyg.jgs00000.R;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Editor for one layout profile: the user drags, resizes, adds and removes overlay controls, and
 * each canvas size and keyboard state keeps its own cached layout file, written only when something
 * changed.
 */
public class LayoutEditor extends Activity implements OnItemChangeListener, OnSizeChangeListener {
    ControlCanvas canvas;

    /**
     * Supplies the layout for a width, height and keyboard state, and names the cache file for
     * each.
     */
    private CachedOverlayLayout layoutStore;
    /**
     * After onCreate this holds whether immersive mode is wanted, which needs both full-screen
     * preferences on.
     */
    private boolean fullScreen;
    private boolean keyboardOpen;
    private DisplayMetrics displayMetrics;
    /**
     * Set by any edit and cleared only after a complete write, so a failed save is tried again on
     * the next pause or resize.
     */
    private boolean dirty;

    /**
     * Static, so editor instances share one decode; keys are the control keys plus "video", and
     * onDestroy clears it when the activity finishes.
     */
    static Map layoutBitmaps;

    /**
     * The three arrays are parallel: index i pairs a layout key with its label resource and with
     * its source rectangle in the button sheet.
     */
    static final String[] controlKeys = new String[]{
            "dpad", "ab", "turbo_ab", "start",
            "tl", "tr", "a", "b", "a+b", "tl+tr",
            "tl+a", "tl+b", "tr+a", "tr+b",
            "load", "save", "ff", "ss", "menu"
    };

    static final int[] controlLabels = new int[]{
            R.string.gamepad_dpad, R.string.gamepad_ab, R.string.gamepad_ab_turbo, R.string.gamepad_start,
            R.string.key_TL, R.string.key_TR, R.string.key_A, R.string.key_B, R.string.key_AB, R.string.key_TL_TR,
            R.string.key_TL_A, R.string.key_TL_B, R.string.key_TR_A, R.string.key_TR_B,
            R.string.quick_load, R.string.quick_save,
            com.kdssa.sdk.R.dimen.notification_small_icon_size_as_large,
            com.kdssa.sdk.R.dimen.notification_top_pad, R.string.key_menu
    };

    private static final Rect[] controlBounds = new Rect[]{
            OverlayLayout.dpadBounds, OverlayLayout.abBounds, OverlayLayout.turboAbBounds, OverlayLayout.startBounds,
            OverlayLayout.tlBounds, OverlayLayout.trBounds,
            OverlayLayout.aButtonBounds, OverlayLayout.bButtonBounds, OverlayLayout.aPlusBBounds,
            OverlayLayout.tlPlusTrBounds, OverlayLayout.tlPlusABounds, OverlayLayout.tlPlusBBounds,
            OverlayLayout.trPlusABounds, OverlayLayout.trPlusBBounds,
            OverlayLayout.loadStateBounds, OverlayLayout.saveStateBounds,
            OverlayLayout.fastForwardBounds, OverlayLayout.screenshotBounds, OverlayLayout.menuBounds
    };

    static {
        // Fails class loading with an AssertionError if the lengths differ, before keys, labels
        // and rectangles can get out of step.
        final int length = controlKeys.length;
        if (controlLabels.length != length ||
                controlBounds.length != length) {
            throw new AssertionError("Controls are not consistent");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Compat.hideWindowChrome(this);

        displayMetrics = getResources().getDisplayMetrics();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        fullScreen = preferences.getBoolean("fullScreenMode", true);
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The window flag above uses only the first preference; immersive mode also needs the
        // second, hence the AND.
        fullScreen = fullScreen & preferences.getBoolean("fullScreenImmersive", false);

        canvas = new ControlCanvas(this);
        // The grid step is the default padding converted from dp to pixels by density; for
        // instance 8 dp at density 2.0 gives a 16 px grid.
        canvas.setGridSize((int) (DefaultOverlayLayout.paddingDp * displayMetrics.density));
        canvas.setOnSizeChangeListener(this);
        canvas.setOnItemChangeListener(this);
        canvas.setBackgroundColor(Color.BLACK);
        setContentView(canvas);
        // A long press on the canvas opens the context menu, with the ControlMenuInfo built by the
        // canvas.
        registerForContextMenu(canvas);
        Compat.setImmersive(canvas, fullScreen);

        Resources resources = getResources();
        // Read once here; the keyboard state selects which layout is loaded and which file is
        // saved.
        keyboardOpen = Compat.isKeyboardOpen(resources.getConfiguration());
        String profileName = getIntent().getStringExtra("profile-name");
        layoutStore = new CachedOverlayLayout(profileName, this);
        // Bitmaps are decoded only when no earlier instance left them in place.
        if (layoutBitmaps == null) {
            layoutBitmaps = loadBitmaps(resources);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drop the shared bitmap cache once the editor is closed for good
        if (isFinishing()) {
            layoutBitmaps = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves under the current canvas size; nothing is written unless dirty.
        saveLayout(canvas.getWidth(), canvas.getHeight());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Compat.setImmersive(canvas, fullScreen);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.layout_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_add_control:
                createAddDialog().show();
                break;
            case R.id.menu_reset_controls:
                createResetDialog().show();
                break;
            case R.id.menu_remove_controls:
                createRemoveDialog().show();
                break;
            case R.id.menu_quit:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The info holds the canvas's selected item; the video item gets layout options in place
        // of removal, so it can't be removed from here.
        ControlItem item = ((ControlMenuInfo) menuInfo).item;
        if (!"video".equals(item.getTag())) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.remove_control);
        } else {
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.make_fullscreen);
            menu.add(Menu.NONE, 4, Menu.NONE, R.string.make_centered);
            menu.add(Menu.NONE, 5, Menu.NONE, getString(R.string.best_scaling, bestScale()));
            menu.add(Menu.NONE, 2, Menu.NONE, item.isAspectLocked()
                    ? R.string.break_aspect_ratio : R.string.keep_aspect_ratio);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        ControlItem item = ((ControlMenuInfo) menuItem.getMenuInfo()).item;
        switch (menuItem.getItemId()) {
            // Ids 1 to 5 are the ones added in onCreateContextMenu.
            case 1:
                dirty = true;
                canvas.removeItem(item);
                break;

            case 2:
                item.setAspectLocked(!item.isAspectLocked());
                break;

            case 3:
                item.setAspectLocked(false);
                item.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                break;

            // Centers the item and keeps its size: on a 1000x600 canvas a 200x100 item gets left
            // 400 and top 250.
            case 4: {
                Rect rect = item.getBounds();
                item.setBounds(
                        (canvas.getWidth() - rect.width()) / 2,
                        (canvas.getHeight() - rect.height()) / 2,
                        rect.width(),
                        rect.height()
                );
                break;
            }

            // Centers a 240x160 rectangle times bestScale; on a 1000x600 canvas the scale is 2,
            // giving 480x320 placed at 260,140.
            case 5: {
                int scale = bestScale();
                int width = 240 * scale;
                int height = 160 * scale;
                item.setBounds(
                        (canvas.getWidth() - width) / 2,
                        (canvas.getHeight() - height) / 2,
                        width,
                        height
                );
                break;
            }

            default:
                result = super.onContextItemSelected(menuItem);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the editor; it leaves immersive mode so that the options menu, whose
        // quit entry finishes the activity, can be shown.
        Compat.clearImmersive(canvas);
        openOptionsMenu();
    }

    @Override
    public void onLayoutSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Save the layout of the previous size before loading the new one
        if (oldWidth != 0 && oldHeight != 0) {
            // The canvas still holds the old size's items here; loading first would write the new
            // layout into the old size's file.
            saveLayout(oldWidth, oldHeight);
        }
        // On the first layout the old sizes are zero, so only this load runs.
        loadControls(layoutStore.getLayoutWithCache(width, height, keyboardOpen));
    }

    @Override
    public void onItemChanged(ControlItem item) {
        dirty = true;
    }

    /**
     * Largest power of two by which 240x160 still fits the canvas, never below 1; doubling stops
     * at the first size that overflows either side. A 1000x600 canvas gives 2, since 960x640 is
     * too tall.
     */
    private int bestScale() {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int scale = 1;
        int videoWidth = 240;
        int videoHeight = 160;
        while (true) {
            videoWidth <<= 1;
            videoHeight <<= 1;
            if (videoWidth > width || videoHeight > height) {
                break;
            }
            scale <<= 1;
        }
        return scale;
    }

    /**
     * Keys with no bitmap are skipped, so they never reach the canvas. The video item has its
     * aspect lock updated and is moved to index 0, which draws it beneath the controls and
     * hit-tests it last.
     */
    private void loadControls(Map layout) {
        canvas.clearItems();
        ControlItem video = null;
        for (Object layoutKey : layout.keySet()) {
            String key = (String) layoutKey;
            Bitmap icon = (Bitmap) layoutBitmaps.get(key);
            if (icon != null) {
                ControlItem item = addControl(key, icon, (Rect) layout.get(key));
                if (video == null && "video".equals(key)) {
                    video = item;
                }
            }
        }
        if (video != null) {
            video.updateAspectLocked();
            canvas.moveItemToFront(video);
        }
    }

    /**
     * The minimum size is half the icon's pixel size, scaled by density; a 64x32 icon at density
     * 2.0 gives 64x32 px. The halving is integer division, so odd sizes round down.
     */
    private ControlItem addControl(String key, Bitmap icon, Rect rect) {
        ControlItem item = canvas.addItem(icon, rect);
        item.setTag(key);
        item.setMinSize(
                (int) ((icon.getWidth() / 2) * displayMetrics.density),
                (int) ((icon.getHeight() / 2) * displayMetrics.density)
        );
        return item;
    }

    /**
     * The key must have a bitmap in layoutBitmaps. The icon is scaled by buttonScale times
     * density, centered on the canvas, selected, and the layout is marked dirty.
     */
    void addDefaultControl(String key) {
        float scale = DefaultOverlayLayout.buttonScale * displayMetrics.density;
        Bitmap icon = (Bitmap) layoutBitmaps.get(key);
        int width = (int) (icon.getWidth() * scale);
        int height = (int) (icon.getHeight() * scale);
        Rect bounds = new Rect(0, 0, width, height);
        bounds.offsetTo(
                (canvas.getWidth() - width) / 2,
                (canvas.getHeight() - height) / 2
        );
        ControlItem item = addControl(key, icon, bounds);
        canvas.setCurrentItem(item);
        dirty = true;
    }

    void resetLayout() {
        // Uses getLayout rather than the getLayoutWithCache call made on resize, and marking dirty
        // makes the next save write the result.
        loadControls(layoutStore.getLayout(canvas.getWidth(), canvas.getHeight(), keyboardOpen));
        dirty = true;
        canvas.invalidate();
    }

    void removeAllControls() {
        // Works on a copy because removeItem changes the canvas list; only the video item stays.
        List list = new ArrayList(canvas.getAllItems());
        for (Object element : list) {
            ControlItem item = (ControlItem) element;
            if (!item.getTag().equals("video")) {
                canvas.removeItem(item);
            }
        }
        dirty = true;
    }

    private Dialog createResetDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.reset_controls)
                .setMessage(R.string.reset_controls_prompt)
                .setPositiveButton(android.R.string.yes, new ResetListener(this))
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    private Dialog createRemoveDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.remove_controls)
                .setMessage(R.string.remove_controls_prompt)
                .setPositiveButton(android.R.string.yes, new RemoveListener(this))
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    private Dialog createAddDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.add_control)
                .setAdapter(new AddControlAdapter(this), new AddControlListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Copies the bounds region of the sheet into a new ARGB_8888 bitmap of that size, keeping the
     * source bitmap's density.
     */
    private static Bitmap cropBitmap(Bitmap bitmap, Rect bounds) {
        Bitmap finalBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        finalBitmap.setDensity(bitmap.getDensity());
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(
                bitmap,
                bounds,
                new Rect(0, 0, bounds.width(), bounds.height()),
                null);
        return finalBitmap;
    }

    private static Map loadBitmaps(Resources resources) {
        Map map = new HashMap();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // No density scaling on decode, so the OverlayLayout rectangles address source pixels
        // directly.
        options.inScaled = false;
        options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        map.put("video", BitmapFactory.decodeResource(
                resources, com.kdssa.sdk.R.attr.layout_anchorGravity, options
        ));

        // Every control icon is cut from this one sheet using its controlBounds rectangle; the
        // sheet is recycled once all the copies are made, since only the copies are kept.
        Bitmap wholeButtons = BitmapFactory.decodeResource(
                resources, com.kdssa.sdk.R.attr.layout_behavior, options
        );
        for (int i = 0; i < controlKeys.length; i++) {
            map.put(controlKeys[i], cropBitmap(wholeButtons, controlBounds[i]));
        }
        wholeButtons.recycle();
        return map;
    }

    /**
     * Locale.US keeps the digits ASCII on every device locale; the output is
     * left,top,right,bottom, for instance 10,20,110,70.
     */
    private static String formatBounds(Rect r) {
        return String.format(Locale.US, "%d,%d,%d,%d", r.left, r.top, r.right, r.bottom);
    }

    /**
     * Writes a screen element with one control element per canvas item, holding its tag as type
     * and its bounds. Any exception is printed and leaves dirty set; the stream is closed in
     * finally either way.
     */
    private void saveLayout(int width, int height) {
        if (dirty) {
            BufferedOutputStream stream = null;
            try {
                // One file per width, height and keyboard state, as named by the store.
                stream = new BufferedOutputStream(new FileOutputStream(
                        layoutStore.cacheFile(width, height, keyboardOpen)
                ));
                XmlSerializer xml = Xml.newSerializer();
                try {
                    xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                } catch (IllegalStateException e) {
                    // Indentation is optional
                }
                xml.setOutput(stream, "UTF-8");

                xml.startDocument(null, null);
                xml.startTag(null, "screen");
                for (Object control : canvas.getAllItems()) {
                    xml.startTag(null, "control");
                    xml.attribute(null, "type", ((ControlItem) control).getTag().toString());
                    xml.attribute(null, "bounds", formatBounds(((ControlItem) control).getBounds()));
                    xml.endTag(null, "control");
                }
                xml.endTag(null, "screen");
                xml.endDocument();
                dirty = false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
