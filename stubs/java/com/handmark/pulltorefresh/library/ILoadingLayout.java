/*
 * Stand-in for the label interface of the pull-to-refresh library
 * (com.handmark.pulltorefresh.library, not served): what the header or footer of a
 * PullToRefreshBase shows while it is pulled, ready to be released, and refreshing.
 */
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

/**
 * Unlike the library's interface, this one has no setLastUpdatedLabel or setTextTypeface.
 */
public interface ILoadingLayout {

    /** Shown while the view is pulled less than far enough to refresh. */
    void setPullLabel(CharSequence pullLabel);

    /** Shown while the refresh runs. */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /** Shown once the view is pulled far enough that letting go starts a refresh. */
    void setReleaseLabel(CharSequence releaseLabel);

    /** The picture beside the label. */
    void setLoadingDrawable(Drawable drawable);
}
