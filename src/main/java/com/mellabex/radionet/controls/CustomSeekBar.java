/*
 * Draws a seek bar track as a thin gray strip with a cyan segment running from the horizontal
 * center toward the current progress, so the fill shows an offset from the midpoint. Only then
 * does the standard seek bar drawing run on top. The fill math treats progress 50 as the center
 * and a span of 100 as the full width.
 */
package com.mellabex.radionet.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class CustomSeekBar extends AppCompatSeekBar {

    private Rect rect;
    private Paint paint;
    /**
     * Track thickness in pixels, split evenly around the vertical center: 6 gives a strip from
     * center-3 to center+3.
     */
    private int seekbar_height;

    /**
     * Every constructor creates the same Rect and Paint so that onDraw reuses them instead of
     * allocating on each frame.
     */
    public CustomSeekBar(Context context) {
        super(context);

        rect = new Rect();
        paint = new Paint();
        seekbar_height = 6;
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        rect = new Rect();
        paint = new Paint();
        seekbar_height = 6;
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        rect = new Rect();
        paint = new Paint();
        seekbar_height = 6;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            // The gray background spans the full width, inset by the thumb offset on each side.
            rect.set(getThumbOffset(), getHeight() / 2 - seekbar_height / 2, getWidth() - getThumbOffset(), getHeight() / 2 + seekbar_height / 2);
            paint.setColor(Color.GRAY);
            canvas.drawRect(rect, paint);
            // Cyan fill runs from the center toward the thumb, e.g. width 450, progress 75:
            // 450*25/100 = 112 px right of 225.
            if (getProgress() > 50) {
                rect.set(getWidth() / 2, getHeight() / 2 - seekbar_height / 2, getWidth() / 2 + getWidth() * (getProgress() - 50) / 100, getHeight() / 2 + seekbar_height / 2);
                paint.setColor(Color.CYAN);
                canvas.drawRect(rect, paint);
            }
            // Mirror case: width 450 and progress 20 fill 450*30/100 = 135 px left of 225; at
            // exactly 50 neither branch draws cyan.
            if (getProgress() < 50) {
                rect.set(getWidth() / 2 - getWidth() * (50 - getProgress()) / 100, getHeight() / 2 - seekbar_height / 2, getWidth() / 2, getHeight() / 2 + seekbar_height / 2);
                paint.setColor(Color.CYAN);
                canvas.drawRect(rect, paint);
            }

            // The base drawing runs last so the thumb paints over the custom track.
            super.onDraw(canvas);
        }
    }
}
