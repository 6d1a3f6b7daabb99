/*
 * Keeps a ListView, found by the platform list id, in step with the activity's content view, along
 * with its adapter and empty view. Each content change rebinds the list, its click listener and
 * the stored adapter, then posts a focus request through a Handler that onDestroy cancels.
 */
package com.zalvevik.gba.platform;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import gba.xl.kdyg.jgs00000.R;

/**
 * Base activity that hosts a ListView and forwards its item clicks to
 * {@link #onListItemClick}.
 */
public abstract class ListBaseActivity extends android.support.v4.app.FragmentActivity {
	private Handler handler = new Handler();
	/**
	 * Stays false until the first onContentChanged, so only later content changes reapply the
	 * stored adapter.
	 */
	private boolean contentReady = false;
	private Runnable focusRunnable = new FocusRunnable(this);
	private AdapterView.OnItemClickListener clickListener = new ItemClickListener(this);
	protected ListAdapter listAdapter;
	protected ListView listView;

	protected void onListItemClick(ListView list, View view, int position,
			long id) {
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(focusRunnable);
		super.onDestroy();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View emptyView = findViewById(android.R.id.empty);
		listView = (ListView) findViewById(android.R.id.list);
		if (emptyView != null) {
			listView.setEmptyView(emptyView);
		}
		listView.setOnItemClickListener(clickListener);
		if (contentReady) {
			setListAdapter(listAdapter);
		}
		// The focus request is posted rather than run directly, so it runs after this call
		// returns; onDestroy removes it if it is still pending.
		handler.post(focusRunnable);
		contentReady = true;
	}

	public void setListAdapter(ListAdapter adapter) {
		synchronized (this) {
			ensureListView();
			listAdapter = adapter;
			listView.setAdapter(adapter);
		}
	}

	public ListView getListView() {
		ensureListView();
		return listView;
	}

	/**
	 * Inflates a default layout when no list exists yet; setContentView triggers onContentChanged,
	 * which sets listView.
	 */
	private void ensureListView() {
		if (listView == null) {
			setContentView(R.layout.list_content_simple);
		}
	}
}
