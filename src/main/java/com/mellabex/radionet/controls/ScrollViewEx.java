/*
 * Detects when vertical scrolling has settled. A caller invokes startScrollerTask, which records
 * the scroll offset and then polls it every 100 ms through the view's message queue. When two
 * consecutive readings match, the registered listener is notified. The listener is optional: with
 * none set, polling still stops without any callback.
 */
package com.mellabex.radionet.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewEx extends ScrollView {
    private OnScrollStoppedListener onScrollStoppedListener;
    private int initialPosition;
    private int checkIntervalMs = 100;

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener onScrollStoppedListener) {
        this.onScrollStoppedListener = onScrollStoppedListener;
    }

    interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    // Re-checks the scroll position until it no longer changes between polls
    private Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            int scrollY = getScrollY();

            // An offset unchanged since the last poll means scrolling has stopped; otherwise the
            // new offset is stored and another poll is scheduled.
            if (initialPosition - scrollY == 0) {
                if (onScrollStoppedListener != null)
                    onScrollStoppedListener.onScrollStopped();
            } else {
                initialPosition = getScrollY();
                postDelayed(scrollerTask, checkIntervalMs);
            }
        }
    };

    /**
     * Nothing in this class calls this, so polling starts only when a caller does.
     */
    public void startScrollerTask() {

        initialPosition = getScrollY();
        postDelayed(scrollerTask, checkIntervalMs);
    }
}
