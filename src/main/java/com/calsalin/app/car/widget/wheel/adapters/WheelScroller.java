/*
 * Turns touch input and programmatic scrolls into a stream of vertical pixel deltas for a
 * ScrollListener. Finger moves are reported straight from onTouchEvent. Flings and startScroll
 * drive a Scroller, and a Handler re-posts its own message to poll that scroller and report the
 * change since the last poll. A scroll ends in two phases: when the fling message finds the
 * scroller finished, it calls onScrollFinished and queues a stop message, and that message then
 * calls onScrollStop. isScrollingPerformed pairs each onScrollStart with one onScrollStop.
 */
package com.calsalin.app.car.widget.wheel.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class WheelScroller {
    private static final int DEFAULT_DURATION = 400;
    public static final int STOP_MESSAGE = 1;
    private Context context;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    /**
     * Holds the scroller's Y position at the previous poll. It is reset to 0 before each fling or
     * startScroll, since both start at 0.
     */
    private int lastY;
    /**
     * Advanced only when a move produces a nonzero delta, so small moves accumulate until they
     * count.
     */
    private float lastTouchY;
    private boolean isScrollingPerformed;
    private ScrollListener listener;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Returning true only marks the scroll as handled; the movement itself is reported from
        // onTouchEvent.
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            WheelScroller.this.lastY = 0;
            // Velocity is clamped to ±1000, and the fling is bounded to -200..200 px. The negation
            // means a downward fling moves the scroller toward negative Y, which yields positive
            // deltas, the same sign as a downward finger move.
            if(velocityY > 1000.0F) {
                velocityY = 1000.0F;
            } else if(velocityY < -1000.0F) {
                velocityY = -1000.0F;
            }

            WheelScroller.this.scroller.fling(0, WheelScroller.this.lastY, 0, (int)(-velocityY), 0, 0, -200, 200);
            WheelScroller.this.scheduleMessage(WheelScroller.this.flingMessage);
            return true;
        }
    };
    public WheelScroller(Context context, ScrollListener listener) {
        this.gestureDetector = new GestureDetector(context, this.gestureListener);
        this.gestureDetector.setIsLongpressEnabled(false);
        this.scroller = new Scroller(context);
        this.listener = listener;
        this.context = context;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.scroller.forceFinished(true);
        this.scroller = new Scroller(this.context, interpolator);
    }

    public void startScroll(int delta, int duration) {
        this.scroller.forceFinished(true);
        // Starts at 0 so the handler's first delta is measured from the start. A duration of 0
        // falls back to 400 ms.
        this.lastY = 0;
        this.scroller.startScroll(0, 0, 0, delta, duration != 0?duration:400);
        this.scheduleMessage(this.flingMessage);
        this.notifyStart();
    }

    /**
     * Only halts the scroller. The next poll finds it finished and sends the finish or stop
     * callback for its phase.
     */
    public void stop() {
        this.scroller.forceFinished(true);
    }
    /**
     * These are the two message codes. stopMessage has the same value as STOP_MESSAGE.
     */
    private final int flingMessage = 0;
    private final int stopMessage = 1;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            WheelScroller.this.scroller.computeScrollOffset();
            int currY = WheelScroller.this.scroller.getCurrY();
            // The delta is the previous position minus the current one. Example: lastY 0 and currY
            // -30 give a delta of 30.
            int delta = WheelScroller.this.lastY - currY;
            WheelScroller.this.lastY = currY;
            if(delta != 0) {
                WheelScroller.this.listener.onScroll2(delta);
            }

            // stop once the scroller is within a pixel of its final position
            int absDelta = Math.abs(currY - WheelScroller.this.scroller.getFinalY());
            if(absDelta < 1) {
                WheelScroller.this.scroller.getFinalY();
                WheelScroller.this.scroller.forceFinished(true);
            }

            // The message is re-sent with no delay, so polling continues until the scroller
            // finishes. Keeping msg.what lets the finished branch tell the fling phase from the
            // stop phase.
            if(!WheelScroller.this.scroller.isFinished()) {
                WheelScroller.this.handler.sendEmptyMessage(msg.what);
            } else if(msg.what == WheelScroller.this.flingMessage) {
                WheelScroller.this.notifyFinished();
            } else {
                WheelScroller.this.notifyStop();
            }

        }
    };
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = event.getY();
                // A new touch halts any fling and drops pending polls, so the finger takes over.
                this.scroller.forceFinished(true);
                this.cancelMessages();
                break;
            case MotionEvent.ACTION_MOVE:
                // The cast applies to the difference before the integer division. Example: a 7.6
                // px move gives 7, then 2. A move under 3 px gives 0, so nothing is reported and
                // lastTouchY is kept.
                int delta = (int)(event.getY() - this.lastTouchY) / 3 ;
                if(delta != 0) {
                    this.notifyStart();
                    this.listener.onScroll2(delta);
                    this.lastTouchY = event.getY();
                }
        }

        // On release, if the detector did not consume the event (onFling returns true when a fling
        // starts), the scroll is finished right away.
        if(!this.gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            this.notifyFinished();
        }
        return true;
    }

    /**
     * Both codes are cancelled first, so only one poll chain runs at a time.
     */
    private void scheduleMessage(int message) {
        this.cancelMessages();
        this.handler.sendEmptyMessage(message);
    }

    private void cancelMessages() {
        this.handler.removeMessages(flingMessage);
        this.handler.removeMessages(stopMessage);
    }

    /**
     * After reporting the finish, a stop message is queued. Handling it calls notifyStop.
     */
    private void notifyFinished() {
        this.listener.onScrollFinished();
        this.scheduleMessage(STOP_MESSAGE);

    }

    private void notifyStart() {
        if(!isScrollingPerformed) {
            isScrollingPerformed = true;
            listener.onScrollStart();
        }
    }

    void notifyStop() {
        if(isScrollingPerformed) {
            listener.onScrollStop();
            isScrollingPerformed = false;
        }
    }
    /**
     * onScroll2 receives pixel deltas, positive for downward finger motion.
     */
    public interface ScrollListener {
        void onScroll2(int delta);
        void onScrollFinished();
        void onScrollStart();
        void onScrollStop();
    }
}
