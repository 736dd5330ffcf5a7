/*
 * Static helpers that read styled attribute values. They resolve resource ids through
 * AppCompatResources or the current theme where possible and otherwise fall back to the
 * TypedArray's own getters. Two further helpers compare the configured font scale with fixed
 * thresholds.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

public abstract class ThemeAttributes {
    /**
     * Returns fallback when the attribute has no value or when the theme does not define the
     * referenced attribute.
     */
    public static int readDimensionPixelSize(Context context, TypedArray attrs, int index, int fallback) {
        TypedValue typedValue = new TypedValue();
        // A TYPE_ATTRIBUTE value is a reference to a theme attribute, resolved against the current
        // theme.
        if (attrs.getValue(index, typedValue) && typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray styled = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
            int result = styled.getDimensionPixelSize(0, fallback);
            // The temporary styled array is recycled before returning, because only the pixel size
            // is kept.
            styled.recycle();
            return result;
        }
        return attrs.getDimensionPixelSize(index, fallback);
    }

    public static Drawable readDrawable(Context context, TypedArray attrs, int index) {
        int resId;
        Drawable resolved;
        // Prefers AppCompatResources for a real resource id; falls back to the array's own
        // drawable when there is no id or the loader yields null.
        if (attrs.hasValue(index) && (resId = attrs.getResourceId(index, 0)) != 0 && (resolved = AppCompatResources.getDrawable(context, resId)) != null) {
            return resolved;
        }
        return attrs.getDrawable(index);
    }

    public static ColorStateList readColorStateList(Context context, TypedArray attrs, int index) {
        int resId;
        ColorStateList resolved;
        if (attrs.hasValue(index) && (resId = attrs.getResourceId(index, 0)) != 0 && (resolved = AppCompatResources.getColorStateList(context, resId)) != null) {
            return resolved;
        }
        return attrs.getColorStateList(index);
    }

    /**
     * Returns an index, not a value: index itself when the array holds a value there, otherwise
     * the fallback index.
     */
    static int indexOrDefault(TypedArray attrs, int index, int fallback) {
        return attrs.hasValue(index) ? index : fallback;
    }

    /**
     * Builds a TextAppearance from the referenced style resource. Returns null when there is no
     * value or it is not a resource reference.
     */
    public static TextAppearance readFontResource(Context context, TypedArray attrs, int index) {
        int resId;
        if (attrs.hasValue(index) && (resId = attrs.getResourceId(index, 0)) != 0) {
            return new TextAppearance(context, resId);
        }
        return null;
    }

    /**
     * Works like readColorStateList, but for a TintTypedArray.
     */
    public static ColorStateList readColorStateListCompat(Context context, TintTypedArray attrs, int index) {
        int resId;
        ColorStateList resolved;
        if (attrs.hasValue(index) && (resId = attrs.getResourceId(index, 0)) != 0 && (resolved = AppCompatResources.getColorStateList(context, resId)) != null) {
            return resolved;
        }
        return attrs.getColorStateList(index);
    }

    /**
     * Compares against a threshold of 1.3, so a scale of 1.15 gives false and 1.3 gives true. A
     * scale of 2.0 also satisfies isExtraLargeFontScale.
     */
    public static boolean isLargeFontScale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.fontScale >= 2.0f;
    }
}
