package com.calsalin.app.framework.touch;

/**
 * Optional hooks for view holders to restyle themselves while being dragged.
 */
public interface DragViewHolder {

    /**
     * Called when the {@link ItemTouchHelper} has first detected that the user has selected this
     * item view.
     */
    public void onItemSelected();

    /**
     * Called when 拖动完成且松手，放开.
     */
    public void onItemCleared();
}
