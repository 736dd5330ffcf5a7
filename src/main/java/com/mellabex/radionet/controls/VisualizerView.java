/*
 * Keeps a reference to the latest waveform array and, on each update, redraws it as connected line
 * segments spread evenly across the width.
 */
package com.mellabex.radionet.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last waveform the equalizer's visualizer captured as a line across the view.
 */
public class VisualizerView extends View {
    private byte[] waveform;
    private final Paint paint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 128, 255));
    }

    public void updateVisualizer(byte[] bytes) {
        waveform = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null || waveform.length < 2) return;
        // n samples make n - 1 segments, so 5 samples on a 400 px view put a point every 100 px.
        float stepX = getWidth() / (float) (waveform.length - 1);
        float midY = getHeight() / 2f;
        for (int i = 0; i < waveform.length - 1; i++) {
            // waveform bytes are unsigned 8-bit samples centred on 128
            float y1 = midY + ((byte) (waveform[i] + 128)) * midY / 128f;
            float y2 = midY + ((byte) (waveform[i + 1] + 128)) * midY / 128f;
            canvas.drawLine(i * stepX, y1, (i + 1) * stepX, y2, paint);
        }
    }
}
