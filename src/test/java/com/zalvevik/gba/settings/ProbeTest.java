package com.zalvevik.gba.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.preference.Preference;

import com.zalvevik.gba.platform.Compat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test @Config(qualifiers = "w800dp-h480dp")
    public void probe() {
        LayoutEditor e = Robolectric.buildActivity(LayoutEditor.class,
                new Intent().putExtra("profile-name", "Pad")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE canvas " + e.canvas.getWidth() + "x" + e.canvas.getHeight()
            + " items " + e.canvas.getAllItems().size() + " kb " + Compat.isKeyboardHidden(e.getResources().getConfiguration())
            + " menu " + Compat.hasPermanentMenuKey(e) + " density " + e.getResources().getDisplayMetrics().density);
        for (Object o : e.canvas.getAllItems()) {
            ControlItem i = (ControlItem) o;
            System.out.println("PROBE " + i.getTag() + " " + i.getBounds());
        }
        EmulatorSettings s = Robolectric.buildActivity(EmulatorSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter a = s.getListView().getAdapter();
        System.out.println("PROBE adapter " + a);
        for (int i = 0; a != null && i < a.getCount(); i++) {
            System.out.println("PROBE pref " + i + " " + ((Preference) a.getItem(i)).getKey() + " " + ((Preference) a.getItem(i)).getTitle());
        }
    }
}
