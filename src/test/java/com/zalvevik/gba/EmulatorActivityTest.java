/*
 * Robolectric tests that drive EmulatorActivity end to end on ROMs built by TestRoms. Each test
 * opens the activity with start and attaches a HostSurface so the emulator thread produces frames.
 * It then checks what the game draws, or what the system records: vibrator pattern, sensor
 * listeners, started and stopped services, toasts and files on storage. The Link singleton and the
 * controller field are shared across calls and are cleared in tearDown. The ROM is opened first
 * and the surface attached after, because the key and frame helpers wait for frames that only an
 * attached surface produces.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalvevik.gba.overlay.CachedOverlayLayout;
import com.zalvevik.gba.settings.KeyMappingSettings;
import com.zalvevik.gba.settings.LayoutEditor;

import gba.xl.kdyg.jgs00000.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EmulatorActivityTest {

    /**
     * Kept so tearDown can destroy the activity; a test that destroys it itself sets it to null so
     * tearDown does not repeat the lifecycle.
     */
    private ActivityController<EmulatorActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        // Link outlives each test, so its consoles and current game must be cleared here, or the
        // next test's title and current-console checks would see this test's game.
        Link.getInstance().closeAllConsoles();
        Link.getInstance().current = null;
    }

    /**
     * Writes a ROM under the external roms directory and opens it through an ACTION_VIEW file Uri;
     * setup runs create, start and resume, and idling the main looper runs the posted work so the
     * console is open before the activity is returned.
     */
    private EmulatorActivity start(String name, String code) throws Exception {
        File rom = TestRoms.make(new File(Environment.getExternalStorageDirectory(), "roms"), name, code);
        controller = Robolectric.buildActivity(EmulatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Drains posted work, waits for five frames so the surface shows the current layout, then
     * returns the host's picture of the activity.
     */
    private static Bitmap frameAfter(EmulatorActivity activity, HostSurface host) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        host.awaitFrames(5);
        return host.snapshot(activity);
    }

    /**
     * The keys the game shows: the stand-in core draws a block under the marker of each pressed
     * key (A, B, Select, Start, Right, Left, Up, Down, R, L).
     */
    static int keysShown(EmulatorActivity activity, HostSurface host) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        host.awaitFrames(3);
        // The emulator thread is paused around the capture so the bitmap is one complete frame,
        // and resumed so later frames keep coming.
        activity.emulatorThread.pause();
        Bitmap screen = activity.emulatorThread.captureBitmap();
        activity.emulatorThread.resume();
        int keys = 0;
        // Ten markers sit at x = 14 + 23i, from 14 up to 221; a key counts as pressed when its
        // pixel at y 80 differs from the one at y 120, setting bit i, so A alone gives 1 and B
        // alone gives 2.
        for (int i = 0; i < 10; i++) {
            if (screen.getPixel(14 + 23 * i, 80) != screen.getPixel(14 + 23 * i, 120)) {
                keys |= 1 << i;
            }
        }
        return keys;
    }

    private static void touch(View view, int action, Rect rect, boolean right) {
        // Two pixels inside the left or right edge, at the vertical centre, so the touch lands in
        // one half of the control; the event has down and event time 0 and no meta state.
        float x = right ? rect.right - 2 : rect.left + 2;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, rect.centerY(), 0));
    }

    @Test
    public void keysTouchesAndICadeReachTheGame() throws Exception {
        // A bonded device whose name contains iCade makes the activity read letter keys as iCade
        // buttons, which the O key checks below rely on.
        BluetoothDevice iCade = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(iCade).setName("Game iCade controller");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(iCade));
        EmulatorActivity activity = start("Game", "AGME");
        assertEquals("Game", Link.getInstance().current.getTitle());
        HostSurface host = new HostSurface(800, 480);
        host.attach(activity);
        assertEquals(0, keysShown(activity, host));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(1, keysShown(activity, host));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(0, keysShown(activity, host));

        // The on-screen pair: B on the left half, A on the right.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The A/B pair's rectangle as laid out for the 800 by 480 host with the keyboard state the
        // activity reports.
        Rect ab = (Rect) activity.getScreenLayout().getLayoutWithCache(800, 480, activity.keyboardOpen).get("ab");
        touch(view, MotionEvent.ACTION_DOWN, ab, true);
        assertEquals(1, keysShown(activity, host));
        touch(view, MotionEvent.ACTION_UP, ab, true);
        touch(view, MotionEvent.ACTION_DOWN, ab, false);
        assertEquals(2, keysShown(activity, host));
        touch(view, MotionEvent.ACTION_UP, ab, false);

        // iCade letters: "O" pressed is swallowed, its release is the A button going down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O));
        assertEquals(0, keysShown(activity, host));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_O));
        assertEquals(1, keysShown(activity, host));
        // Releases the A that the O release pressed, so the key profile check starts from no keys.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));

        // A key profile edited while the game is in the background applies on return.
        controller.pause();
        TestRoms.write(new File(GbaStorage.getLayoutsDir(), "keys-Default.properties"), "A=62\n".getBytes());
        KeyMappingSettings.profilesChanged = true;
        controller.resume();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertEquals(1, keysShown(activity, host));
    }

    @Test
    public void theLayoutProfileFilePlacesTheVideo() throws Exception {
        EmulatorActivity activity = start("Game", "AGME");
        // The layout file for 800 by 480 with the keyboard closed is written before the surface is
        // attached, so the first layout is read from it.
        File layout = new CachedOverlayLayout("Default", activity).cacheFile(800, 480, false);
        TestRoms.write(layout, ("<screen><control type=\"video\" bounds=\"0,0,240,160\"/>"
                + "<control type=\"start\" bounds=\"600,400,690,432\"/></screen>").getBytes());
        HostSurface host = new HostSurface(800, 480);
        host.attach(activity);
        Bitmap frame = frameAfter(activity, host);
        // (120, 80) lies inside the video bounds 0..240 by 0..160, (400, 300) lies outside both
        // controls and stays black, and (667, 416) lies inside the start bounds 600..690 by
        // 400..432.
        assertTrue(frame.getPixel(120, 80) != Color.BLACK);
        assertEquals(Color.BLACK, frame.getPixel(400, 300));
        assertTrue(frame.getPixel(667, 416) != Color.BLACK);
    }

    @Test
    public void peripheralsFollowTheCurrentGame() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before the activity opens, or the tilt cartridge would have
        // no sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        EmulatorActivity activity = start("Twist", "RZWE");
        Console twist = Link.getInstance().current;
        HostSurface host = new HostSurface(800, 480);
        host.attach(activity);
        frameAfter(activity, host);

        // Rumble: the game shakes the device when A goes down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        frameAfter(activity, host);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Index 1 of a vibration pattern is the first on-duration, after the initial delay, so the
        // game asked for 40 ms.
        assertEquals(40, shadowOf(vibrator).getPattern()[1]);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));

        // A tilt cartridge listens to the accelerometer while it is the current game.
        activity.startConsole(openOther("Tilt", "KYGE"));
        assertEquals(1, shadowOf(sensors).getListeners().size());
        activity.setActiveConsole(twist);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void hideNavigationBarWithoutFullScreenFollowsTheLayoutEditor() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fullScreenMode", false).putBoolean("fullScreenImmersive", true).commit();
        EmulatorActivity activity = start("Game", "AGME");
        // Window focus is where the activity applies its system UI flags; the layout editor must
        // end up with the same flags for the same preferences.
        activity.onWindowFocusChanged(true);
        LayoutEditor editor = Robolectric.buildActivity(LayoutEditor.class,
                new Intent().putExtra("profile-name", "Default")).setup().get();
        assertEquals(content(editor).getSystemUiVisibility(), content(activity).getSystemUiVisibility());
    }

    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Opens a console through Link alone, without an activity, and gives it its ROM file so it can
     * be passed to startConsole.
     */
    private static Console openOther(String name, String code) throws Exception {
        File rom = TestRoms.make(new File(Environment.getExternalStorageDirectory(), "roms"), name, code);
        Console console = Link.getInstance().openConsole(rom.getPath());
        console.setRomFile(rom);
        return console;
    }

    @Test
    public void serviceScreenshotsAndWarnings() throws Exception {
        EmulatorActivity activity = start("Game", "AGME");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(EmulatorService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // Its notification leads back to the game.
        EmulatorService service = Robolectric.buildService(EmulatorService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(EmulatorActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        HostSurface host = new HostSurface(800, 480);
        host.attach(activity);
        frameAfter(activity, host);

        // The same bit is passed as both hotkey arguments; the checks show it writes exactly one
        // Game- file in the save directory and shows the screenshot toast.
        activity.handleHotkeys(0x80000, 0x80000);
        assertEquals(1, GbaStorage.getSaveDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("Game-");
            }
        }).length);
        assertEquals(activity.getString(R.string.screenshot_saved), ShadowToast.getTextOfLatestToast());

        // The game pauses with the screen.
        controller.pause();
        // An unchanged posted-frame count across 200 ms shows the emulator thread stopped while
        // the activity is paused.
        int posted = host.posted;
        Thread.sleep(200);
        assertEquals(posted, host.posted);
        controller.resume();
        host.awaitFrames(3);

        // The activity is destroyed by hand and controller is cleared so tearDown does not destroy
        // it twice; destruction stops the service and writes the battery file next to the ROM.
        controller.get().finish();
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(EmulatorService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "roms/Game.sav").exists());

        // A ROM path that does not exist makes the activity show the open-failed toast and finish
        // during setup.
        controller = Robolectric.buildActivity(EmulatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/nowhere/none.gba")))).setup();
        assertEquals(activity.getString(R.string.rom_open_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}
