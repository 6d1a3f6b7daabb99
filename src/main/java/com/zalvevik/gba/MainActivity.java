/*
 * Serves as the ROM picker on top of the shared file browser. Choosing a file either launches the
 * emulator on it or, when the launcher opened this screen to create a shortcut, asks for a name
 * and returns a shortcut result. The last chosen file is remembered in private preferences, and
 * its absence decides whether a first-launch message dialog appears. A long-press menu on
 * non-folders offers deleting the battery save, deleting the ROM, or applying a patch found beside
 * the ROM.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.zalvevik.gba.settings.EmulatorSettings;

import gba.xl.kdyg.jgs00000.R;

import java.io.File;

public class MainActivity extends FileBrowserActivity {

    private SharedPreferences prefs;
    private boolean shortcutMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that getLastPath, which reads prefs, works if the base
        // class calls it during its own setup.
        prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);

        super.onCreate(savedInstanceState);

        // Shortcut mode hides the options and context menus and makes picking a file ask for a
        // shortcut name instead of starting a game.
        shortcutMode = Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setTitle(shortcutMode ? R.string.create_shortcut : R.string.load_rom);

        getFileListView().setOnCreateContextMenuListener(this);

        // The message dialog shows only on a fresh start with no remembered game, not when
        // restoring saved state.
        if (savedInstanceState == null && getLastPath() == null) {
            showDialog(new MessageDialog());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (!shortcutMode) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case R.id.emulator_settings:
            Intent i = new Intent(this, EmulatorSettings.class);
            startActivity(i);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (shortcutMode) {
            return;
        }

        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        File file = getFile(itemInfo.position);
        // Folders get no context menu.
        if (!file.isDirectory()) {
            menu.setHeaderTitle(file.getName());
            getMenuInflater().inflate(R.menu.main_context, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        File file = getFile(menuInfo.position);
        switch (item.getItemId()) {
        case R.id.delete_battery_save:
            deleteBatterySave(file);
            return true;
        case R.id.delete_rom:
            showDialog(DeleteRomDialog.newInstance(file));
            return true;
        case R.id.patch_rom:
            applyPatch(file);
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getLastPath() {
        return prefs.getString("lastGame", null);
    }

    @Override
    protected String[] getFileExtensions() {
        return getResources().getStringArray(com.kdssa.sdk.R.drawable.appdownloader_action_bg);
    }

    @Override
    protected void onFileSelected(File file) {
        // commit writes synchronously, so the path is stored before the game or rename dialog
        // starts.
        prefs.edit().putString("lastGame", file.getAbsolutePath()).commit();

        if (!shortcutMode) {
            startActivity(createGameIntent(file));
        } else {
            showDialog(RenameRomDialog.newInstance(file));
        }
    }

    /**
     * Strips the ROM's last extension, e.g. /roms/game.gba gives basePath /roms/game, then checks
     * basePath plus each patch extension from resources. The first existing one triggers the
     * native patch into "/roms/game (patched).gba"; a result of 0 adds that file to the list and
     * returns, while any other result stops the search and is shown as an error.
     */
    private void applyPatch(final File romFile) {
        final String basePath;
        String baseRomPath;

        baseRomPath = romFile.getAbsolutePath();
        int i = baseRomPath.lastIndexOf('.');
        if (i < 0) {
            basePath = baseRomPath;
        } else {
            basePath = baseRomPath.substring(0, i);
        }

        // Stays -1 when no patch file exists, which selects the file-not-found message.
        int result = -1;
        for (String patchExtension : getResources().getStringArray(com.kdssa.sdk.R.drawable.appdownloader_detail_download_progress_bar_horizontal)) {
            File file = new File(basePath + patchExtension);
            if (file.exists()) {
                String patchedRomPath = basePath + " (patched).gba";
                result = Link.patchRom(patchedRomPath, baseRomPath);
                if (result == 0) {
                    addFile(new File(patchedRomPath));
                    return;
                }
                break;
            }
        }

        String message;
        switch (result) {
        case -1:
            message = getString(R.string.patch_error_file_not_found, new File(basePath).getName() + ".ips");
            break;
        case -3:
            message = getString(R.string.patch_error_invalid_format);
            break;
        case -4:
            message = getString(R.string.patch_error_rom_mismatch);
            break;
        // Codes other than -1, -3 and -4 get the I/O error message.
        default:
            message = getString(R.string.patch_error_io);
        }

        new AlertDialog.Builder(this)
                .setTitle(com.kdssa.sdk.R.dimen.notification_big_circle_margin)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The ROM leaves the list only if its delete succeeded, and battery saves and state slots are
     * removed only when asked.
     */
    void deleteRom(File file, boolean deleteBatterySave) {
        if (file.delete()) {
            if (deleteBatterySave) {
                deleteBatterySave(file);
                SaveSlotsActivity.deleteAllStates(getBaseName(file));
            }
            removeFile(file);
        }
    }

    /**
     * Deletes base.sav both beside the ROM and in the shared save folder, ignoring whether either
     * exists; e.g. game.gba gives game.sav in both places.
     */
    private void deleteBatterySave(File file) {
        String name = file.getName();
        int i = name.lastIndexOf('.');
        String baseName = i < 0 ? name : name.substring(0, i);
        String batSaveFileName = baseName + ".sav";
        File batSaveBesideRom = new File(file.getParentFile(), batSaveFileName);
        File batSaveInSaveDir = new File(GbaStorage.getSaveDir(), batSaveFileName);
        batSaveBesideRom.delete();
        batSaveInSaveDir.delete();
    }

    private Intent createGameIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                                   Uri.fromFile(file),
                                   this,
                                   EmulatorActivity.class);

        return intent;
    }

    /**
     * Returns a shortcut whose intent opens the ROM in EmulatorActivity, then finishes so the
     * launcher receives it.
     */
    void createShortcut(File file, String shortcutName) {
        Intent shortcut = new Intent();

        Intent shortcutIntent = createGameIntent(file);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, com.kdssa.sdk.R.attr.coordinatorLayoutStyle);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        setResult(RESULT_OK, shortcut);

        finish();
    }

    private void showDialog(android.support.v4.app.DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Strips only the last extension: "a.b.gba" gives "a.b", and a name without a dot comes back
     * whole.
     */
    public static String getBaseName(File romFile) {
        String name = romFile.getName();
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(0, i);
    }

}
