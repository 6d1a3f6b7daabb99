/*
 * Exercises the ROM browser through its list adapter. setUp puts a generated Game.gba, a text file
 * and an empty subfolder into a roms folder on external storage. Tests find rows by their
 * displayed names and drive clicks, context-menu items and dialog buttons, idling the main looper
 * after each so dialogs and list changes settle. They cover first start and folder navigation,
 * shortcut creation, deleting ROMs and saves, applying IPS patches and opening settings.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevik.gba.settings.EmulatorSettings;

import gba.xl.kdyg.jgs00000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private File dir;
    private File rom;

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "roms");
        rom = TestRoms.make(dir, "Game", "AGME");
        // Never shows in the list, which the exact listing in the first test proves.
        new File(dir, "notes.txt").createNewFile();
        new File(dir, "more").mkdirs();
    }

    /**
     * Idling after setup lets dialogs posted during start be showing when the test looks.
     */
    private MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Rows are strings: folders end in a slash and ../ leads up.
     */
    private static List<String> entries(MainActivity activity) {
        ListAdapter adapter = activity.getFileListView().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    private static void click(MainActivity activity, String name) {
        ListView list = activity.getFileListView();
        // The name must be listed, since indexOf gives -1 otherwise.
        list.performItemClick(null, entries(activity).indexOf(name), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void contextMenu(MainActivity activity, int id, String name) {
        final int position = entries(activity).indexOf(name);
        // A real long press attaches AdapterContextMenuInfo to the item; this RoboMenuItem
        // supplies one with the row's position so the handler knows which file was chosen.
        activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Also used by LinkTest to confirm its connect dialog.
     */
    static void pressOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartBrowsesToARomAndStartsIt() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The first start shows a message before any game was ever picked.
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals(activity.getString(com.kdssa.sdk.R.dimen.compat_button_inset_vertical_material),
                shadowOf(message).getTitle().toString());
        assertEquals(activity.getString(R.string.load_rom), activity.getTitle().toString());
        message.dismiss();

        click(activity, "roms/");
        // The listing holds parent, subfolder and ROM, but not notes.txt.
        assertEquals(Arrays.asList("../", "more/", "Game.gba"), entries(activity));
        click(activity, "more/");
        click(activity, "../");
        click(activity, "Game.gba");

        // Picking the ROM starts EmulatorActivity viewing the file's URI.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(rom), started.getData());
        assertEquals(EmulatorActivity.class.getName(), started.getComponent().getClassName());

        // Once a game was picked the message stays away, and the list opens in its folder.
        ShadowAlertDialog.reset();
        MainActivity again = launch(new Intent(Intent.ACTION_MAIN));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(entries(again).contains("Game.gba"));
    }

    @Test
    public void createShortcutReturnsTheRenamedShortcut() {
        // CREATE_SHORTCUT uses the same browser, but picking a ROM asks for a shortcut name
        // instead of playing.
        MainActivity activity = launch(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(activity, "roms/");
        click(activity, "Game.gba");

        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        TextView name = rename.findViewById(com.kdssa.sdk.R.layout.notification_template_lines_media);
        // The name is prefilled with the file name minus its extension.
        assertEquals("Game", name.getText().toString());
        name.setText("My game");
        pressOk(rename);

        // The shortcut goes back to the caller as name, an inner intent for the ROM and an icon,
        // and no activity is started.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("My game", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(Uri.fromFile(rom), ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());
        assertTrue(result.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deletesRomsAndBatterySaves() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        click(activity, "roms/");
        File other = TestRoms.make(dir, "Other", "AOTH");
        // Makes the ROM created after the listing appear in it.
        activity.addFile(other);
        File sav = new File(dir, "Game.sav");
        // Battery saves are checked both beside the ROM and in GbaStorage's save folder; the state
        // file is slot 3 of Game.
        File savedSav = new File(GbaStorage.getSaveDir(), "Game.sav");
        File state = SaveSlotsActivity.getStateFile("Game", 3);
        for (File f : new File[] {sav, savedSav, state, new File(dir, "Other.sav")}) {
            f.createNewFile();
        }

        // Deleting the battery save removes both Game.sav copies but keeps the ROM.
        contextMenu(activity, R.id.delete_battery_save, "Game.gba");
        assertFalse(sav.exists() || savedSav.exists());
        assertTrue(rom.exists());

        // Without the check box only the ROM goes.
        contextMenu(activity, R.id.delete_rom, "Other.gba");
        pressOk(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(other.exists());
        assertTrue(new File(dir, "Other.sav").exists());

        sav.createNewFile();
        contextMenu(activity, R.id.delete_rom, "Game.gba");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(com.kdssa.sdk.R.layout.notification_template_big_media_narrow_custom)).setChecked(true);
        pressOk(confirm);
        assertFalse(rom.exists() || sav.exists() || state.exists());
        // Both ROMs are gone, leaving only folders.
        assertEquals(Arrays.asList("../", "more/"), entries(activity));
    }

    @Test
    public void patchesRomsAndReportsPatchErrors() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        click(activity, "roms/");

        contextMenu(activity, R.id.patch_rom, "Game.gba");
        // The patch is looked for beside the ROM under its name with .ips; when missing, the error
        // names that file.
        assertEquals(activity.getString(R.string.patch_error_file_not_found, "Game.ips"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        File ips = new File(dir, "Game.ips");
        TestRoms.write(ips, "NOT A PATCH".getBytes());
        contextMenu(activity, R.id.patch_rom, "Game.gba");
        assertEquals(activity.getString(R.string.patch_error_invalid_format),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // One record: two bytes at 0x10.
        TestRoms.write(ips, new byte[] {'P', 'A', 'T', 'C', 'H', 0, 0, 0x10, 0, 2, 0x55, 0x66, 'E', 'O', 'F'});
        contextMenu(activity, R.id.patch_rom, "Game.gba");
        // The output sits beside the ROM with (patched) in its name and joins the list.
        File patched = new File(dir, "Game (patched).gba");
        assertTrue(entries(activity).contains("Game (patched).gba"));
        // Expected content is the original ROM with bytes 0x10 and 0x11 replaced.
        byte[] expected = Files.readAllBytes(rom.toPath());
        expected[0x10] = 0x55;
        expected[0x11] = 0x66;
        assertArrayEquals(expected, Files.readAllBytes(patched.toPath()));
    }

    @Test
    public void patchingTwiceListsThePatchedRomOnce() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        click(activity, "roms/");
        // PATCHEOF is a patch with no records, so each run writes an unchanged copy.
        TestRoms.write(new File(dir, "Game.ips"), "PATCHEOF".getBytes());
        contextMenu(activity, R.id.patch_rom, "Game.gba");
        contextMenu(activity, R.id.patch_rom, "Game.gba");
        // After the second run the list still has a single (patched) row.
        assertEquals(Arrays.asList("../", "more/", "Game (patched).gba", "Game.gba"), entries(activity));
    }

    @Test
    public void settingsOpenFromTheMenu() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.emulator_settings);
        assertEquals(EmulatorSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
