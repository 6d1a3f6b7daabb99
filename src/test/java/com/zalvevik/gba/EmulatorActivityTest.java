package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EmulatorActivityTest {

    private ActivityController<EmulatorActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        Link.getInstance().closeAllConsoles();
        Link.getInstance().current = null;
    }

    private EmulatorActivity start(String name, String code) throws Exception {
        File rom = TestRoms.make(new File(Environment.getExternalStorageDirectory(), "roms"), name, code);
        controller = Robolectric.buildActivity(EmulatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void runsTheGameOfTheIntentWithKeys() throws Exception {
        EmulatorActivity activity = start("Game", "AGME");
        assertEquals("Game", Link.getInstance().current.getTitle());
        HostSurface host = new HostSurface(800, 480);
        host.attach(activity);
        host.awaitFrames(5);
        Bitmap idle = host.snapshot(activity);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        host.awaitFrames(5);
        Bitmap pressed = host.snapshot(activity);
        assertFalse(idle.sameAs(pressed));
    }
}
