/*
 * Backs a list of save slots with two parallel lists, files and slot ids, which must stay the same
 * length and order. getView labels each row from its slot id and shows either an empty marker or
 * the file's modification date, time and thumbnail. removeItem deletes a slot's state file through
 * SaveSlotsActivity and, outside save mode, removes the row from both lists.
 */
package com.zalvevik.gba;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gba.xl.kdyg.jgs00000.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The data adapter for a list of save slots.
 */
class SaveSlotAdapter extends BaseAdapter {

    /**
     * The adapter keeps the list object passed in, and removeItem removes entries from it in
     * place.
     */
    private final List files;
    /**
     * Integer slot ids, parallel to files; slotLabel unboxes them.
     */
    private final List slotIds;
    private final LayoutInflater inflater;
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;
    final SaveSlotsActivity activity;

    public SaveSlotAdapter(SaveSlotsActivity activity, List files, List slotIds) {

        this.activity = activity;
        this.files = files;
        this.slotIds = slotIds;

        inflater = (LayoutInflater)activity.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both formats follow the device's locale and time settings as they are at construction.
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }
    
    /**
     * Deletes the file at the specified index and notifies the adapter of it.
     */
    public void removeItem(int i) {

        File f = (File)files.get(i);
        // Rows change only if the delete succeeds; on failure, the lists and the display stay as
        // they are.
        if (SaveSlotsActivity.deleteStateFile(f)) {

            // only save mode keeps empty slots
            if (!activity.saveMode) {
                // Both lists drop the same index so they stay aligned.
                files.remove(i);
                slotIds.remove(i);
            }

            notifyDataSetChanged();
        }
    }
    
    /**
     * Returns the proper label for the given slot index.
     */
    public String slotLabel(int i) {
    	
        String label;
        
    	// Ids 0 and 10 get fixed labels, and any other id is formatted into slot_nth; for example,
    	// id 3 fills 3 into that string.
    	switch ((Integer)slotIds.get(i)) {
    	
    	   case 0:
    	       label = activity.getString(R.string.slot_quick);
    		   break;
    		   
    	   case 10:
    	       label = activity.getString(R.string.slot_autosave);
    		   break;
    		   
    	   default:
    	       label = activity.getString(
    	           R.string.slot_nth, slotIds.get(i));
    	}
    	
    	return label;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused; all four views are rewritten below, so nothing from an earlier
        // slot remains.
        View layout = convertView;

        if (layout == null) {
            layout = inflater.inflate(R.layout.save_slot_item, null);
        }

        TextView label = (TextView)layout.findViewById(
                com.kdssa.sdk.R.layout.notification_template_lines_media);

        ImageView icon = (ImageView)layout.findViewById(
                com.kdssa.sdk.R.layout.notification_template_media);
        
        TextView date = (TextView)layout.findViewById(
        		com.kdssa.sdk.R.layout.notification_template_media_custom);
        
        TextView time = (TextView)layout.findViewById(
        		com.kdssa.sdk.R.layout.notification_template_part_chronometer);

        label.setText(slotLabel(position));
        
        File f = (File)files.get(position);
        
        // A missing file is shown as an empty slot; in save mode, this is how a slot appears after
        // its file is deleted.
        if (!f.exists()) {

        	date.setText(
        	    activity.getString(R.string.slot_empty));
        	
        	time.setText(null);
            icon.setImageBitmap(null);

        } else {
        	
        	Date d = new Date(f.lastModified());
        	date.setText(dateFormat.format(d));
        	time.setText(timeFormat.format(d));

            File thumb = SaveSlotsActivity.getThumbnailFile(f);
            // decodeFile returns null when the thumbnail cannot be decoded, which clears the icon.
            icon.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
        }

        return layout;
    }
}
