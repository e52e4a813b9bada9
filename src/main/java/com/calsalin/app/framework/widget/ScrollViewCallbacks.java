package com.calsalin.app.framework.widget;

/**
 * Scroll and touch reports of an ObservableListView.
 */
public interface ScrollViewCallbacks {

	/**
	 * The vertical scroll offset changed. firstScroll is true for the first change after a touch
	 * went down; dragging is true while a finger is on the list.
	 */
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

	/** A touch went down on the list. */
	public void onDownMotionEvent();

	/** The touch ended; scrollState says which way the content went while it lasted. */
	public void onUpOrCancelMotionEvent(ScrollState scrollState);
}
