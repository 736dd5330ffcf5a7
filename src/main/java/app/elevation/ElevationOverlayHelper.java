package app.elevation;

import app.theme.AttributeResolver;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import attrs.ThemeAttrs;
import colors.ColorTools;

/** Applies elevation tint overlays to surface colors. */
public class ElevationOverlayHelper {

  private static final int OVERLAY_ALPHA = Math.round(5.1f);

  private final boolean enabled;
  private final int themeSurfaceColor;
  private final int overlayColor;

  private final int surfaceColor;
  private final float displayDensity;

  public ElevationOverlayHelper(Context context) {
    this(
        /* enabled= */ AttributeResolver.resolveBoolean(context, ThemeAttrs.overlayEnabled, false),
        /* themeSurfaceColor= */ ColorTools.resolveColor(
            context, ThemeAttrs.themeSurfaceColor, 0),
        /* overlayColor= */ ColorTools.resolveColor(context, ThemeAttrs.overlayColor, 0),
        /* surfaceColor= */ ColorTools.resolveColor(context, ThemeAttrs.surfaceColor, 0),
        /* displayDensity= */ context.getResources().getDisplayMetrics().density);
  }

  public ElevationOverlayHelper(
      boolean enabled,
      int themeSurfaceColor,
      int overlayColor,
      int surfaceColor,
      float displayDensity) {
    this.enabled = enabled;
    this.themeSurfaceColor = themeSurfaceColor;
    this.overlayColor = overlayColor;
    this.surfaceColor = surfaceColor;
    this.displayDensity = displayDensity;
  }

  /** Returns whether this helper will overlay the surface color with a translucent overlay. */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Calculates the alpha value that should be used for the overlay.
   *
   * <p>Returns 0 when the display density or the elevation is not positive.
   */
  public float calculateOverlayAlpha(float elevation) {
    if (displayDensity <= 0 || elevation <= 0) {
      return 0;
    }
    float alphaRaw = (elevation / displayDensity);
    float alpha = (4.5f * (float) Math.log1p(alphaRaw) + 2f) / 100f;
    return Math.min(alpha, 1f);
  }

  /**
   * Layers the theme surface color over the provided color with an alpha based on the elevation,
   * then adds the overlay color at a low fixed alpha.
   *
   * @param surfaceColor The color to tint.
   * @param elevation The elevation to represent.
   * @return the returned Color will be the same alpha as the original surfaceColor
   */
  public int compositeOverlay(int surfaceColor, float elevation) {
    float alpha = calculateOverlayAlpha(elevation);
    int surfaceAlpha = Color.alpha(surfaceColor);
    int compositeColor = ColorUtils.setAlphaComponent(surfaceColor, 255);
    int colorWithOverlay = ColorTools.layerWithAlpha(compositeColor, themeSurfaceColor, alpha);
    if (alpha > 0 && overlayColor != Color.TRANSPARENT) {
      colorWithOverlay = ColorTools.layer(
          colorWithOverlay, ColorUtils.setAlphaComponent(overlayColor, OVERLAY_ALPHA));
    }
    return ColorUtils.setAlphaComponent(colorWithOverlay, surfaceAlpha);
  }

  /**
   * Calls {@link #compositeOverlayIfNeeded(int, float)} with the {@link #surfaceColor}.
   *
   * @param elevation The elevation value to represent.
   * @return the original or composited overlay color.
   */
  public int compositeOverlayWithThemeSurfaceColorIfNeeded(float elevation) {
    return compositeOverlayIfNeeded(surfaceColor, elevation);
  }

  /**
   * Calls {@link #compositeOverlay(int, float)} with the {@code backgroundColor} only if overlays
   * are enabled and the backgroundColor, ignoring its alpha, is the surface color; otherwise, it
   * returns the backgroundColor unchanged.
   *
   * @param backgroundColor The background color that may be overlaid.
   * @param elevation The elevation value to represent.
   * @return the original or composited overlay color.
   */
  public int compositeOverlayIfNeeded(int backgroundColor, float elevation) {
    if (!enabled || !isOpaqueSurfaceColor(backgroundColor)) {
      return backgroundColor;
    }
    return compositeOverlay(backgroundColor, elevation);
  }

  private boolean isOpaqueSurfaceColor(int backgroundColor) {
    return ColorUtils.setAlphaComponent(backgroundColor, 255) == surfaceColor;
  }
}
