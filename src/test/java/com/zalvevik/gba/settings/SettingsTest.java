/*
 * Robolectric tests of the settings screen, the seek bar and shader dialogs and the layout profile
 * list, plus package-level static helpers that KeyMappingTest and LayoutEditorTest import. The
 * helpers launch an activity with a profile-name extra, tap a preference or press a dialog button
 * and then drain the main looper, so each posted step has run before the next assertion. Profile
 * lists are seeded by writing the profile XML straight into the layouts directory, and empty
 * layout files are created at the paths CachedOverlayLayout computes for 800x480, so a test can
 * check which files a deletion removes.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvevik.gba.GbaStorage;
import com.zalvevik.gba.overlay.CachedOverlayLayout;
import com.zalvevik.gba.overlay.OverlayLayout;

import gba.xl.kdyg.jgs00000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen and the layout profile list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs every task queued on the main looper, so work posted by an action has run before the
     * next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The extra may be null for activities that take no profile; setup runs create, start and
     * resume before the looper is drained.
     */
    static <T extends Activity> T launch(Class<T> type, String profile) {
        T activity = Robolectric.buildActivity(type, new Intent().putExtra("profile-name", profile)).setup().get();
        idle();
        return activity;
    }

    /** Taps the listed preference with this key or title; returns its dialog, if any. */
    static AlertDialog tap(PreferenceActivity activity, String keyOrTitle) {
        // Each adapter item is taken to be a Preference, and the first whose key or title matches
        // is clicked; when none matches, the AssertionError carries the text looked for.
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                activity.getListView().performItemClick(null, i, 0);
                idle();
                // Only a DialogPreference has a dialog to return; for any other preference, such
                // as one that starts an activity, the result is null.
                return p instanceof DialogPreference ? (AlertDialog) ((DialogPreference) p).getDialog() : null;
            }
        }
        throw new AssertionError(keyOrTitle);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static Intent started(Activity activity) {
        // Takes the next recorded start intent off the queue, so two calls see two launches in
        // order; the result is null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void contextItem(ProfileListActivity activity, int id, final int position) {
        // The activity gets the row from the item's menu info, here an AdapterContextMenuInfo
        // carrying the given position.
        activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        idle();
    }

    static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf gives each item's toString, and "null" for a null item.
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    static int checked(ProfileListActivity activity) {
        // ListView gives INVALID_POSITION (-1) when no row is checked.
        return activity.getListView().getCheckedItemPosition();
    }

    static void writeProfiles(String file, String... names) throws Exception {
        StringBuilder xml = new StringBuilder("<profiles>");
        for (String name : names) {
            // Names go in unescaped, so they must not contain quotes, ampersands or angle
            // brackets; for ("Default", "a") the file reads <profiles><profile
            // name="Default"/><profile name="a"/></profiles>.
            xml.append("<profile name=\"").append(name).append("\"/>");
        }
        // Overwrites the named file in the layouts directory, which holds both layouts.xml and
        // keyprofiles.xml; getBytes uses the platform charset.
        Files.write(new File(GbaStorage.getLayoutsDir(), file).toPath(), xml.append("</profiles>").toString().getBytes());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void newProfile(ProfileListActivity activity, String name) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_profile));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = dialog.findViewById(com.kdssa.sdk.R.layout.notification_template_lines_media);
        // The name field must start with the default name before it is replaced and confirmed.
        assertEquals(activity.getString(R.string.profile_name_default), text.getText().toString());
        text.setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static File layoutFile(String profile, boolean keyboardOpen) {
        // The inner layout is null because only the file path is needed, for the same 800x480 size
        // the editor tests use.
        return new CachedOverlayLayout(profile, (OverlayLayout) null).cacheFile(800, 480, keyboardOpen);
    }

    @Test
    public void settingsListTheirPreferencesAndOpenTheProfileLists() {
        EmulatorSettings activity = launch(EmulatorSettings.class, null);
        // Each entry starts its own profile list: LayoutsActivity for layouts, KeyProfilesActivity
        // for key profiles.
        tap(activity, activity.getString(R.string.pref_layouts));
        assertEquals(LayoutsActivity.class.getName(), started(activity).getComponent().getClassName());
        tap(activity, activity.getString(R.string.pref_key_profiles));
        assertEquals(KeyProfilesActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void seekBarDialogShowsTheValueAndStoresItOnOkOnly() {
        EmulatorSettings activity = launch(EmulatorSettings.class, null);
        AlertDialog dialog = tap(activity, "controlsSensitivity");
        SeekBar bar = dialog.findViewById(com.kdssa.sdk.R.layout.tt_activity_rewardvideo);
        TextView value = dialog.findViewById(com.kdssa.sdk.R.layout.notification_template_part_time);
        // The dialog opens at 7 on a 0 to 10 bar, and the label follows each change of progress
        // before OK is pressed.
        assertEquals("7", value.getText().toString());
        assertEquals(10, bar.getMax());
        bar.setProgress(3);
        assertEquals("3", value.getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // OK stores the bar's value as an int.
        assertEquals(3, prefs().getInt("controlsSensitivity", -1));

        dialog = tap(activity, "controlsSensitivity");
        ((SeekBar) dialog.findViewById(com.kdssa.sdk.R.layout.tt_activity_rewardvideo)).setProgress(9);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Cancel discards the 9: the stored 3 stays, and reopening the dialog shows 3.
        assertEquals(3, prefs().getInt("controlsSensitivity", -1));
        value = tap(activity, "controlsSensitivity").findViewById(com.kdssa.sdk.R.layout.notification_template_part_time);
        assertEquals("3", value.getText().toString());
    }

    @Test
    public void shaderListOffersOnlyNoneAndTheStorePageOfThePack() {
        EmulatorSettings activity = launch(EmulatorSettings.class, null);
        AlertDialog dialog = tap(activity, "shader");
        // "none" is the only entry; the neutral button is the way to more shaders, opening the
        // pack's store page with ACTION_VIEW.
        assertEquals(Arrays.asList(activity.getString(R.string.shader_none)), items(dialog.getListView().getAdapter()));
        assertEquals("none", ((ListPreference) activity.findPreference("shader")).getEntryValues()[0]);
        assertEquals(activity.getString(R.string.install_shaders),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.zalvevik.shaderpack"), intent.getData());
    }

    @Test
    public void newLayoutProfileRefusesEmptyAndDuplicateNamesThenOpensTheEditor() {
        LayoutsActivity activity = launch(LayoutsActivity.class, null);
        // A name of only spaces is refused as invalid and "Default" as a duplicate; neither adds a
        // row or starts the editor.
        newProfile(activity, "   ");
        assertEquals(activity.getString(R.string.profile_name_invalid), ShadowToast.getTextOfLatestToast());
        newProfile(activity, "Default");
        assertEquals(activity.getString(R.string.profile_name_duplicated), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Default"), items(activity.adapter));
        assertNull(started(activity));

        // Surrounding spaces are trimmed to "Pad", which is appended at row 1, checked, stored as
        // layoutProfile and opened in LayoutEditor.
        newProfile(activity, " Pad ");
        assertEquals(Arrays.asList("Default", "Pad"), items(activity.adapter));
        assertEquals(1, checked(activity));
        assertEquals("Pad", prefs().getString("layoutProfile", null));
        Intent editor = started(activity);
        assertEquals(LayoutEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals("Pad", editor.getStringExtra("profile-name"));
    }

    @Test
    public void layoutProfilesAreSelectedAndDeletedWithOnlyTheirOwnFiles() throws Exception {
        // "a", "ab" and "a-1" share the prefix "a", so deleting "a" checks that only a's own files
        // are removed.
        writeProfiles("layouts.xml", "Default", "a", "ab", "a-1");
        prefs().edit().putString("layoutProfile", "Gone").commit();
        File a = layoutFile("a", false);
        // Profile a has a file for each keyboard state, and both must go when it is deleted.
        File aKeyboard = layoutFile("a", true);
        File ab = layoutFile("ab", false);
        File a1 = layoutFile("a-1", false);
        for (File f : new File[] {a, aKeyboard, ab, a1}) {
            assertTrue(f.createNewFile());
        }
        // A stored profile that is no longer listed falls back to Default.
        LayoutsActivity activity = launch(LayoutsActivity.class, null);
        // "Gone" is not in the list, so row 0 is checked and the preference is rewritten to
        // Default.
        assertEquals(0, checked(activity));
        assertEquals("Default", prefs().getString("layoutProfile", null));
        // Row 3 is "a-1"; a fresh launch checks row 3 again from the stored preference.
        activity.getListView().performItemClick(null, 3, 0);
        idle();
        assertEquals("a-1", prefs().getString("layoutProfile", null));
        activity = launch(LayoutsActivity.class, null);
        assertEquals(Arrays.asList("Default", "a", "ab", "a-1"), items(activity.adapter));
        assertEquals(3, checked(activity));

        // Deleting a profile above the checked one keeps the check on the same profile.
        contextItem(activity, R.id.menu_delete_profile, 1);
        // Row 1, "a", goes with both its files; "a-1" moves from row 3 to row 2, and ab and a-1
        // keep their files.
        assertEquals(Arrays.asList("Default", "ab", "a-1"), items(activity.adapter));
        assertEquals(2, checked(activity));
        assertEquals("a-1", prefs().getString("layoutProfile", null));
        assertFalse(a.exists() || aKeyboard.exists());
        assertTrue(ab.exists() && a1.exists());

        // The menu is created and prepared as the activity would, so the delete item's enabled
        // state follows the checked profile.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_delete_profile).isEnabled());
        // The options delete removes the checked profile, a-1, and falls back to Default at row 0;
        // ab's file is untouched.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_profile));
        assertEquals(Arrays.asList("Default", "ab"), items(activity.adapter));
        assertEquals(0, checked(activity));
        assertEquals("Default", prefs().getString("layoutProfile", null));
        assertFalse(a1.exists());
        assertTrue(ab.exists());
        // Default can never be deleted.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_delete_profile).isEnabled());
        // A fresh launch reads the list back from the file, so both deletions were written out.
        assertEquals(Arrays.asList("Default", "ab"), items(launch(LayoutsActivity.class, null).adapter));
    }
}
