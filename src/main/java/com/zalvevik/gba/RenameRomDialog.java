/*
 * Asks for a name for a ROM, prefilled with the file's base name. On OK, it passes the file and
 * the typed text to the main activity's createShortcut. The path is kept in the fragment
 * arguments, so onCreate can rebuild the File when the fragment is recreated.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import gba.xl.kdyg.jgs00000.R;

import java.io.File;

/**
 * Asks for a name and passes it to the main activity.
 */
public class RenameRomDialog extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener {
  private File romFile;

  public static RenameRomDialog newInstance(File romFile) {
    RenameRomDialog dialog = new RenameRomDialog();
    Bundle args = new Bundle();
    args.putString("file", romFile.getAbsolutePath());
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    romFile = new File(getArguments().getString("file"));
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = getActivity().getLayoutInflater().inflate(R.layout.rename_dialog, null);
    EditText name = (EditText) view.findViewById(com.kdssa.sdk.R.layout.notification_template_lines_media);
    name.setText(MainActivity.getBaseName(romFile));
    // The whole prefilled name is selected, so typing replaces it.
    name.selectAll();
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.shortcut_name)
        .setView(view)
        .setPositiveButton(android.R.string.ok, this)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Read from the shown dialog at click time and passed unchecked, so an empty name reaches
    // createShortcut as is.
    View view = ((Dialog) dialog).findViewById(com.kdssa.sdk.R.layout.notification_template_lines_media);
    String newName = ((EditText) view).getText().toString();
    ((MainActivity) getActivity()).createShortcut(romFile, newName);
  }
}
