/*
 * Wraps an expandable list so that a ScrollViewCallbacks hears of each change of the scroll offset
 * and of each touch going down and ending. The constructors install the list's own scroll listener
 * through super, while setOnScrollListener only stores the outside listener, which the own
 * listener calls first. dispatchTouchEvent sets firstScroll, dragging and the offset at touch
 * down. updateScrollY uses these when reporting and clears firstScroll after the first report.
 */
package com.calsalin.app.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that reports its vertical scroll offset and the touches on it to a
 * ScrollViewCallbacks. The offset is the heights of the rows above the first visible one (as last
 * seen; a row never seen counts as high as the first visible one) less the first row's top.
 */
public class ObservableListView extends ExpandableListView {

	private ScrollViewCallbacks callbacks;
	/** The listener set from outside; the list keeps its own and passes every call on. */
	private OnScrollListener outerScrollListener;
	/** Row heights by flat position, filled as rows come into view. */
	private final SparseIntArray rowHeights = new SparseIntArray();
	/**
	 * Last computed offset in pixels, compared at touch up against downScrollY to pick the
	 * ScrollState.
	 */
	private int scrollY;
	private int downScrollY;
	private boolean firstScroll;
	private boolean dragging;

	private final OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (outerScrollListener != null) {
				outerScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (outerScrollListener != null) {
				outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			updateScrollY();
		}
	};

	public ObservableListView(Context context) {
		super(context);
		// super is called here because the override below would only store the listener.
		super.setOnScrollListener(scrollListener);
	}

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(scrollListener);
	}

	public void setScrollViewCallbacks(ScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// The list's own listener stays installed, and this one is only called from it.
		outerScrollListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (callbacks != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				firstScroll = true;
				dragging = true;
				downScrollY = scrollY;
				callbacks.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				firstScroll = false;
				dragging = false;
				ScrollState state = ScrollState.STOP;
				// A larger offset means the content moved up.
				if (scrollY > downScrollY) {
					state = ScrollState.UP;
				} else if (scrollY < downScrollY) {
					state = ScrollState.DOWN;
				}
				callbacks.onUpOrCancelMotionEvent(state);
				break;
			}
		}
		// Touches always reach the list itself, whether or not callbacks are set.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Records the heights of the visible rows, computes the offset and reports it when it changed.
	 */
	private void updateScrollY() {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int firstPosition = getFirstVisiblePosition();
		for (int i = 0; i < count; i++) {
			// Heights of rows in view overwrite older ones, so a row that changed height is
			// counted anew.
			rowHeights.put(firstPosition + i, getChildAt(i).getHeight());
		}
		View first = getChildAt(0);
		int above = 0;
		for (int p = 0; p < firstPosition; p++) {
			// Example: with first visible position 2, rows 0 and 1 seen as 50 and 60, the first
			// row's top at -10 and no padding, above is 110 and the offset is 120.
			above += rowHeights.get(p, first.getHeight());
		}
		int newScrollY = above - (first.getTop() - getPaddingTop());
		// Equal offsets are not reported, so firstScroll stays set until the offset really
		// changes.
		if (newScrollY == scrollY) {
			return;
		}
		scrollY = newScrollY;
		if (callbacks != null) {
			callbacks.onScrollChanged(scrollY, firstScroll, dragging);
		}
		firstScroll = false;
	}
}
