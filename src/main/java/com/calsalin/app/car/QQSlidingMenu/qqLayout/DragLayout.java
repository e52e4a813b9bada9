/*
 * Moves the second child sideways by a fraction of the width. A finger drag moves it through
 * ViewDragHelper; open(), close() and toggle() move it through a ValueAnimator in slideTo. Both
 * paths end in setPercent, which owns percent and status and fires the listener, and onLayout
 * restores the content from percent after each relayout. Touches pass through
 * onInterceptTouchEvent, which decides when the layout takes the gesture, then onTouchEvent, which
 * marks taps before handing the event to the helper and DragCallback. Capturing the content with a
 * finger cancels any running slide, and releasing it hands off to open() or close().
 */
package com.calsalin.app.car.QQSlidingMenu.qqLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Side menu of the monitor screens. The first child is the menu, laid out over the whole layout;
 * the second is the main content, drawn above it and slid to the right to uncover the menu's left
 * part. Closed, the content is pulled open from the left edge (a drag elsewhere stays with the map
 * under it); open, it is dragged back, or a tap on it closes the menu. open(), close() and toggle()
 * slide it there. The listener hears every change of position as a fraction, 0 closed and 1 open,
 * and hears onOpen or onClose when the content comes to rest at either end.
 */
public class DragLayout extends FrameLayout {

    /**
     * Close is fraction 0 and Open is 1; Drag covers everything between, including the frames of a
     * running slide.
     */
    public enum Status {
        Drag, Open, Close
    }

    public interface DragListener {
        void onOpen();

        void onClose();

        void onDrag(float percent);
    }

    /** Share of the layout's width that the content moves aside when open. */
    private static final float RANGE_FRACTION = 0.6f;
    /** Time of a full slide from closed to open. */
    private static final long SLIDE_DURATION = 250;

    private final ViewDragHelper dragHelper;
    /**
     * Squared in onTouchEvent to tell a tap from a move.
     */
    private final int touchSlop;
    /**
     * Release speed in pixels per second above which onViewReleased follows the fling direction
     * instead of the halfway rule.
     */
    private final float minFlingVelocity;

    private View mainView;
    /**
     * Pixels the content can travel, recomputed on every layout; it is 0 until the first layout,
     * which slideTo and onViewPositionChanged check for.
     */
    private int range;
    /** How far open the menu is, from 0 (closed) to 1 (open); kept across layouts. */
    private float percent;
    private Status status = Status.Close;
    private DragListener dragListener;
    /**
     * The running slide, or null; cancelSlide stops it before any new slide or capture.
     */
    private ValueAnimator slideAnimator;

    private float downX;
    private float downY;
    /**
     * Set on ACTION_UP when the gesture was a tap on the content while not closed; onViewReleased
     * reads it during that same event.
     */
    private boolean tapOnOpenContent;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        // Left-edge tracking lets a closed menu be pulled out only from the edge, through
        // onEdgeDragStarted.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public Status getStatus() {
        return status;
    }

    public void open() {
        slideTo(1f);
    }

    /** The same as open(); the menu key uses this name. */
    public void openMenu() {
        open();
    }

    public void close() {
        slideTo(0f);
    }

    /** Closes the menu when it is open or part open, else opens it. */
    public void toggle() {
        if (status == Status.Close) {
            open();
        } else {
            close();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Stops at once on a wrong layout, because every other method uses mainView without a null
        // check.
        if (getChildCount() < 2) {
            throw new IllegalStateException("DragLayout needs the menu and the main content as its two children");
        }
        // Child 0, the menu, is never moved; only this view is offset.
        mainView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // For example, a 1080-pixel-wide layout gives a range of 648, so a half-open menu puts the
        // content's left edge at 324.
        range = (int) (getWidth() * RANGE_FRACTION);
        // A new layout puts every child back at its place, so the content is moved again to where
        // the menu stands.
        mainView.offsetLeftAndRight(Math.round(percent * range) - mainView.getLeft());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down position is recorded here as well, because when a child takes the down,
        // onTouchEvent sees only the later events of the gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        // The helper decides from its own tracking whether the gesture has become a drag it should
        // take over.
        boolean intercept = dragHelper.shouldInterceptTouchEvent(ev);
        // While the menu shows, the content takes no touches itself: they drag or close the menu.
        if (status != Status.Close && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && isOnMainView(ev.getX(), ev.getY())) {
            intercept = true;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Comparing the squared distance with the squared slop avoids a square root; e.g.
                // a slop of 8 allows moves with dx²+dy² under 64.
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Computed before processTouchEvent below, because the helper calls onViewReleased
                // from inside it on this same UP, and that callback must already see the flag.
                tapOnOpenContent = status != Status.Close && isOnMainView(downX, downY)
                        && dx * dx + dy * dy < touchSlop * touchSlop;
                break;
            default:
                break;
        }
        dragHelper.processTouchEvent(event);
        if (tapOnOpenContent && event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A tap that was never captured as a drag still closes the menu.
            tapOnOpenContent = false;
            close();
        }
        // Always true, so the layout keeps getting the rest of every gesture whose start it saw.
        return true;
    }

    private boolean isOnMainView(float x, float y) {
        // Uses the content's current bounds, which include its offset, so a tap on the uncovered
        // menu strip is not counted as a tap on the content.
        return x >= mainView.getLeft() && x < mainView.getRight() && y >= mainView.getTop()
                && y < mainView.getBottom();
    }

    private void slideTo(float target) {
        cancelSlide();
        if (range == 0) {
            // Not laid out yet: take the place at once; onLayout moves the content there.
            setPercent(target);
            return;
        }
        // Already at the target: there is no animation and the listener hears nothing.
        if (percent == target) {
            return;
        }
        slideAnimator = ValueAnimator.ofFloat(percent, target);
        // The duration scales with the distance left; e.g. sliding from 0.4 to 1 takes 250 × 0.6 =
        // 150 ms.
        slideAnimator.setDuration((long) (SLIDE_DURATION * Math.abs(target - percent)));
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through moveMainTo, so status and onDrag follow the animation.
                moveMainTo((Float) animation.getAnimatedValue());
            }
        });
        final float end = target;
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after onAnimationCancel, so the flag stops a
                // cancelled slide from jumping to its end.
                if (!cancelled) {
                    moveMainTo(end);
                }
            }
        });
        slideAnimator.start();
    }

    private void cancelSlide() {
        if (slideAnimator != null) {
            slideAnimator.cancel();
            slideAnimator = null;
        }
    }

    /** Moves the content to the given fraction of the range and reports it. */
    private void moveMainTo(float newPercent) {
        // offsetLeftAndRight moves relative to the current place, so the target left minus the
        // current left is passed; e.g. a left of 100 and a target of 0.5 of 648 give +224.
        mainView.offsetLeftAndRight(Math.round(newPercent * range) - mainView.getLeft());
        setPercent(newPercent);
        invalidate();
    }

    private void setPercent(float newPercent) {
        // An unchanged fraction returns before any callback, so onOpen or onClose never fires
        // twice in a row for the same end.
        if (newPercent == percent) {
            return;
        }
        percent = newPercent;
        if (dragListener != null) {
            dragListener.onDrag(percent);
        }
        Status old = status;
        // Values at or below 0 count as closed and values at or above 1 as open; the clamp and the
        // animation targets keep percent within 0 to 1.
        if (percent <= 0f) {
            status = Status.Close;
        } else if (percent >= 1f) {
            status = Status.Open;
        } else {
            status = Status.Drag;
        }
        // Only the two ends report here; entering Drag is heard only through onDrag.
        if (status != old && dragListener != null) {
            if (status == Status.Open) {
                dragListener.onOpen();
            } else if (status == Status.Close) {
                dragListener.onClose();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a running slide so that it does not go on moving a detached view.
        cancelSlide();
        super.onDetachedFromWindow();
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Closed, the content is only taken from the left edge (onEdgeDragStarted).
            return child == mainView && status != Status.Close;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            // Captures the content for an edge drag even when the menu is closed, which
            // tryCaptureView alone would refuse.
            dragHelper.captureChildView(mainView, pointerId);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // A finger on the content stops any slide in progress, so the finger and the animation
            // do not fight over its position.
            cancelSlide();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A range above zero for the content lets the helper treat horizontal moves over it as
            // drags.
            return child == mainView ? range : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between closed (0) and fully open (range); e.g. a drag to 700 with
            // a range of 648 stops at 648.
            return Math.max(0, Math.min(left, range));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Pins the content's top at 0, so drags only move it sideways.
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Converts the left edge to a fraction, e.g. 324 / 648 = 0.5; before the first layout
            // range is 0 and nothing is reported.
            if (range > 0) {
                setPercent(left / (float) range);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            if (tapOnOpenContent) {
                // onTouchEvent closes it after this.
                return;
            }
            // A fling faster than the minimum wins over position; e.g. a fast fling to the right
            // at 0.2 still opens the menu.
            if (xvel > minFlingVelocity) {
                open();
            } else if (xvel < -minFlingVelocity) {
                close();
            } else if (percent > 0.5f) {
                open();
            } else {
                close();
            }
        }
    }
}
