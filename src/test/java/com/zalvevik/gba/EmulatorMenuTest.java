/*
 * Robolectric tests for the emulator screen's menu and the activities it starts. These include
 * save and load slots, the cheat list and editor, reset, closing one or all games, switching and
 * duplicating games, and settings. A result from a started activity is handed back to the game
 * through receiveResult with the original request, since Robolectric does not deliver it. Every
 * controller opened through open is destroyed in tearDown, and the Link singleton's consoles are
 * cleared there. States and batteries are checked through files under the roms directory and
 * through the bytes of saveStateToMemory.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevik.gba.input.SensorTiltInput;
import com.zalvevik.gba.settings.EmulatorSettings;

import gba.xl.kdyg.jgs00000.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The emulator screen's menu: states, cheats, reset, closing, several consoles, settings. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorMenuTest {

    /**
     * Hotkey bits passed as both arguments of handleHotkeys; quick save writes slot 0 and quick
     * load restores it.
     */
    private static final int QUICK_LOAD = 0x10000, QUICK_SAVE = 0x20000;

    private final Link link = Link.getInstance();
    private final File dir = new File(Environment.getExternalStorageDirectory(), "roms");
    /**
     * Every controller opened through open, so tearDown can destroy each one that a test has not
     * already destroyed itself.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ActivityController<EmulatorActivity> controller;
    private EmulatorActivity activity;
    private HostSurface host;

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.get().finish();
                c.pause().stop().destroy();
            }
        }
        link.closeAllConsoles();
        link.current = null;
    }

    /**
     * With running true, a 480 by 320 host is attached and five frames are awaited so the game has
     * advanced; with false, no surface is attached, for tests that only look at menus and files.
     */
    private void start(boolean running) throws Exception {
        File rom = TestRoms.make(dir, "Game", "AGME");
        controller = open(EmulatorActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom)));
        activity = controller.get();
        if (running) {
            host = new HostSurface(480, 320);
            host.attach(activity);
            host.awaitFrames(5);
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the menu item, runs the posted work, and returns the next activity the screen
     * started, or null if it started none.
     */
    private Intent menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * The menu item carries an AdapterContextMenuInfo with the given position, null view and id 0,
     * because the screens read the list position from the menu info.
     */
    private static void contextItem(Activity screen, int id, final int position) {
        screen.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        idle();
    }

    private SaveSlotsActivity slots(Intent request) {
        return open(SaveSlotsActivity.class, request).get();
    }

    /** A slot picked in the list, handed back to the game as the system does. */
    private void pick(SaveSlotsActivity slots, int position, Intent request) {
        // The item click makes the slots activity set its result; that result is then handed to
        // the game with the original request, as the system does after the list finishes.
        slots.getListView().performItemClick(null, position, 0);
        shadowOf(activity).receiveResult(request, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
        idle();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(text(row(list, i), com.kdssa.sdk.R.layout.notification_template_lines_media));
        }
        return labels;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** The frame count the core keeps in its state. */
    private int frames() {
        // Reads four little-endian bytes at offset 40 of the state; bytes 05 00 00 00 there give
        // 5.
        return ByteBuffer.wrap(link.current.saveStateToMemory(), 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The counter the stand-in core keeps in the battery memory while Start is held. */
    private int battery() {
        // Same reading at offset 48 of the state.
        return ByteBuffer.wrap(link.current.saveStateToMemory(), 48, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static File state(String title, int slot) {
        return SaveSlotsActivity.getStateFile(title, slot);
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void saveStateWritesTheChosenSlotAndItsThumbnail_quickSaveKeyWritesSlot0() throws Exception {
        // The profile is written before start so the game loads the F5 binding for quick save when
        // it opens.
        TestRoms.write(new File(GbaStorage.getLayoutsDir(), "keys-Default.properties"),
                ("quickSave=" + KeyEvent.KEYCODE_F5).getBytes());
        start(true);

        Intent request = menu(activity, R.id.menu_save_state);
        assertEquals(SaveSlotsActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("saveMode", false));
        assertEquals("Game", request.getStringExtra("romName"));
        SaveSlotsActivity list = slots(request);
        // Ten rows are offered in save mode, and an unused slot reads Empty.
        assertEquals(10, list.getListAdapter().getCount());
        assertEquals("Empty", text(row(list.getListView(), 3), com.kdssa.sdk.R.layout.notification_template_media_custom));

        pick(list, 3, request);
        File saved = state("Game", 3);
        assertTrue(saved.exists());
        byte[] png = read(SaveSlotsActivity.getThumbnailFile(saved));
        Bitmap thumbnail = BitmapFactory.decodeByteArray(png, 0, png.length);
        // A 240 by 160 thumbnail that differs from all black shows it was taken from a rendered
        // frame, which needs the attached host.
        assertEquals(240, thumbnail.getWidth());
        assertEquals(160, thumbnail.getHeight());
        Bitmap black = Bitmap.createBitmap(240, 160, thumbnail.getConfig());
        black.eraseColor(Color.BLACK);
        assertFalse(thumbnail.sameAs(black));

        // The next visit shows the slot with its date and picture.
        View shown = row(slots(request).getListView(), 3);
        assertEquals(DateFormat.getMediumDateFormat(activity).format(saved.lastModified()),
                text(shown, com.kdssa.sdk.R.layout.notification_template_media_custom));
        assertNotNull(((ImageView) shown.findViewById(com.kdssa.sdk.R.layout.notification_template_media)).getDrawable());

        // Both the down and the up event are sent; after them slot 0 and its thumbnail exist.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F5));
        assertTrue(state("Game", 0).exists());
        assertTrue(SaveSlotsActivity.getThumbnailFile(state("Game", 0)).exists());
    }

    @Test
    public void loadStateOffersTheSavedSlotsAutosaveFirst_andRestoresTheChosenOne() throws Exception {
        start(true);
        Console game = link.current;
        // Slot 0 comes from quick save, then slots 5 and 10 are saved with frames in between so
        // each state differs; slot 7 gets bytes that are not a state.
        activity.handleHotkeys(QUICK_SAVE, QUICK_SAVE);
        for (int slot : new int[] {5, 10}) {
            host.awaitFrames(3);
            game.saveState(state("Game", slot).getPath());
        }
        TestRoms.write(state("Game", 7), "damaged".getBytes());
        host.awaitFrames(3);

        Intent request = menu(activity, R.id.menu_load_state);
        assertFalse(request.getBooleanExtra("saveMode", true));
        SaveSlotsActivity list = slots(request);
        // Slot 10 is listed first as Autosave and slot 0 as Quick slot, then the numbered slots;
        // slot 7 is listed although its file is damaged, since it is only refused on load.
        assertEquals(Arrays.asList("Autosave", "Quick slot", "Slot 5", "Slot 7"), labels(list.getListView()));

        // Paused so the game cannot run past the loaded state before the bytes are compared.
        controller.pause(); // the list covers the game, which stands still
        // Position 2 is Slot 5 in the order checked above.
        pick(list, 2, request);
        assertArrayEquals(read(state("Game", 5)), game.saveStateToMemory());

        // Quick load brings back slot 0, which the damaged load below must leave in place.
        activity.handleHotkeys(QUICK_LOAD, QUICK_LOAD);
        assertArrayEquals(read(state("Game", 0)), game.saveStateToMemory());

        // A damaged state is refused and the game stays as it was.
        request = menu(activity, R.id.menu_load_state);
        // Position 3 is the damaged slot 7.
        pick(slots(request), 3, request);
        assertEquals(activity.getString(R.string.state_load_failed), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(read(state("Game", 0)), game.saveStateToMemory());
    }

    @Test
    public void deletingAStateFromTheLoadListRemovesItsFileAndThumbnail() throws Exception {
        start(false);
        // A quick save and a copy of it and its thumbnail into slot 10 give the list both an
        // autosave and a quick slot.
        activity.handleHotkeys(QUICK_SAVE, QUICK_SAVE);
        File autosave = state("Game", 10);
        Files.copy(state("Game", 0).toPath(), autosave.toPath());
        Files.copy(SaveSlotsActivity.getThumbnailFile(state("Game", 0)).toPath(),
                SaveSlotsActivity.getThumbnailFile(autosave).toPath());

        SaveSlotsActivity list = slots(menu(activity, R.id.menu_load_state));
        // Context item 1 at position 0 deletes the autosave row and both of its files.
        contextItem(list, 1, 0);
        assertFalse(autosave.exists() || SaveSlotsActivity.getThumbnailFile(autosave).exists());
        assertEquals(Arrays.asList("Quick slot"), labels(list.getListView()));
        assertTrue(state("Game", 0).exists());

        // Deleting the last remaining state empties the list and finishes it.
        contextItem(list, 1, 0);
        assertFalse(state("Game", 0).exists());
        assertTrue(list.isFinishing());
    }

    /** Types into a field of the editor as its text dialog does. */
    private static void enter(EditCheatActivity editor, String key, String value) {
        EditTextPreference field = (EditTextPreference) editor.findPreference(key);
        // The text is stored only when the editor accepts the change, as its dialog would keep a
        // refused value out.
        if (editor.onPreferenceChange(field, value)) {
            field.setText(value);
        }
    }

    private EditCheatActivity editor(Intent request) {
        return open(EditCheatActivity.class, request).get();
    }

    /** Fills fields (key, value, ...) in the editor, saves, and hands back its result. */
    private void save(CheatsActivity cheats, Intent request, EditCheatActivity editor, String... fields) {
        // The arguments come in key and value pairs, so the loop steps by two.
        for (int i = 0; i < fields.length; i += 2) {
            enter(editor, fields[i], fields[i + 1]);
        }
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Only an editor that finished has a result to hand back; one kept open by a refused code
        // returns nothing.
        if (editor.isFinishing()) {
            shadowOf(cheats).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        }
        idle();
    }

    @Test
    public void cheatsOfTheGameAreListedAddedEditedToggledDeletedAndSaved() throws Exception {
        // The cheat file carries the game's title as its name, so the game reads it when it opens.
        TestRoms.write(new File(GbaStorage.cheatDirectory(), "Game.cht"),
                "<cheats><cheat type=\"raw\" name=\"Lives\"><code>02000000 09</code></cheat></cheats>".getBytes());
        start(false);
        Intent request = menu(activity, R.id.menu_cheats);
        ActivityController<CheatsActivity> screen = open(CheatsActivity.class, request);
        CheatsActivity cheats = screen.get();
        ListView list = cheats.getListView();
        assertEquals("Lives", list.getAdapter().getItem(0).toString());
        assertTrue(list.isItemChecked(0));

        // A bad code keeps the editor open with a warning.
        Intent add = menu(cheats, com.kdssa.sdk.R.layout.tt_browser_download_layout);
        EditCheatActivity editor = editor(add);
        // 6G is not hex, so the code is refused with a warning and the editor stays open.
        save(cheats, add, editor, "cheatName", "Money", "cheatCode", "0a000000 6G");
        assertEquals(cheats.getString(R.string.cheat_code_invalid), shadowOf(dialog()).getMessage().toString());
        assertFalse(editor.isFinishing());
        // The corrected code lies outside the game's memory: the console, which got it, says so.
        save(cheats, add, editor, "cheatCode", "0a000000 63");
        assertEquals("Money", list.getAdapter().getItem(1).toString());
        assertTrue(list.isItemChecked(1));
        assertEquals(cheats.getString(R.string.cheats_rom_mismatch), shadowOf(dialog()).getMessage().toString());

        // This context item starts the editor for position 0 with the cheat's index and codes in
        // the intent.
        contextItem(cheats, com.kdssa.sdk.R.layout.tt_browser_titlebar, 0);
        Intent change = shadowOf(cheats).getNextStartedActivity();
        assertEquals(0, change.getIntExtra("cheatIndex", -1));
        assertArrayEquals(new String[] {"02000000 09"}, change.getStringArrayExtra("cheatCode"));
        save(cheats, change, editor(change), "cheatName", "Lives x9");
        assertEquals("Lives x9", list.getAdapter().getItem(0).toString());

        // Clicking the row unchecks Money; the next context item deletes position 0, so Money
        // moves up as the only, unchecked row.
        list.performItemClick(null, 1, 0);
        assertFalse(list.isItemChecked(1));
        contextItem(cheats, com.kdssa.sdk.R.layout.tt_browser_titlebar_for_dark, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(list.isItemChecked(0));

        // Pausing and stopping the list writes the cheats, which a new CheatManager then reads
        // from the file.
        screen.pause().stop();
        List<?> saved = new CheatManager("Game").getCheats();
        assertEquals(1, saved.size());
        Cheat money = (Cheat) saved.get(0);
        assertEquals("Money", money.name);
        assertFalse(money.enabled);
        assertEquals("raw", money.type); // detected
        // The saved code is in upper case although it was typed with lower-case letters.
        assertArrayEquals(new String[] {"0A000000 63"}, money.codes);
    }

    @Test
    public void aCodeSavedEmptyKeepsTheCheatsAfterIt() throws Exception {
        // The first cheat has an empty code element; the cheat after it must still be read.
        TestRoms.write(new File(GbaStorage.cheatDirectory(), "Blank.cht"), ("<cheats><cheat type=\"raw\" name=\"Blank\"><code/></cheat>"
                + "<cheat type=\"raw\" name=\"Lives\"><code>02000000 09</code></cheat></cheats>").getBytes());
        List<?> cheats = new CheatManager("Blank").getCheats();
        assertEquals(2, cheats.size());
        assertEquals("Lives", cheats.get(1).toString());
    }

    @Test
    public void withCheatsOffTheListWarns_andTurningThemOnAttachesThemToTheGame() throws Exception {
        // Cheats are turned off before the game opens, so its cheat manager starts with no
        // consoles.
        preferences().edit().putBoolean("enableCheats", false).commit();
        start(false);
        assertFalse(link.current.getCheatManager().hasConsoles());

        open(CheatsActivity.class, menu(activity, R.id.menu_cheats));
        assertEquals(activity.getString(R.string.cheats_disabled_warning), shadowOf(dialog()).getMessage().toString());
        // Accepting the warning turns the preference on and attaches the cheats to the running
        // game.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences().getBoolean("enableCheats", false));
        assertTrue(link.current.getCheatManager().hasConsoles());
    }

    @Test
    public void resetAsksFirst_thenTheGameStartsOver() throws Exception {
        start(true);
        // The thread is paused so the frame count cannot change between reads.
        activity.emulatorThread.pause();
        int played = frames();
        assertTrue(played >= 5);

        menu(activity, R.id.menu_reset);
        // Cancelling the dialog leaves the count as it was; confirming sets it back to 0.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(played, frames());
        menu(activity, R.id.menu_reset);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, frames());
    }

    /**
     * The check box in the close dialog chooses whether an autosave is written; the positive
     * button confirms the close.
     */
    private void close(boolean autosave) {
        menu(activity, R.id.menu_close);
        ((CheckBox) dialog().findViewById(com.kdssa.sdk.R.layout.notification_template_big_media_custom))
                .setChecked(autosave);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void closeRomSavesTheBattery_theCheckBoxAddsTheAutosave_theLastGameClosesTheScreen() throws Exception {
        start(false);
        File other = TestRoms.make(dir, "Other", "AOTH");
        // A second ROM sent to the open screen becomes the current game.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
        idle();
        assertEquals("Other", link.current.getTitle());
        File otherSav = new File(dir, "Other.sav"), gameSav = new File(dir, "Game.sav");
        assertFalse(otherSav.exists() || gameSav.exists());

        // Closing Other with the box checked writes both its battery and slot 10, and Game becomes
        // current again while the screen stays open.
        close(true);
        assertTrue(otherSav.exists());
        assertTrue(state("Other", 10).exists());
        assertEquals("Game", link.current.getTitle());
        assertFalse(activity.isFinishing());

        // Closing the last game without the box writes only the battery, empties Link and finishes
        // the screen.
        close(false);
        assertTrue(gameSav.exists());
        assertFalse(state("Game", 10).exists());
        assertTrue(link.getConsoles().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBatteryKeptOnCloseComesBackWhenTheGameOpensAgain() throws Exception {
        start(true);
        // Holding Start makes the game count up in its battery memory over the five frames.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        host.awaitFrames(5);
        activity.emulatorThread.pause();
        int played = battery();
        assertTrue(played > 0);
        // The battery written on close is read back when start opens the same ROM again, so the
        // counter matches.
        close(false);

        start(false);
        assertEquals(played, battery());
    }

    @Test
    public void closeAllClosesEveryGameAndSavesTheirBatteries() throws Exception {
        start(false);
        File other = TestRoms.make(dir, "Other", "AOTH");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
        menu(activity, R.id.menu_close_all);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // The activity is destroyed by hand so the checks run after destruction; tearDown skips it
        // as already destroyed.
        controller.pause().stop().destroy();
        assertTrue(link.getConsoles().isEmpty());
        assertNull(link.current);
        assertTrue(new File(dir, "Game.sav").exists());
        assertTrue(new File(dir, "Other.sav").exists());
    }

    /** The Games dialog's Load ROM button: the ROM picker it starts. */
    private Intent loadRom() {
        // Opens the games dialog; its positive button starts the ROM picker.
        menu(activity, R.id.menu_consoles);
        press(AlertDialog.BUTTON_POSITIVE);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void gamesDialogLoadsAnotherRomAndSwitches_duplicateHasItsOwnBattery() throws Exception {
        start(false);
        Console game = link.current;
        File other = TestRoms.make(dir, "Other", "AOTH");

        // A ROM that can't be read is reported and the game goes on.
        shadowOf(activity).receiveResult(loadRom(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(dir, "Gone.gba"))));
        assertEquals(activity.getString(R.string.rom_open_failed), ShadowToast.getTextOfLatestToast());
        assertSame(game, link.current);

        Intent browse = loadRom();
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        // The picker starts at the current game's ROM path.
        assertEquals(game.getRomFile().getAbsolutePath(), browse.getStringExtra("path"));
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals("Other", link.current.getTitle());
        assertEquals("Other", activity.getTitle().toString());

        menu(activity, R.id.menu_consoles);
        // The games dialog lists each open game by file name, and clicking one makes it current
        // and sets the screen title.
        assertArrayEquals(new CharSequence[] {"Game.gba", "Other.gba"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertSame(game, link.current);
        assertEquals("Game", activity.getTitle().toString());

        // The copy is a third console with the same title; its battery goes to Game.sav2 so it
        // does not share Game.sav.
        duplicateTheGame();
        Console copy = link.current;
        assertEquals(3, link.getConsoles().size());
        assertTrue(copy != game && "Game".equals(copy.getTitle()));
        // Pausing the screen writes the battery of each open game.
        controller.pause(); // leaving the screen keeps every game's battery
        assertTrue(new File(dir, "Game.sav").exists());
        assertTrue(new File(dir, "Game.sav2").exists());
    }

    private boolean hasTiltInput() {
        // The screen's input components; a SensorTiltInput is present only while the sensor
        // setting is on.
        for (Object component : activity.components) {
            if (component instanceof SensorTiltInput) {
                return true;
            }
        }
        return false;
    }

    private void duplicateTheGame() {
        // Item 0 of the duplicate dialog duplicates the current game.
        menu(activity, R.id.menu_duplicate);
        shadowOf(dialog()).clickOnItem(0);
        idle();
    }

    @Test
    public void aSettingChangedBehindThePausedGameTakesEffectAndKeepsItPaused() throws Exception {
        start(true);
        menu(activity, R.id.menu_settings);
        // The settings screen would pause the game; the preference change must add tilt input
        // while the posted-frame count stays the same for 200 ms.
        controller.pause(); // the settings screen covers the game
        int posted = host.posted;
        preferences().edit().putString("useSensor", "dpad").commit();
        assertTrue(hasTiltInput());
        Thread.sleep(200);
        assertEquals(posted, host.posted);
        controller.resume();
        host.awaitFrames(3);
    }

    @Test
    public void settingsOpenFromTheMenu_andTheirChangesReachTheRunningGames() throws Exception {
        start(false);
        Console game = link.current;
        duplicateTheGame();
        assertEquals(EmulatorSettings.class.getName(),
                menu(activity, R.id.menu_settings).getComponent().getClassName());

        // Each change reaches the running games at once through the preference change, without
        // reopening the screen.
        preferences().edit().putString("useSensor", "dpad").commit();
        assertTrue(hasTiltInput());
        preferences().edit().putString("useSensor", "off").commit();
        assertFalse(hasTiltInput());
        preferences().edit().putBoolean("enableCheats", false).commit();
        assertFalse(game.getCheatManager().hasConsoles());

        // On again: every open game gets them, so the copy keeps them once the first one closes.
        preferences().edit().putBoolean("enableCheats", true).commit();
        // With cheats on again, closing the first game leaves the copy current, and the copy still
        // has its cheats attached.
        activity.setActiveConsole(game);
        close(false);
        assertTrue(link.current.getCheatManager().hasConsoles());
    }
}
