/*
 * Supplies the control keys from LayoutEditor.controlKeys that no item on the editor's canvas
 * carries as its tag. The constructor takes this snapshot once and stores indices into controlKeys
 * rather than the keys themselves. Every adapter method then maps a list position through those
 * indices to the key, its label and its bitmap. Items added to or removed from the canvas later
 * aren't reflected.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gba.xl.kdyg.jgs00000.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A list of controls that aren't already in the layout.
 */
final class AddControlAdapter extends BaseAdapter {

  final LayoutEditor editor;
  private final Resources resources;
  private final LayoutInflater inflater;
  private final ArrayList availableIndices;

  public AddControlAdapter(final LayoutEditor editor) {
    super();
    this.availableIndices = new ArrayList();
    this.editor = editor;
    this.resources = editor.getResources();
    this.inflater = (LayoutInflater) editor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final HashSet existingKeys = new HashSet();
    // Tags are compared by their toString() text, so every canvas item needs a non-null tag here.
    for (ControlItem item : (List<ControlItem>) editor.canvas.getAllItems()) {
      existingKeys.add(item.getTag().toString());
    }
    // Indices keep controlKeys order: with five keys where keys 0 and 2 are already placed,
    // availableIndices becomes [1, 3, 4].
    for (int k = 0; k < LayoutEditor.controlKeys.length; k++) {
      final String key = LayoutEditor.controlKeys[k];
      if (!existingKeys.contains(key)) {
        availableIndices.add(k);
      }
    }
  }

  @Override
  public int getCount() {
    return availableIndices.size();
  }

  @Override
  public Object getItem(int position) {
    position = (int) availableIndices.get(position);
    return LayoutEditor.controlKeys[position];
  }

  @Override
  public long getItemId(int position) {
    // The id is the index into controlKeys, not the list position; in that example, position 1 has
    // id 3.
    return (int) availableIndices.get(position);
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    TextView view = (TextView) convertView;
    if (view == null) {
      view = (TextView) inflater.inflate(R.layout.add_control_item, null);
    }
    final int index = (int) availableIndices.get(position);
    final Bitmap bitmap = (Bitmap) LayoutEditor.layoutBitmaps.get(LayoutEditor.controlKeys[index]);
    view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(resources, bitmap), null, null, null);
    view.setText(LayoutEditor.controlLabels[index]);
    return view;
  }
}
