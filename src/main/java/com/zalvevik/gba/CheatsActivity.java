/*
 * Shows the current console's cheats as a multiple-choice list whose check marks mirror each
 * cheat's enabled flag, and sends add, edit and delete requests through that console's
 * CheatManager. New and edited cheats come back from EditCheatActivity through onActivityResult,
 * with request code 1 for a new cheat and 2 for an edit, while deletions happen directly from the
 * context menu. Each change sets cheatsModified, and onStop saves through the manager only when
 * that flag is set, then clears it.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvevik.gba.platform.ListBaseActivity;

import gba.xl.kdyg.jgs00000.R;

/**
 * Activity for managing the cheats in a game.
 */
public class CheatsActivity extends ListBaseActivity {
    /**
     * Cheats for the current console.
     */
    private final CheatManager cheatManager;

    /**
     * List adapter for the cheats list.
     */
    private ArrayAdapter cheatAdapter;

    /**
     * Flag set if the cheat list was modified while the activity was open.
     * This is used to determine if the list should be saved.
     */
    private boolean cheatsModified;

    /**
     * The manager is read when the activity object is built, before onCreate, from Link's current
     * console; that console's manager stays null until setRomFile has been called on it.
     */
    public CheatsActivity() {
        cheatManager = Link.getInstance().current.getCheatManager();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.cheats);

        ListView listView = getListView();
        listView.setEmptyView(findViewById(com.kdssa.sdk.R.layout.notification_template_big_media));
        listView.setOnCreateContextMenuListener(this);
        listView.setItemsCanFocus(false);
        // Multiple choice mode gives each row a checked state, which this activity treats as the
        // cheat's enabled flag.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The adapter wraps what cheatManager.getCheats() returns. Edits made through the cheat manager
        // appear in the list only after notifyDataSetChanged.
        cheatAdapter = new ArrayAdapter(this,
            android.R.layout.simple_list_item_multiple_choice, cheatManager.getCheats());
        setListAdapter(cheatAdapter);

        // Must run after setListAdapter, because the adapter holds only the cheats and not their
        // checked state.
        ensureListView();

        // A null state means first creation, so the disabled-cheats dialog is not shown again when
        // the activity is recreated; the preference counts as enabled when it has never been set.
        if (state == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.getBoolean("enableCheats", true))
                new CheatsDisabledDialog().show(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the cheat list
        if (cheatsModified) {
            cheatManager.save();
            cheatsModified = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(com.kdssa.sdk.R.integer.cancel_button_image_alpha, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case com.kdssa.sdk.R.layout.tt_browser_download_layout:
            onNewCheat(null);
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(com.kdssa.sdk.R.integer.status_bar_notification_info_maxnum, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        boolean handled;

        switch (item.getItemId()) {
        case com.kdssa.sdk.R.layout.tt_browser_titlebar:
            {
                // info.position indexes both the adapter and the manager's list, which hold the
                // same items in the same order because the adapter wraps the manager's list.
                Cheat cheat = (Cheat)cheatAdapter.getItem(info.position);
                startActivityForResult(
                    new Intent(this, EditCheatActivity.class)
                        .putExtra("cheatIndex", info.position)
                        .putExtra("cheatType", cheat.type)
                        .putExtra("cheatName", cheat.name)
                        .putExtra("cheatCode", cheat.codes),
                    2);
            }
            handled = true;
            break;
        case com.kdssa.sdk.R.layout.tt_browser_titlebar_for_dark:
            // Removing a row shifts later rows up, so ensureListView reapplies the checks. With
            // three cheats, removing index 1 moves the old index 2 to index 1, and its check must
            // follow it.
            cheatManager.removeCheat(info.position);
            cheatAdapter.notifyDataSetChanged();
            cheatsModified = true;
            ensureListView();
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, such as the editor's discard or a back press with no changes, leave
        // the list untouched.
        if (resultCode == RESULT_OK) {
            Cheat cheat = new Cheat();
            cheat.name = data.getStringExtra("cheatName");
            cheat.type = data.getStringExtra("cheatType");
            cheat.codes = data.getStringArrayExtra("cheatCode");

            // Request code 2 edits an existing cheat, 1 adds a new one
            if (requestCode == 2) {
                // A missing index falls back to 0, which would overwrite the first cheat.
                int index = data.getIntExtra("cheatIndex", 0);
                cheatManager.updateCheat(index, cheat);
            } else {
                // New cheats start enabled; the check set further down on the last row keeps the
                // list in step with this.
                cheat.enabled = true;
                int rc = cheatManager.addCheat(cheat);
                // Only bit 0 of the return code selects the ROM-mismatch dialog: 3 shows it, 2
                // does not.
                if ((rc & 1) != 0)
                    showRomMismatchDialog();
            }

            cheatAdapter.notifyDataSetChanged();
            cheatsModified = true;

            if (requestCode == 1)
                getListView().setItemChecked(cheatAdapter.getCount() - 1, true);
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The list has already toggled the row's check before this call, so the new checked state
        // is copied into the manager.
        cheatManager.setEnabled(position, list.isItemChecked(position));
        cheatsModified = true;
    }

    /**
     * The view argument is unused, so the options menu can call this with null.
     */
    public void onNewCheat(View view) {
        startActivityForResult(new Intent(this, EditCheatActivity.class),
            1);
    }

    /**
     * Ensures that cheats in the list view are in sync with cheat's enabled flags.
     */
    private void ensureListView() {
        ListView list = getListView();
        int count = cheatAdapter.getCount();
        for (int index=0; index<count; index++)
            list.setItemChecked(index, ((Cheat)cheatAdapter.getItem(index)).enabled);
    }

    /**
     * Displays the "ROM mismatch" dialog.
     */
    private void showRomMismatchDialog() {
        new AlertDialog.Builder(this)
            .setTitle(android.R.string.dialog_alert_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.cheats_rom_mismatch)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }
}
