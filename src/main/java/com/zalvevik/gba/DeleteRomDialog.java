/*
 * Confirms deleting a ROM file and, on OK, passes the file and a checkbox's state to the main
 * activity's deleteRom. The file path travels in the fragment arguments, so onCreate can rebuild
 * the File after the fragment is recreated. onCreateDialog fills the message with the file name,
 * and onClick reads the checkbox from the shown dialog.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import gba.xl.kdyg.jgs00000.R;

import java.io.File;

/**
 * Asks for confirmation before deleting a ROM.
 */
public class DeleteRomDialog extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener {
  private File romFile;

  public static DeleteRomDialog newInstance(File romFile) {
    DeleteRomDialog dialog = new DeleteRomDialog();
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
    View view = getActivity().getLayoutInflater().inflate(R.layout.delete_rom_dialog, null);
    TextView message = (TextView) view.findViewById(com.kdssa.sdk.R.layout.notification_template_big_media_narrow);
    message.setText(getResources().getString(R.string.delete_rom_confirm, romFile.getName()));
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.delete_rom)
        .setView(view)
        .setPositiveButton(android.R.string.ok, this)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The checkbox is looked up in the dialog at click time because the inflated view is not kept
    // in a field. Cancel has no listener, so it deletes nothing.
    boolean deleteSaves = ((CheckBox) ((Dialog) dialog).findViewById(com.kdssa.sdk.R.layout.notification_template_big_media_narrow_custom)).isChecked();
    ((MainActivity) getActivity()).deleteRom(romFile, deleteSaves);
  }
}
