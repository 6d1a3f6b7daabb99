/*
 * Turns a tap on a profile row into a call to onProfileSelected with that row's name, read from
 * the activity's adapter at the tapped position.
 */
package com.zalvevik.gba.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * A click listener for profile selections.
 */
class ProfileClickListener implements AdapterView.OnItemClickListener {
  
  final ProfileListActivity profiles;

  ProfileClickListener(ProfileListActivity profiles) {
    this.profiles = profiles;
  }

  @Override
  public void onItemClick(final AdapterView list, final View itemView, final int position, final long id) {
    profiles.onProfileSelected(profiles.adapter.getItem(position).toString());
  }
}
