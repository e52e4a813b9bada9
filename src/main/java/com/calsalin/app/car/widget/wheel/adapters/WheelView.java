/*
 * Draws a column of adapter rows centred on the current item, with two lines framing the centre
 * row, and turns drags into row changes. Touches go to the WheelScroller, which reports pixel
 * deltas through scrollListener. doScroll adds each delta to scrollingOffset, moves currentItem by
 * whole rows and keeps the remainder as the drawn offset. When the scroller finishes, the listener
 * starts one more scroll that settles the wheel on a row. Row height is measured once from item 0
 * and reset whenever the adapter changes.
 */
package com.calsalin.app.car.widget.wheel.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Vertical wheel that shows visibleItems rows of its adapter around the current item, scrolled by
 * a WheelScroller and settled on the nearest row when the scroll finishes.
 */
public class WheelView extends FrameLayout {
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private int itemHeight;
    /**
     * Pixels the rows are shifted from their rest position. doScroll keeps it within one
     * itemHeight of zero, and changes the current item for anything beyond that.
     */
    private int scrollingOffset;
    private WheelViewAdapter viewAdapter;
    private WheelScroller scroller;
    private final Paint linePaint = new Paint();
    private final List<OnWheelChangedListener> changedListeners = new LinkedList<OnWheelChangedListener>();

    private final WheelScroller.ScrollListener scrollListener = new WheelScroller.ScrollListener() {
        public void onScroll2(int delta) {
            doScroll(delta);
        }

        public void onScrollFinished() {
            int offset = scrollingOffset;
            // A neighbour is needed in the direction the rows moved: a positive offset needs an
            // earlier item and a negative one a later item, while a cyclic wheel always has both.
            boolean hasNeighbour = cyclic || (offset > 0 ? currentItem > 0 : currentItem < itemCount() - 1);
            // Past half a row the wheel aims at the neighbour instead, so offset 25 with
            // itemHeight 40 becomes 25 - 40 = -15.
            if (hasNeighbour && Math.abs(offset) > itemHeight / 2) {
                offset += offset < 0 ? itemHeight : -itemHeight;
            }
            // An offset of one pixel or less starts no further scroll.
            if (Math.abs(offset) > 1) {
                scroller.startScroll(offset, 0);
            }
        }

        public void onScrollStart() {
        }

        public void onScrollStop() {
            // When scrolling stops, any leftover offset is dropped so the current row is drawn
            // exactly at the centre.
            scrollingOffset = 0;
            invalidate();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw unless this is cleared, and every row is painted in onDraw.
        setWillNotDraw(false);
        linePaint.setColor(0xFF888888);
        scroller = new WheelScroller(context, scrollListener);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        // The layout is requested again because onMeasure derives the height from visibleItems
        // when the height is not exact.
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        viewAdapter = adapter;
        removeAllViews();
        // Zero makes onMeasure measure the new adapter's first row again, and it stops drawing and
        // scrolling until then.
        itemHeight = 0;
        requestLayout();
        invalidate();
    }

    public void addChangedListener(OnWheelChangedListener listener) {
        changedListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Animated, the wheel scrolls to the item and the item becomes current row by row. */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // A cyclic wheel wraps the index into range, so -1 with 10 items gives ((-1 % 10) +
            // 10) % 10 = 9.
            index = ((index % count) + count) % count;
        }
        if (index == currentItem) {
            return;
        }
        // Animation needs a known row height. Without one, the change falls through to the
        // immediate path.
        if (animated && itemHeight > 0) {
            // The distance covers the rows between the two items plus the current offset, so going
            // from item 2 to item 4 with itemHeight 40 and offset 0 gives 80. currentItem is then
            // changed by doScroll as rows pass, and the listeners are told from there.
            scroller.startScroll((index - currentItem) * itemHeight + scrollingOffset, 0);
            return;
        }
        currentItem = index;
        // Listeners run before the redraw and receive the index that is already updated.
        for (OnWheelChangedListener listener : changedListeners) {
            listener.onChanged(this, currentItem);
        }
        invalidate();
    }

    private int itemCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemCount();
    }

    /** A positive delta moves the rows down, towards the earlier items. */
    private void doScroll(int delta) {
        scrollingOffset += delta;
        int count = itemCount();
        if (itemHeight == 0 || count == 0) {
            return;
        }
        // Division truncates toward zero, so only whole rows passed count: itemHeight 40,
        // currentItem 5 and offset 95 give rows 2 and pos 3.
        int rows = scrollingOffset / itemHeight;
        int pos = currentItem - rows;
        if (cyclic) {
            pos = ((pos % count) + count) % count;
        } else if (pos < 0) {
            rows = currentItem;
            pos = 0;
        } else if (pos >= count) {
            rows = currentItem - count + 1;
            pos = count - 1;
        }
        // The offset is taken before setCurrentItem runs the listeners, and the remainder is
        // computed from this value.
        int offset = scrollingOffset;
        if (pos != currentItem) {
            setCurrentItem(pos, false);
        }
        // Continuing the example, 95 - 2 * 40 leaves 15 as the drawn offset.
        scrollingOffset = offset - rows * itemHeight;
        // At an end, a long pull would otherwise keep growing the offset, so it is held at one
        // row: currentItem 1, offset 95 and itemHeight 40 give rows 1 and 55, which is cut to 40.
        if (!cyclic && Math.abs(scrollingOffset) > itemHeight) {
            scrollingOffset = scrollingOffset > 0 ? itemHeight : -itemHeight;
        }
        invalidate();
    }

    private View itemView(int index) {
        int count = itemCount();
        if (count == 0) {
            return null;
        }
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return null;
        }
        // A fresh view is requested on every call with no cached view. It is then measured at the
        // wheel's width and laid out at the origin so it can be drawn by hand, and the width is at
        // least 1 before the first layout.
        View view = viewAdapter.getItemView(index, null, this);
        if (view != null) {
            view.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row height is taken once from item 0 measured with no limits, and every row is then
        // assumed to be that high.
        if (itemHeight == 0 && itemCount() > 0) {
            View first = viewAdapter.getItemView(0, null, this);
            first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = first.getMeasuredHeight();
        }
        // Only an exact height is used as given. Otherwise, even under AT_MOST, the wheel asks for
        // visibleItems rows, for example 40 * 5 = 200.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : itemHeight * visibleItems;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemHeight == 0) {
            return;
        }
        // This is the top of the centre row: a height of 200 and itemHeight 40 give 80.
        int centerTop = (getHeight() - itemHeight) / 2;
        // One row beyond each edge is drawn so rows sliding in during a scroll are painted;
        // visibleItems 5 gives half 3, so rows current - 3 to current + 3 are drawn.
        int half = visibleItems / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            View view = itemView(i);
            // Rows past the ends of a non-cyclic wheel come back null and leave a gap.
            if (view == null) {
                continue;
            }
            canvas.save();
            canvas.translate(0, centerTop + (i - currentItem) * itemHeight + scrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }
        // These two lines frame the centre row.
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while the wheel is disabled or has no adapter.
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        return scroller.onTouchEvent(event);
    }
}
