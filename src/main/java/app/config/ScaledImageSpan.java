/*
 * Image span that fits its drawable to a maximum width and reports the fitted size to text layout.
 * getSize fetches the drawable through a weak cache, calling getDrawable again once the cached one
 * is collected. computeBounds then sets bounds on the drawable, and the width of those bounds
 * becomes the span's advance.
 */
package app.config;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ScaledImageSpan extends ImageSpan {
	private final int maxWidth;
	// Weakly cached drawable from getDrawable()
	private WeakReference cachedDrawable;

	public ScaledImageSpan(Drawable drawable, String source, int maxWidth) {
		super(drawable, source);
		this.maxWidth = maxWidth;
	}

	private Drawable resolveDrawable() {
		Reference reference = cachedDrawable;
		Drawable drawable = reference != null ? (Drawable) reference.get() : null;

		if (drawable == null) {
			drawable = getDrawable();
			this.cachedDrawable = new WeakReference(drawable);
		}

		return drawable;
	}

	private Rect computeBounds(Drawable drawable) {
		if (drawable == null)
			return new Rect();
		if (drawable.getIntrinsicWidth() == 0)
			return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

		// Images narrower than maxWidth keep their size unless they are wider than 240 and at
		// least as wide as tall. Those are scaled up to maxWidth with the aspect ratio kept, e.g.
		// 300x200 with maxWidth 600 becomes 600x400.
		if (drawable.getIntrinsicWidth() < maxWidth) {
			if (drawable.getIntrinsicWidth() > 3 * 80 && drawable.getIntrinsicWidth() >= drawable.getIntrinsicHeight()) {
				drawable.setBounds(0, 0, maxWidth, (maxWidth * drawable.getIntrinsicHeight())
						/ drawable.getIntrinsicWidth());
			} else {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
		} else {
			// Images at or above maxWidth are scaled down proportionally, e.g. 1200x900 with
			// maxWidth 600 gives 600x450.
			drawable.setBounds(0, 0, maxWidth, (maxWidth * drawable.getIntrinsicHeight())
					/ drawable.getIntrinsicWidth());
		}

		return drawable.getBounds();
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
		Drawable drawable = resolveDrawable();
		Rect rect = computeBounds(drawable);

		if (fontMetricsInt != null) {
			// The image sits on the baseline: ascent and top are minus its height, and descent and
			// bottom are zero.
			fontMetricsInt.ascent = -rect.bottom;
			fontMetricsInt.descent = 0;
			fontMetricsInt.top = fontMetricsInt.ascent;
			fontMetricsInt.bottom = 0;
		}

		return rect.right;
	}
}
