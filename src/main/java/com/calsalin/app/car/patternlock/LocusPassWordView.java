/*
 * A custom View that turns a finger's path across nine points into a string of digits and hands it
 * to a listener. Touch events feed addPointAt, which records joined points in selected and marks
 * them in used. Lifting the finger runs finishPattern, which either reports the string or flags an
 * error and schedules clearRunnable. onDraw reads the same state to paint lines and circles.
 * onSizeChanged must run first to place the points; until then touches cannot hit them.
 */
package com.calsalin.app.car.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calsalin.app.framework.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 pattern grid. Points are numbered 0 to 8 row by row; a finished pattern is handed on as the
 * digits of its points in the order they were joined ("0124": the top row from left to right, then
 * the centre). A point passed over between two joined points is joined too, and no point can be
 * joined twice. A pattern of fewer than the minimum points is not handed on:
 * it is shown in the error colour and cleared after a moment. The saved pattern lives in the
 * default preferences (PrefUtils, which the lock screens initialise) under "pattern_lock_password".
 */
public class LocusPassWordView extends View {

    /** Called when the finger is lifted after joining at least the minimum number of points. */
    public interface OnPatternCompleteListener {
        void onComplete(String passwordStr);
    }

    /**
     * Changing this key leaves any pattern saved under the old key out of verifyPassword's reach.
     */
    private static final String PREF_PASSWORD = "pattern_lock_password";
    /** How long a too-short pattern stays on screen in the error colour. */
    private static final long ERROR_CLEAR_DELAY = 1000;

    private static final int COLOR_NORMAL = 0xFFBBBBBB;
    private static final int COLOR_SELECTED = 0xFF2196F3;
    private static final int COLOR_ERROR = 0xFFE53935;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Centres of the nine points, computed from the view size. */
    private final float[] pointX = new float[9];
    private final float[] pointY = new float[9];
    private float pointRadius;

    /**
     * Joined points in the order they were joined; used holds the same points by index, so a
     * repeat is rejected at once. Both change only through select and clearPassword.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    private final boolean[] used = new boolean[9];
    /**
     * True from ACTION_DOWN until the finger lifts or the gesture is cancelled; moves outside that
     * span are refused.
     */
    private boolean drawing;
    /**
     * Set by a pattern that is too short; it turns lines and joined points to the error colour
     * until the grid is cleared.
     */
    private boolean error;
    /**
     * Last finger position, the loose end of the line that follows the finger while drawing.
     */
    private float fingerX;
    private float fingerY;

    private int passwordMinLength = 4;
    private OnPatternCompleteListener completeListener;

    /**
     * A single instance, so removeCallbacks cancels exactly the clear that finishPattern posted.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPassword();
        }
    };

    /**
     * This two-argument constructor is the one that layout inflation calls for a view declared in
     * XML.
     */
    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPasswordMinLength(int passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }

    public void setOnCompleteListener(OnPatternCompleteListener listener) {
        completeListener = listener;
    }

    /** Empties the grid, ready for the next pattern. */
    public void clearPassword() {
        // Cancelling first stops a clear posted for an old error from wiping a pattern drawn
        // afterwards.
        removeCallbacks(clearRunnable);
        selected.clear();
        for (int i = 0; i < used.length; i++) {
            used[i] = false;
        }
        drawing = false;
        error = false;
        invalidate();
    }

    public void savePassword(String password) {
        // The pattern is stored as given, with no length check.
        PrefUtils.putString(PREF_PASSWORD, password);
    }

    /** True when a pattern has been saved and the given one is the same sequence of points. */
    public boolean verifyPassword(String password) {
        String saved = PrefUtils.getString(PREF_PASSWORD, "");
        // With nothing saved the default is empty, so every input fails, even an empty string.
        return saved.length() > 0 && saved.equals(password);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid is the largest square that fits inside the padding, centred; each point sits in
        // the middle of its third of that square.
        int contentW = w - getPaddingLeft() - getPaddingRight();
        int contentH = h - getPaddingTop() - getPaddingBottom();
        float side = Math.min(contentW, contentH);
        float cell = side / 3f;
        float left = getPaddingLeft() + (contentW - side) / 2f;
        float top = getPaddingTop() + (contentH - side) / 2f;
        for (int i = 0; i < 9; i++) {
            pointX[i] = left + cell * (i % 3) + cell / 2f;
            pointY[i] = top + cell * (i / 3) + cell / 2f;
        }
        pointRadius = cell / 4f;
        // Stroke widths scale with the cell but never drop below 2 and 4 pixels; a 200 px cell
        // gives 5 and 10.
        circlePaint.setStrokeWidth(Math.max(2f, cell / 40f));
        linePaint.setStrokeWidth(Math.max(4f, cell / 20f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view refuses the whole gesture and leaves the pattern as it is.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch replaces a pattern still showing its error.
                clearPassword();
                drawing = true;
                fingerX = x;
                fingerY = y;
                addPointAt(x, y);
                invalidate();
                // Returning true on the down event is what makes Android deliver the rest of this
                // gesture to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no down event before it has no pattern to extend.
                if (!drawing) {
                    return false;
                }
                fingerX = x;
                fingerY = y;
                addPointAt(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!drawing) {
                    return false;
                }
                // The lift point still counts, so a quick stroke that ends on a point joins that
                // point.
                addPointAt(x, y);
                drawing = false;
                finishPattern();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the pattern without reporting it or showing an error.
                clearPassword();
                return true;
            default:
                return drawing;
        }
    }

    /** Joins the point under (x, y), if it is free, after any free point lying midway from the last. */
    private void addPointAt(float x, float y) {
        int hit = pointAt(x, y);
        // Gaps between points and points already joined are ignored, so sliding over a used point
        // changes nothing.
        if (hit < 0 || used[hit]) {
            return;
        }
        if (!selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            int lastRow = last / 3;
            int lastCol = last % 3;
            int row = hit / 3;
            int col = hit % 3;
            // Two points two rows and/or two columns apart (in line) have a point between them.
            if ((lastRow + row) % 2 == 0 && (lastCol + col) % 2 == 0) {
                int middle = (lastRow + row) / 2 * 3 + (lastCol + col) / 2;
                if (!used[middle]) {
                    select(middle);
                }
            }
        }
        select(hit);
    }

    private void select(int index) {
        used[index] = true;
        selected.add(index);
    }

    private int pointAt(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - pointX[i];
            float dy = y - pointY[i];
            // Centres are a whole cell apart and radii are a quarter cell, so at most one point
            // can match.
            if (dx * dx + dy * dy <= pointRadius * pointRadius) {
                return i;
            }
        }
        return -1;
    }

    private void finishPattern() {
        // Lifting the finger without touching any point is neither an error nor a pattern; the
        // redraw only removes the line to the finger.
        if (selected.isEmpty()) {
            invalidate();
            return;
        }
        if (selected.size() < passwordMinLength) {
            error = true;
            invalidate();
            // The short pattern stays in the error colour for ERROR_CLEAR_DELAY; then
            // clearRunnable empties the grid, unless a new touch has cleared it first.
            postDelayed(clearRunnable, ERROR_CLEAR_DELAY);
            return;
        }
        StringBuilder password = new StringBuilder();
        for (int index : selected) {
            // Each index is a single digit, so joining 0, 4 and 8 gives "048".
            password.append(index);
        }
        // The pattern stays on screen after it is reported, until the listener or the next touch
        // clears it.
        invalidate();
        if (completeListener != null) {
            completeListener.onComplete(password.toString());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending clear so it cannot run once the view has left the window.
        removeCallbacks(clearRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int activeColor = error ? COLOR_ERROR : COLOR_SELECTED;

        linePaint.setColor(activeColor);
        // Lines are drawn first so the circles are painted over their ends.
        for (int i = 1; i < selected.size(); i++) {
            int from = selected.get(i - 1);
            int to = selected.get(i);
            canvas.drawLine(pointX[from], pointY[from], pointX[to], pointY[to], linePaint);
        }
        // The loose line to the finger exists only during a gesture; once the finger lifts, the
        // pattern ends at its last point.
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(pointX[last], pointY[last], fingerX, fingerY, linePaint);
        }

        for (int i = 0; i < 9; i++) {
            if (used[i]) {
                circlePaint.setColor(activeColor);
                circlePaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(pointX[i], pointY[i], pointRadius, circlePaint);
                // Joined points get the ring plus a solid dot a third of the ring's radius.
                circlePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(pointX[i], pointY[i], pointRadius / 3f, circlePaint);
            } else {
                circlePaint.setColor(COLOR_NORMAL);
                circlePaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(pointX[i], pointY[i], pointRadius, circlePaint);
            }
        }
    }
}
