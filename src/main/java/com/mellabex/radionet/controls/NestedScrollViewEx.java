/*
 * Extends NestedScrollView to detect when scrolling has stopped. After startScrollCheck, a
 * runnable samples scrollY every 100 ms and calls the listener once two samples match.
 */
package com.mellabex.radionet.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class NestedScrollViewEx extends NestedScrollView {
    public interface ScrollStoppedListener {
        void onScrollStopped();
    }

    // Polls the scroll position until it stops changing, then notifies the listener.
    private final Runnable scrollCheckRunnable = new Runnable() {
        @Override
        public void run() {
            int currentY = getScrollY();
            // Matching samples 100 ms apart count as stopped. Polling ends here, so detecting the
            // next stop needs another startScrollCheck call.
            if (lastScrollY - currentY == 0) {
                if (scrollStoppedListener != null) {
                    scrollStoppedListener.onScrollStopped();
                }
            } else {
                lastScrollY = getScrollY();
                postDelayed(scrollCheckRunnable, checkIntervalMs);
            }
        }
    };

    private final int checkIntervalMs = 100;

    private int lastScrollY;
    private ScrollStoppedListener scrollStoppedListener;

    public NestedScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startScrollCheck(){
        // Sets the starting position to compare against. If the view is already still, the
        // listener fires after one interval.
        lastScrollY = getScrollY();
        postDelayed(scrollCheckRunnable, checkIntervalMs);
    }

    public void setOnScrollStoppedListener(ScrollStoppedListener listener) {
        this.scrollStoppedListener = listener;
    }
}
