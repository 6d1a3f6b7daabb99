/*
 * Hands focus to the activity's list once the posted runnable runs.
 */
package com.zalvevik.gba.platform;

class FocusRunnable implements Runnable {
	final ListBaseActivity activity;

	FocusRunnable(ListBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.listView.focusableViewAvailable(activity.listView);
	}
}
