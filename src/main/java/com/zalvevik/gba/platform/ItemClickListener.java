/*
 * Forwards list item clicks to the owning ListBaseActivity's onListItemClick, casting the parent
 * to ListView.
 */
package com.zalvevik.gba.platform;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ItemClickListener implements AdapterView.OnItemClickListener {
	final ListBaseActivity activity;

	ItemClickListener(ListBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		activity.onListItemClick((ListView) parent, v, position, id);
	}
}
