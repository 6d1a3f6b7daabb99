package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Adds the control picked in the add dialog, whose list adapter gives control keys as items.
 */
class AddControlListener implements DialogInterface.OnClickListener {

    final LayoutEditor editor;

    AddControlListener(LayoutEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The adapter is read back from the dialog, so the position matches the list shown.
        Object key = ((AlertDialog) dialog).getListView().getAdapter().getItem(which);
        // The items must be Strings, or this cast throws.
        editor.addDefaultControl((String) key);
    }
}
