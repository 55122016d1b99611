/*
 * Adds pull-to-refresh to a ListView. The constructor puts a hidden spinner in a header at
 * position 0 and sets a 60 dp threshold. dispatchTouchEvent follows the drag, and once it passes
 * the threshold with the top showing, it shows the spinner and calls onRefresh once. refreshing
 * blocks further calls until onRefreshComplete.
 */
package com.fw.nmsh.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView with a refresh header at position 0: dragging down past a threshold while the top
 * is shown calls the RefreshListener, and a spinner shows until onRefreshComplete().
 */
public class MListView extends ListView {

	public interface RefreshListener {
		void onRefresh();
	}

	private final ProgressBar progress;
	private final int threshold;
	private RefreshListener refreshListener;
	private boolean refreshing;
	private float pullStartY;

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progress = new ProgressBar(context);
		progress.setVisibility(View.GONE);
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		header.addView(progress);
		// isSelectable false keeps the header from being clicked or focused. It still takes
		// position 0, so positions in item click listeners are one higher than adapter indexes.
		addHeaderView(header, null, false);
		// 60 dp in pixels: 120 at density 2, 180 at density 3.
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
	}

	public void setOnRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		progress.setVisibility(View.GONE);
	}

	// dispatchTouchEvent sees the whole drag, also when a row takes the touch first
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pullStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (getFirstVisiblePosition() != 0) {
				// the pull counts from where the top comes into view
				pullStartY = ev.getY();
			} else if (!refreshing && refreshListener != null && ev.getY() - pullStartY > threshold) {
				refreshing = true;
				progress.setVisibility(View.VISIBLE);
				refreshListener.onRefresh();
			}
			break;
		}
		// The event is always passed on, so rows scroll and click as usual during a pull.
		return super.dispatchTouchEvent(ev);
	}
}
