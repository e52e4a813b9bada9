/*
 * Stand-in for the base view of the pull-to-refresh library (com.handmark.pulltorefresh.library,
 * not served): a vertical LinearLayout that holds a header, the refreshable view and a footer.
 * When the refreshable view is at its top (or, in Mode.BOTH, at its end) and the user drags it
 * further, the header (footer) opens with the drag, showing the pull label and, once pulled
 * far enough, the release label. Letting go there starts a refresh: the header (footer) stays
 * open with the refreshing label and the OnRefreshListener2 is called, until onRefreshComplete()
 * closes it. Letting go earlier closes it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which scrolls the whole view with animations to slide the header or footer
 * into sight and back, this stub sets their heights at once. The refreshable view therefore
 * shrinks while pulled, and closing is immediate.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls start a refresh. */
    public enum Mode {
        /** Pulling down at the top only (the default). */
        PULL_FROM_START,
        /** Pulling down at the top and pulling up at the end. */
        BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        /** The header was pulled down and let go far enough. */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /** The footer was pulled up and let go far enough. */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The drag is divided by this before it opens the header or footer. */
    private static final float FRICTION = 2.0f;
    /** Height of an open header or footer, in dp; pulling this far makes a release refresh. */
    private static final int LOADING_HEIGHT_DP = 56;

    private static final int STATE_RESET = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final int loadingHeight;
    private final int touchSlop;

    /**
     * Only PULL_FROM_START and BOTH exist in this stub; the library's Mode also has DISABLED,
     * PULL_FROM_END and MANUAL_REFRESH_ONLY.
     */
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean scrollingWhileRefreshingEnabled;

    private int state = STATE_RESET;
    /** The layout being pulled or refreshing: headerLayout, footerLayout or null. */
    private LoadingLayout activeLayout;
    private boolean beingDragged;
    private float initialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // The refresh threshold here is a fixed 56 dp, while the library uses the measured size of
        // its header or footer.
        loadingHeight = (int) (LOADING_HEIGHT_DP * density + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        headerLayout = new LoadingLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        footerLayout = new LoadingLayout(context);

        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        headerLayout.setVisibility(GONE);
        footerLayout.setVisibility(GONE);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when a pull down may start: the refreshable view shows its top. */
    protected abstract boolean isReadyForPullStart();

    /** True when a pull up may start: the refreshable view shows its end. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Only the two-method listener is taken here; the library also has an overload for a
     * single-method OnRefreshListener.
     */
    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.onRefreshListener2 = listener;
    }

    /** Whether the refreshable view can be scrolled while a refresh runs (off by default). */
    public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
        this.scrollingWhileRefreshingEnabled = enabled;
    }

    public final boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    /** Ends the running refresh and closes its header or footer. */
    public final void onRefreshComplete() {
        if (isRefreshing()) {
            reset();
        }
    }

    /** The labels of the header (includeStart), of the footer (includeEnd), or of both. */
    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        // Both layouts are added whatever the mode. The library adds the header or footer only if
        // the current mode shows it.
        List<ILoadingLayout> layouts = new ArrayList<ILoadingLayout>();
        if (includeStart) {
            layouts.add(headerLayout);
        }
        if (includeEnd) {
            layouts.add(footerLayout);
        }
        return new LoadingLayoutProxy(layouts);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            beingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && beingDragged) {
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            initialY = event.getY();
            beingDragged = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (isRefreshing()) {
                // no new pull during a refresh; the list itself scrolls only when allowed
                return !scrollingWhileRefreshingEnabled;
            }
            float dy = event.getY() - initialY;
            // Only vertical travel is tested, so a mostly sideways drag past the slop can start a
            // pull. By default the library also needs the vertical travel to exceed the
            // horizontal.
            if (Math.abs(dy) > touchSlop) {
                if (dy > 0 && isReadyForPullStart()) {
                    startDrag(headerLayout, event.getY());
                } else if (dy < 0 && mode == Mode.BOTH && isReadyForPullEnd()) {
                    startDrag(footerLayout, event.getY());
                }
            }
        }
        return beingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (isRefreshing() && !scrollingWhileRefreshingEnabled) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                return !isRefreshing() && (isReadyForPullStart()
                        || (mode == Mode.BOTH && isReadyForPullEnd()));
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && !isRefreshing()) {
                    float dy = event.getY() - initialY;
                    if (dy > touchSlop && isReadyForPullStart()) {
                        startDrag(headerLayout, event.getY());
                    } else if (dy < -touchSlop && mode == Mode.BOTH && isReadyForPullEnd()) {
                        startDrag(footerLayout, event.getY());
                    }
                }
                if (beingDragged) {
                    pullTo(event.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (state == STATE_RELEASE_TO_REFRESH) {
                        startRefreshing();
                    } else {
                        reset();
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void startDrag(LoadingLayout layout, float y) {
        beingDragged = true;
        initialY = y;
        activeLayout = layout;
        state = STATE_PULL_TO_REFRESH;
        layout.showLabel(STATE_PULL_TO_REFRESH);
        setLayoutHeight(layout, 0);
    }

    private void pullTo(float y) {
        int distance = Math.round(Math.abs(y - initialY) / FRICTION);
        boolean pullingDown = y > initialY;
        if (pullingDown != (activeLayout == headerLayout)) {
            distance = 0;
        }
        // The open height is capped at twice loadingHeight, while the library caps a pull at the
        // view's height divided by FRICTION.
        setLayoutHeight(activeLayout, Math.min(distance, loadingHeight * 2));
        int newState = distance >= loadingHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
        if (newState != state) {
            state = newState;
            activeLayout.showLabel(newState);
        }
    }

    private void startRefreshing() {
        state = STATE_REFRESHING;
        activeLayout.showLabel(STATE_REFRESHING);
        setLayoutHeight(activeLayout, loadingHeight);
        if (onRefreshListener2 != null) {
            if (activeLayout == headerLayout) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void reset() {
        state = STATE_RESET;
        beingDragged = false;
        activeLayout = null;
        for (LoadingLayout layout : new LoadingLayout[] {headerLayout, footerLayout}) {
            layout.showLabel(STATE_PULL_TO_REFRESH);
            setLayoutHeight(layout, 0);
            layout.setVisibility(GONE);
        }
    }

    private static void setLayoutHeight(View view, int height) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
        view.setVisibility(VISIBLE);
    }

    /** A header or footer: the loading picture and the label of the current state. */
    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {

        private final ImageView imageView;
        private final TextView labelView;
        /**
         * The labels start as null, so empty text shows until one is set. The library's layouts
         * start with its own pull, release and refreshing texts and a default picture.
         */
        private CharSequence pullLabel;
        private CharSequence refreshingLabel;
        private CharSequence releaseLabel;
        private int shownState = STATE_PULL_TO_REFRESH;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            imageView = new ImageView(context);
            labelView = new TextView(context);
            int wrap = LayoutParams.WRAP_CONTENT;
            addView(imageView, new LayoutParams(wrap, wrap));
            addView(labelView, new LayoutParams(wrap, wrap));
        }

        void showLabel(int state) {
            shownState = state;
            if (state == STATE_REFRESHING) {
                labelView.setText(refreshingLabel);
            } else if (state == STATE_RELEASE_TO_REFRESH) {
                labelView.setText(releaseLabel);
            } else {
                labelView.setText(pullLabel);
            }
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            this.pullLabel = pullLabel;
            showLabel(shownState);
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            this.refreshingLabel = refreshingLabel;
            showLabel(shownState);
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            this.releaseLabel = releaseLabel;
            showLabel(shownState);
        }

        @Override
        public void setLoadingDrawable(Drawable drawable) {
            imageView.setImageDrawable(drawable);
        }
    }

    /** Passes each label to every layout it was made for. */
    private static class LoadingLayoutProxy implements ILoadingLayout {

        private final List<ILoadingLayout> layouts;

        LoadingLayoutProxy(List<ILoadingLayout> layouts) {
            this.layouts = layouts;
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            for (ILoadingLayout layout : layouts) {
                layout.setPullLabel(pullLabel);
            }
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            for (ILoadingLayout layout : layouts) {
                layout.setRefreshingLabel(refreshingLabel);
            }
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            for (ILoadingLayout layout : layouts) {
                layout.setReleaseLabel(releaseLabel);
            }
        }

        @Override
        public void setLoadingDrawable(Drawable drawable) {
            for (ILoadingLayout layout : layouts) {
                layout.setLoadingDrawable(drawable);
            }
        }
    }
}
