/*
 * Tints a surface color toward an overlay color in proportion to elevation. All state is fixed at
 * construction, either read from theme attributes or passed in directly.
 * compositeOverlayWithThemeSurfaceColorIfNeeded and compositeOverlayIfNeeded check the enabled
 * flag and whether the color matches the stored surface color, then hand off to compositeOverlay.
 * compositeOverlay gets its blend strength from calculateOverlayAlpha, so results depend only on
 * the arguments.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/** Applies elevation tint overlays to surface colors. */
public class ElevationOverlayHelper {

  /**
   * Rounds to 5, a fixed alpha on the 0–255 scale for the accent layer, so the accent stays faint
   * and does not grow with elevation.
   */
  private static final int OVERLAY_ALPHA = Math.round(5.1f);

  private final boolean enabled;
  private final int elevationOverlayColor;
  private final int elevationOverlayAccentColor;

  private final int surfaceColor;
  private final float displayDensity;

  /**
   * Missing theme attributes fall back to disabled and to color 0, so for such a theme the
   * IfNeeded methods return their input unchanged.
   */
  public ElevationOverlayHelper(Context context) {
    this(
        /* enabled= */ MaterialAttributes.resolveBoolean(
            context, R.attr.elevationOverlayEnabled, false),
        /* elevationOverlayColor= */ MaterialColors.getColor(
            context, R.attr.elevationOverlayColor, 0),
        /* elevationOverlayAccentColor= */ MaterialColors.getColor(
            context, R.attr.elevationOverlayAccentColor, 0),
        /* surfaceColor= */ MaterialColors.getColor(context, R.attr.colorSurface, 0),
        /* displayDensity= */ context.getResources().getDisplayMetrics().density);
  }

  public ElevationOverlayHelper(
      boolean enabled,
      int elevationOverlayColor,
      int elevationOverlayAccentColor,
      int surfaceColor,
      float displayDensity) {
    this.enabled = enabled;
    this.elevationOverlayColor = elevationOverlayColor;
    this.elevationOverlayAccentColor = elevationOverlayAccentColor;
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
    // Elevation is divided by density and then mapped logarithmically: elevation 8 at density 2
    // gives raw 4, ln(5) ≈ 1.609, and (4.5 × 1.609 + 2) / 100 ≈ 0.092; growth slows as elevation
    // rises, and the cap at 1 only matters for very large values.
    float alphaRaw = (elevation / displayDensity);
    float alpha = (4.5f * (float) Math.log1p(alphaRaw) + 2f) / 100f;
    return Math.min(alpha, 1f);
  }

  /**
   * Layers the elevation overlay color over the provided color with an alpha based on the
   * elevation, then adds the accent color at a low fixed alpha.
   *
   * @param surfaceColor The color to tint.
   * @param elevation The elevation to represent.
   * @return the returned Color will be the same alpha as the original surfaceColor
   */
  public int compositeOverlay(int surfaceColor, float elevation) {
    float alpha = calculateOverlayAlpha(elevation);
    int surfaceAlpha = Color.alpha(surfaceColor);
    // The blend is done on a fully opaque copy so the surface's own alpha does not weaken it; the
    // original alpha is restored on return.
    int compositeColor = ColorUtils.setAlphaComponent(surfaceColor, 255);
    int colorWithOverlay = MaterialColors.layer(compositeColor, elevationOverlayColor, alpha);
    // Skipped at zero alpha so an unelevated color keeps no accent tint, and skipped when no
    // accent color is set.
    if (alpha > 0 && elevationOverlayAccentColor != Color.TRANSPARENT) {
      colorWithOverlay = MaterialColors.layer(colorWithOverlay,
          ColorUtils.setAlphaComponent(elevationOverlayAccentColor, OVERLAY_ALPHA));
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
    // Only the argument's alpha is forced to 255; surfaceColor keeps its theme alpha, so a match
    // needs the theme surface color itself to be opaque.
    return ColorUtils.setAlphaComponent(backgroundColor, 255) == surfaceColor;
  }
}
