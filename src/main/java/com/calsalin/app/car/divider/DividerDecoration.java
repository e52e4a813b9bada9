/*
 * Draws dividers between RecyclerView items in a vertical or horizontal list, either from a
 * drawable resource or as a solid rectangle in one colour. getItemOffsets reserves dividerHeight
 * pixels after each item, below it when vertical and to its right when horizontal, and onDraw
 * paints into that gap for each visible child. dividerOffset indents one end of each divider, and
 * drawLast decides whether the item at the last adapter position gets one. Which of divider and
 * dividerPaint is set depends on the constructor used, and drawing checks the drawable first.
 */
package com.calsalin.app.car.divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item Divider
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Only LinearLayoutManager.HORIZONTAL and VERTICAL take effect; any other value reserves no
     * space and draws nothing.
     */
    private int orientation;
    private Drawable divider;
    private Paint dividerPaint;
    /**
     * Thickness in pixels along the list direction, used both for the reserved gap and for the
     * drawn divider.
     */
    private int dividerHeight;
    private int dividerOffset;
    private boolean drawLast;

    public DividerDecoration(Context context, @DrawableRes int divider, int offset) {
        this(context, LinearLayoutManager.VERTICAL, divider, offset);
    }

    public DividerDecoration(Context context, int orientation, @DrawableRes int divider, int offset) {
        this(context, orientation, divider, offset, true);
    }

    /**
     * @param offset      divider一端的缩进距离
     * @param drawLast    是否展示最后一条数据下面的divider
     */
    public DividerDecoration(Context context, int orientation, @DrawableRes int divider, int offset, boolean drawLast) {
        this.orientation = orientation;
        this.divider = ContextCompat.getDrawable(context, divider);
        // Drawable constructors take the thickness from the drawable's intrinsic height, in both
        // orientations.
        this.dividerHeight = this.divider.getIntrinsicHeight();
        this.dividerOffset = offset;
        this.drawLast = drawLast;
    }

    public DividerDecoration(int dividerHeight, int color, int dividerOffset) {
        this(LinearLayoutManager.VERTICAL, dividerHeight, color, dividerOffset);
    }

    public DividerDecoration(int orientation, int dividerHeight, int color, int dividerOffset) {
        this(orientation, dividerHeight, color, dividerOffset, true);
    }

    /**
     * @param dividerOffset divider一端的缩进距离
     * @param drawLast      是否展示最后一条数据下面的divider
     */
    public DividerDecoration(int orientation, int dividerHeight, int color, int dividerOffset, boolean drawLast) {
        this.orientation = orientation;
        this.dividerHeight = dividerHeight;
        this.dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dividerPaint.setColor(color);
        this.dividerPaint.setStyle(Paint.Style.FILL);
        this.dividerOffset = dividerOffset;
        this.drawLast = drawLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        switch (orientation) {
            case LinearLayoutManager.HORIZONTAL:
                // Space is reserved after every item, the last one included, so with drawLast
                // false the last gap remains but stays empty.
                outRect.set(0, 0, dividerHeight, 0);
                break;
            case LinearLayoutManager.VERTICAL:
                outRect.set(0, 0, 0, dividerHeight);
                break;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        switch (orientation) {
            case LinearLayoutManager.HORIZONTAL:
                drawHorizontal(canvas, parent);
                break;
            case LinearLayoutManager.VERTICAL:
                drawVertical(canvas, parent);
                break;
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        int left, top, right, bottom;
        // Vertical dividers start dividerOffset past the left padding and end at the right
        // padding; with padding 16 on each side, offset 20 and width 400, they span x = 36 to x =
        // 384.
        left = parent.getPaddingLeft() + dividerOffset;
        right = parent.getMeasuredWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (null == adapter) {
            return;
        }

        int adapterCount = adapter.getItemCount();
        // Nothing is drawn when no children are laid out or the adapter is empty.
        if (count == 0 || adapterCount == 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            // The adapter position, not the child index, identifies the last item, so only the
            // item at adapterCount - 1 is treated as last.
            int position = parent.getChildAdapterPosition(view);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The divider starts just below the child's bottom margin, filling the gap reserved by
            // getItemOffsets.
            top = view.getBottom() + layoutParams.bottomMargin;
            bottom = top + dividerHeight;
            if (null != divider) {
                if (position == (adapterCount - 1)) { //last item
                    if (!drawLast) {
                        continue;
                    }

                    // With a drawable, the last item's divider loses its indent and starts at the
                    // left padding.
                    left = left - dividerOffset;
                }
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            } else if (null != dividerPaint) {
                if (position == (adapterCount - 1)) { //last item
                    if (!drawLast) {
                        continue;
                    }
                }
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        int left, top, right, bottom;
        top = parent.getPaddingTop();
        // Horizontal dividers run from the top padding down to the bottom padding minus
        // dividerOffset, so the indent is at the bottom end.
        bottom = parent.getMeasuredHeight() - parent.getPaddingBottom() - dividerOffset;
        int count = parent.getChildCount();

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (null == adapter) {
            return;
        }

        int adapterCount = adapter.getItemCount();
        if (count == 0 || adapterCount == 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(view);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            left = view.getRight() + layoutParams.rightMargin;
            right = left + dividerHeight;
            if (null != divider) {
                // The drawable variant keeps the bottom indent on the last item.
                if (position == (adapterCount - 1) && !drawLast) { //last item
                    continue;
                }
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            } else if (null != dividerPaint) {
                if (position == (adapterCount - 1)) { //last item
                    if (!drawLast) {
                        continue;
                    }

                    // The paint variant adds dividerOffset back, so the last item's divider
                    // reaches the bottom padding.
                    bottom = bottom + dividerOffset;
                }
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
}
