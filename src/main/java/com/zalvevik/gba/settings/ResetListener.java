package com.zalvevik.gba.settings;

import android.content.DialogInterface;

/**
 * Confirms going back to the default layout for the current size.
 */
class ResetListener implements DialogInterface.OnClickListener {

    final LayoutEditor editor;

    ResetListener(LayoutEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Which button was pressed is ignored; any button wired here confirms.
        editor.resetLayout();
    }
}
