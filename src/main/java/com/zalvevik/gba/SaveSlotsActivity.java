/*
 * Lists save-state slots for one ROM and returns the chosen state file to the caller as result
 * data. In save mode slots 0 to 9 are all listed whether or not a file exists; in load mode only
 * existing files appear, drawn from slot 10 first and then 0 to 9. Static helpers name each state
 * file as the ROM base name plus ".st" and the slot number in the shared save folder, with a PNG
 * thumbnail beside it, and let other screens check for or delete every state of a ROM.
 */
package com.zalvevik.gba;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import gba.xl.kdyg.jgs00000.R;

import java.io.File;
import java.util.ArrayList;

public class SaveSlotsActivity extends ListActivity {

    boolean saveMode;
    private SaveSlotAdapter adapter;

    // Slots listed when loading existing states
    private static int[] loadSlots = new int[] { 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    // Slots offered when saving
    private static int[] saveSlots = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    public static boolean hasSaveStates(String baseRomName) {
        File stateDir = GbaStorage.getSaveDir();
        // Returns true at the first existing file in any load slot, including slot 10.
        for (int slotId : loadSlots) {
            File stateFile = stateFileIn(stateDir, baseRomName, slotId);
            if (stateFile.exists()) {
                return true;
            }
        }
        return false;
    }

    public static File getStateFile(String baseRomName, int slotId) {
        return stateFileIn(GbaStorage.getSaveDir(), baseRomName, slotId);
    }

    public static void deleteAllStates(String baseRomName) {
        File stateDir = GbaStorage.getSaveDir();
        for (int slotId : loadSlots) {
            File stateFile = stateFileIn(stateDir, baseRomName, slotId);
            if (stateFile.exists()) {
                deleteStateFile(stateFile);
            }
        }
    }

    private static File stateFileIn(File stateDir, String baseRomName, int slotId) {
        // E.g. base name game and slot 3 give game.st3 in stateDir.
        return new File(stateDir, baseRomName + ".st" + slotId);
    }

    /**
     * The thumbnail is deleted only if the state file itself was, and the thumbnail's own result
     * is ignored.
     */
    public static boolean deleteStateFile(File stateFile) {
        if (stateFile.delete()) {
            getThumbnailFile(stateFile).delete();
            return true;
        } else {
            return false;
        }
    }

    static File getThumbnailFile(File stateFile) {
        // Appends .png to the full path, so game.st3 gives game.st3.png.
        return new File(stateFile.getAbsolutePath() + ".png");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        saveMode = intent.getBooleanExtra("saveMode", false);

        setTitle(saveMode ? R.string.save_state_title : R.string.load_state_title);

        // The two lists are filled in step, one file and one slot id per row, and are handed
        // together to the adapter.
        String romName = intent.getStringExtra("romName");

        File stateDir = GbaStorage.getSaveDir();
        ArrayList stateFiles = new ArrayList();
        ArrayList slotIds = new ArrayList();

        if (saveMode) {
            for (int slotId : saveSlots) {
                stateFiles.add(stateFileIn(stateDir, romName, slotId));
                slotIds.add(slotId);
            }
        } else {
            for (int slotId : loadSlots) {
                File stateFile = stateFileIn(stateDir, romName, slotId);
                if (stateFile.exists()) {
                    stateFiles.add(stateFile);
                    slotIds.add(slotId);
                }
            }
        }

        adapter = new SaveSlotAdapter(this, stateFiles, slotIds);
        setListAdapter(adapter);

        ListView listView = getListView();
        listView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        File stateFile = (File) getListView().getItemAtPosition(itemInfo.position);
        // Delete is offered only for rows whose file exists, so empty save-mode slots get no menu.
        if (stateFile != null && stateFile.exists()) {
            menu.setHeaderTitle(adapter.slotLabel(itemInfo.position));
            menu.add(Menu.NONE, 1, Menu.NONE, com.kdssa.sdk.R.dimen.compat_control_corner_material);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case 1:
            adapter.removeItem(itemInfo.position);
            // When no rows remain the screen finishes without setting a result.
            if (adapter.getCount() == 0) {
                finish();
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File stateFile = (File) l.getItemAtPosition(position);
        if (stateFile != null) {
            // In load mode a missing file is ignored and the screen stays open; in save mode a
            // path with no file yet is a valid choice.
            if (!saveMode && !stateFile.exists()) {
                return;
            }
            Intent data = new Intent();
            data.setData(Uri.fromFile(stateFile));
            setResult(RESULT_OK, data);
        }
        // A null item still finishes, with no result set.
        finish();
    }

}
