/*
 * Walks the path a user takes: a ROM is copied or generated into the roms folder, chosen in
 * MainActivity's list, and the intent that list starts builds EmulatorActivity. A HostSurface
 * stands in for the window surface, so frames can be awaited and snapshotted while the emulator is
 * paused, once idle and once with right held. The test checks the two pictures differ and that
 * Link's current console reports the ROM's file name.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: a user puts a ROM on the storage (-Drom=path, or a generated one), picks it in the
 * ROM list and plays with a key held. Screenshots of both screens go to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<EmulatorActivity> emulator;

    @After
    public void tearDown() {
        emulator.get().finish();
        emulator.pause().stop().destroy();
    }

    @Test
    public void pickARomAndPlay() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "roms");
        File rom;
        // -Drom copies the given file into roms under its own name, replacing an earlier copy.
        if (System.getProperty("rom") != null) {
            File given = new File(System.getProperty("rom"));
            dir.mkdirs();
            rom = new File(dir, given.getName());
            Files.copy(given.toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            rom = TestRoms.make(dir, "Demo", "ADEM");
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Dismisses the first-start message so the list can be clicked.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(main, "roms/");
        save(draw(main.getWindow().getDecorView()), "rom-list.png");
        click(main, rom.getName());

        Intent play = shadowOf(main).getNextStartedActivity();
        // Built from the intent the list click started, as the system would launch it.
        emulator = Robolectric.buildActivity(EmulatorActivity.class, play).setup();
        idle();
        HostSurface host = new HostSurface(800, 480);
        host.attach(emulator.get());
        // Ten frames before each snapshot so the picture comes from a running game and, later,
        // shows the held key's effect.
        host.awaitFrames(10);
        Bitmap idle = host.snapshot(emulator.get());
        save(idle, "emulator.png");

        emulator.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.awaitFrames(10);
        Bitmap held = host.snapshot(emulator.get());
        save(held, "emulator-key-held.png");
        // Holding right must change what is drawn.
        assertFalse(idle.sameAs(held));
        assertEquals(rom.getName(), Link.getInstance().current.toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(MainActivity activity, String name) {
        ListView list = activity.getFileListView();
        // Clicks every row whose text equals name; if none matches, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, as Bitmap.createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        File dir = new File(System.getProperty("buildDir", "target"), "screenshots");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
