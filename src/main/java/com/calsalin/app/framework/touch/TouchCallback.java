/*
 * An ItemTouchHelper callback that supports dragging only. Grid layouts allow four directions,
 * other layouts only up and down, and swiping is disabled. A move is accepted only between holders
 * of the same view type, and is reported to the adapter if it implements ItemMoveListener. Holders
 * that implement DragViewHolder are told when dragging starts and when the view is cleared.
 * Long-press dragging is off, so a drag must be started through the helper's startDrag.
 */
package com.calsalin.app.framework.touch;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;

public class TouchCallback extends ItemTouchHelper.Callback {

	@Override
	public int getMovementFlags(RecyclerView recyclerView,
			RecyclerView.ViewHolder viewHolder) {
		final RecyclerView.LayoutManager layoutManager = recyclerView
				.getLayoutManager();
		final int dragFlags;
		if (layoutManager instanceof GridLayoutManager
				|| layoutManager instanceof StaggeredGridLayoutManager) {
			dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
					| ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		} else {
			dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		}
		// Swipe flags are 0, so onSwiped is never invoked.
		return makeMovementFlags(dragFlags, 0);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, ViewHolder source,
			ViewHolder target) {
		// Returning false leaves both items in place. For example, two rows with different view
		// types cannot swap.
		if (source.getItemViewType() != target.getItemViewType()) {
			return false;
		}

		// Positions are read before the adapter moves its data. The method returns true even when
		// the adapter does not implement the listener.
		if (recyclerView.getAdapter() instanceof ItemMoveListener) {
			((ItemMoveListener) recyclerView.getAdapter()).onItemMove(
					source.getAdapterPosition(), target.getAdapterPosition());
		}
		return true;
	}

	@Override
	public void onSwiped(ViewHolder viewholder, int dir) {
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
		// Any non-idle state counts as selection. Since swiping is off, that means a drag.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
			if (viewHolder instanceof DragViewHolder) {
				DragViewHolder itemTouchHelperViewHolder = (DragViewHolder) viewHolder;
				itemTouchHelperViewHolder.onItemSelected();
			}
		}

		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
		if (viewHolder instanceof DragViewHolder) {
			DragViewHolder itemTouchHelperViewHolder = (DragViewHolder) viewHolder;
			itemTouchHelperViewHolder.onItemCleared();
		}

		// Called after the holder has been notified.
		super.clearView(recyclerView, viewHolder);
	}

}
