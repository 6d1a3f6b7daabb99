package com.zalvevik.gba.settings;

import android.content.DialogInterface;

/**
 * Confirms removing every control but the video from the layout.
 */
class RemoveListener implements DialogInterface.OnClickListener {

    final LayoutEditor editor;

    RemoveListener(LayoutEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Which button was pressed is ignored; any button wired here confirms.
        editor.removeAllControls();
    }
}
