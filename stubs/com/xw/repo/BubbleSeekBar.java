/* Stand-in for com.xw.repo:bubbleseekbar (not served by any registry): only the members the app calls. */
package com.xw.repo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

/**
 * A seek bar over a float range [min, max] (the equalizer's band levels in millibels, so min is
 * negative): progress is reported in range units. The bubble and section marks are not drawn;
 * the track and thumb colours are applied.
 */
public class BubbleSeekBar extends SeekBar {
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    private float min = 0;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context) {
        super(context);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int raw, boolean fromUser) {
                if (listener == null) return;
                // Passes the int progress as progressFloat too, so fractions are lost where the
                // library reports the exact float; getProgressOnFinally also fires on every change
                // here.
                listener.onProgressChanged(BubbleSeekBar.this, getProgress(), getProgress(), fromUser);
                listener.getProgressOnFinally(BubbleSeekBar.this, getProgress(), getProgress(), fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.getProgressOnActionUp(BubbleSeekBar.this, getProgress(), getProgress());
            }
        });
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized int getProgress() {
        // Shifts the SeekBar's 0-based position by min: with min -1500 and max 1500, a raw 1500
        // reads as 0.
        return super.getProgress() + (int) min;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress - (int) min);
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder();
    }

    public class ConfigBuilder {
        private float configMin = 0, configMax = 100, configProgress = 0;

        public ConfigBuilder min(float value) {
            configMin = value;
            return this;
        }

        public ConfigBuilder max(float value) {
            configMax = value;
            return this;
        }

        public ConfigBuilder progress(float value) {
            configProgress = value;
            return this;
        }

        public ConfigBuilder sectionCount(int count) {
            return this;
        }

        public ConfigBuilder trackColor(int color) {
            setProgressBackgroundTintList(ColorStateList.valueOf(color));
            return this;
        }

        public ConfigBuilder secondTrackColor(int color) {
            setProgressTintList(ColorStateList.valueOf(color));
            return this;
        }

        public ConfigBuilder thumbColor(int color) {
            setThumbTintList(ColorStateList.valueOf(color));
            return this;
        }

        public ConfigBuilder thumbTextColor(int color) {
            return this;
        }

        public ConfigBuilder bubbleColor(int color) {
            return this;
        }

        public ConfigBuilder bubbleTextColor(int color) {
            return this;
        }

        public ConfigBuilder showSectionText() {
            return this;
        }

        public ConfigBuilder showSectionMark() {
            return this;
        }

        public ConfigBuilder seekStepSection() {
            return this;
        }

        public ConfigBuilder autoAdjustSectionMark() {
            return this;
        }

        public void build() {
            // min has to be stored before setProgress so that the offset applies, and the int
            // casts drop fractions, so a min of -1500.7 becomes -1500.
            min = configMin;
            setMax((int) (configMax - configMin));
            setProgress((int) configProgress);
        }
    }
}
