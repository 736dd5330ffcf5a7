/*
 * Maps the stored color style and media-button style onto color, drawable and icon resources, and
 * applies them to views. Color style picks a row of colorTable or an entry of the theme drawable
 * and icon arrays, and any style above 8 is treated as dark: icons are inverted, text turns white
 * and applyTheme switches to DarkTheme. Media-button style picks a row of lightIcons, while
 * ControlButton codes pick the column inside any icon row. Settings are read again on every call,
 * so a changed style applies the next time a method runs.
 */
package app.config;

import com.mellabex.radionet.R;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public abstract class ThemeHelper {

    /**
     * Each code is a column index into darkIcons and lightIcons, not the enum's ordinal: Play 0,
     * Pause 1, VolUp 2, VolDown 3, Previous 4, Next 5 and Close 6 match the play, pause, volume,
     * volume_down, prev, next and cancel columns. Changing a code or a column order moves the icon
     * a button gets.
     */
    public enum ControlButton {
        Previous(4),
        Play(0),
        Pause(1),
        Next(5),
        VolDown(3),
        VolUp(2),
        Close(6);

        final int code;

        ControlButton(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static void updateIcon(Context context, ImageView imageView) {
        setStateIcon(context, imageView, false);
    }

    /**
     * The flag chooses which setting is shown, the favorites layout or the general one. In both
     * cases a true setting shows the grid drawable and a false one shows the list drawable.
     */
    public static void setStateIcon(Context context, ImageView imageView, boolean isFListAsGrid) {
        if (isFListAsGrid) {
            if (!AppSettings.isFListAsGrid(context)) {
                imageView.setImageResource(R.drawable.list);
            } else {
                imageView.setImageResource(R.drawable.grid);
            }
        } else {
            if (!AppSettings.isListAsGrid(context)) {
                imageView.setImageResource(R.drawable.list);
            } else {
                imageView.setImageResource(R.drawable.grid);
            }
        }
        applyImageAlpha(context, imageView, true);
    }

    public static void setPlaceholderIcon(Context context, ImageView placeholder) {
        placeholder.setImageResource(R.drawable.logo_transparent);
        applyImageAlpha(context, placeholder, true);
    }

    public static void setMenuIcon(Context context, ImageView menu) {
        menu.setImageResource(R.drawable.menu_featured);
        applyImageAlpha(context, menu, true);
    }

    public static void tintCheckBoxText(Context context, CheckBox checkBox)
    {
        // Text is only tinted for dark styles; for other styles the checkbox keeps its existing
        // text color. resolveColor(5, 3) takes the third shade of colorTable row 5.
        if (AppSettings.getColorStyle(context) > 8) {
            checkBox.setTextColor(resolveColor(context, 5, 3));
        }
    }

    public static void tintRadioText(Context context, RadioButton radioButton)
    {
        if (AppSettings.getColorStyle(context) > 8) {
            radioButton.setTextColor(resolveColor(context, 5, 3));
        }
    }

    /**
     * Dark styles use the third shade of row 0; otherwise the title falls back to the same row 9
     * shade used for secondary text.
     */
    public static void tintTitleText(Context context, TextView titleText)
    {
        if (AppSettings.getColorStyle(context) > 8) {
            titleText.setTextColor(resolveColor(context, 0, 3));
        } else {
            tintSecondaryText(context, titleText);
        }
    }

    public static void tintCheckBoxDisabled(Context context, CheckBox checkBox)
    {
        // Disabled checkboxes get the row 9, shade 3 color in every style, the same color
        // tintSecondaryText uses.
        checkBox.setTextColor(resolveColor(context, 9, 3));
    }

    public static void tintSecondaryText(Context context, TextView secondaryText)
    {
        secondaryText.setTextColor(resolveColor(context, 9, 3));
    }

    /**
     * Twelve rows of four shades. Callers passing -1 index it by color style, so valid styles are
     * 0 to 11; shades are requested 1-based and stored 0-based.
     */
    private static final int[][] colorTable =
            {
                    {
                            R.color.black,
                            R.color.red,
                            R.color.orange,
                            R.color.magenta
                    },
                    {
                            R.color.blue,
                            R.color.crimson,
                            R.color.indigo,
                            R.color.purple
                    },
                    {
                            R.color.navy,
                            R.color.lightBlue,
                            R.color.darkBlue,
                            R.color.slateBlue
                    },
                    {
                            R.color.darkGreen,
                            R.color.green,
                            R.color.olive,
                            R.color.teal
                    },
                    {
                            R.color.darkGrey,
                            R.color.grey,
                            R.color.lightGray,
                            R.color.silver
                    },
                    {
                            R.color.brown,
                            R.color.darkBrown,
                            R.color.chocolate,
                            R.color.maroon
                    },
                    {R.color.white, R.color.limeGreen, R.color.limeYellow, R.color.orange2},
                    {R.color.skyBlue, R.color.blue2, R.color.pink, R.color.red2},
                    {R.color.seaGreen, R.color.green2, R.color.yellow, R.color.yellow2},
                    {R.color.violet, R.color.lilac, R.color.periwinkle, R.color.lightViolet},
                    {R.color.aqua, R.color.plum, R.color.salmon, R.color.teal2},
                    {R.color.mint, R.color.lavender, R.color.yellowOrange, R.color.paleGreen}
            };

    /**
     * Indexed directly by color style with no bounds check, so this array, themeIcons and
     * colorTable must each keep one entry per style, twelve in all.
     */
    private static final int[] themeDrawables =
            {
                    R.drawable.button_black,
                    R.drawable.button_red,
                    R.drawable.button_orange,
                    R.drawable.button_magenta,
                    R.drawable.button_blue,
                    R.drawable.button_crimson,
                    R.drawable.button_indigo,
                    R.drawable.button_purple,
                    R.drawable.button_navy,
                    R.drawable.button_lightblue,
                    R.drawable.button_darkblue,
                    R.drawable.button_slateblue
            };

    private static final int[] themeIcons =
            {
                    R.drawable.featured_black,
                    R.drawable.featured_red,
                    R.drawable.featured_orange,
                    R.drawable.featured_magenta,
                    R.drawable.featured_blue,
                    R.drawable.featured_crimson,
                    R.drawable.featured_indigo,
                    R.drawable.featured_purple,
                    R.drawable.featured_navy,
                    R.drawable.featured_lightblue,
                    R.drawable.featured_darkblue,
                    R.drawable.featured_slateblue
            };

    /**
     * Only row 0 is ever read; it holds the dark-style variants of lightIcons row 0 in the same
     * column order.
     */
    private static final int[][] darkIcons =
            {
                    {
                            R.drawable.play_black_lighter,
                            R.drawable.pause_black_lighter,
                            R.drawable.volume_black_lighter,
                            R.drawable.volume_down_black_lighter,
                            R.drawable.prev_black_lighter,
                            R.drawable.next_black_lighter,
                            R.drawable.cancel_black_lighter
                    }
            };

    /**
     * Rows are media-button styles 0 to 7, with AppSettings.getMediaButtonsStyle used directly as
     * the row index; columns follow ControlButton codes. The Close column holds the same drawable
     * in every row.
     */
    private static final int[][] lightIcons =
            {
                    {
                            R.drawable.play_black,
                            R.drawable.pause_black,
                            R.drawable.volume_black,
                            R.drawable.volume_down_black,
                            R.drawable.prev_black,
                            R.drawable.next_black,
                            R.drawable.cancel_black
                    },
                    {
                            R.drawable.play_an,
                            R.drawable.pause_an,
                            R.drawable.volume_red,
                            R.drawable.volume_down_red,
                            R.drawable.prev_red,
                            R.drawable.next_red,
                            R.drawable.cancel_black
                    },
                    {
                            R.drawable.play_white,
                            R.drawable.pause_white,
                            R.drawable.volume_white,
                            R.drawable.volume_down_white,
                            R.drawable.prev_white,
                            R.drawable.next_white,
                            R.drawable.cancel_black
                    },
                    {
                            R.drawable.play_white_background,
                            R.drawable.pause_white_background,
                            R.drawable.volume_white_background,
                            R.drawable.volume_down_white_background,
                            R.drawable.prev_white_background,
                            R.drawable.next_white_background,
                            R.drawable.cancel_black
                    },
                    {
                            R.drawable.play_grey,
                            R.drawable.pause_grey,
                            R.drawable.volume_grey,
                            R.drawable.volume_down_grey,
                            R.drawable.prev_grey,
                            R.drawable.next_grey,
                            R.drawable.cancel_black
                    },
                    {
                            R.drawable.play_transparent,
                            R.drawable.pause_transparent,
                            R.drawable.volume_transparent,
                            R.drawable.volume_down_transparent,
                            R.drawable.prev_transparent,
                            R.drawable.next_transparent,
                            R.drawable.cancel_black
                    },
                    {
                            R.drawable.play_transparent_shadow,
                            R.drawable.pause_transparent_shadow,
                            R.drawable.volume_transparent_shadow,
                            R.drawable.volume_down_transparent_shadow,
                            R.drawable.prev_transparent_shadow,
                            R.drawable.next_transparent_shadow,
                            R.drawable.cancel_black
                    },
                    {
                            R.drawable.play_transparent_color,
                            R.drawable.pause_transparent_color,
                            R.drawable.volume_transparent_color,
                            R.drawable.volume_down_transparent_color,
                            R.drawable.prev_transparent_color,
                            R.drawable.next_transparent_color,
                            R.drawable.cancel_black
                    }
            };

    /**
     * Converts an opacity percent to a two-digit alpha byte, percent times 255 / 100 rounded: 50
     * gives 80 (128) and 20 gives 33 (51). Only multiples of 5 from 0 to 95 are listed. 100 and
     * any other value, such as 42, fall through to fully opaque.
     */
    private static String toAlphaHex(int percent) {
        switch (percent) {
            case 0:
                return "00";
            case 5:
                return "0D";
            case 10:
                return "1A";
            case 15:
                return "26";
            case 20:
                return "33";
            case 25:
                return "40";
            case 30:
                return "4D";
            case 35:
                return "59";
            case 40:
                return "66";
            case 45:
                return "73";
            case 50:
                return "80";
            case 55:
                return "8C";
            case 60:
                return "99";
            case 65:
                return "A6";
            case 70:
                return "B3";
            case 75:
                return "BF";
            case 80:
                return "CC";
            case 85:
                return "D9";
            case 90:
                return "E6";
            case 95:
                return "F2";
        }
        // default 100%
        return "FF";
    }

    public static int getThemeDrawable(Context context) {
        // A style outside 0 to 11 throws ArrayIndexOutOfBoundsException here; getThemeIconId
        // behaves the same way.
        return themeDrawables[AppSettings.getColorStyle(context)];
    }

    public static void applyDrawableAlpha(Context context, Drawable drawable, boolean alpha)
    {
        // Dark styles get alpha 200 of 255 plus an inverting color filter; light styles only get
        // alpha 120. With alpha false, dark styles still get the filter and light styles leave the
        // drawable unchanged.
        if (AppSettings.getColorStyle(context) > 8) {
            if (alpha) {
                drawable.setAlpha(200);
            }
            // invertMatrix maps each color channel c to 255 - c and keeps alpha, so a pixel of
            // (30, 30, 30) becomes (225, 225, 225).
            drawable.setColorFilter(new ColorMatrixColorFilter(invertMatrix));
        } else {
            if (alpha) {
                drawable.setAlpha(120);
            }
        }
    }

    /**
     * Same rules as applyDrawableAlpha, applied to the ImageView's image alpha and color filter
     * instead of a Drawable. Every caller in this class passes true.
     */
    private static void applyImageAlpha(Context context, ImageView imageView, boolean alpha) {
        if (AppSettings.getColorStyle(context) > 8) {
            if (alpha) {
                imageView.setImageAlpha(200);
            }
            imageView.setColorFilter(new ColorMatrixColorFilter(invertMatrix));
        } else {
            if (alpha) {
                imageView.setImageAlpha(120);
            }
        }
    }

    public static int getThemeIconId(Context context) {
        return themeIcons[AppSettings.getColorStyle(context)];
    }

    /**
     * -1 selects the current color style's row. Here shade is 1-based.
     */
    public static int getColor(Context context, int shade) {
        // For example, with style 2 and shade 3, this returns the color of colorTable[2][2].
        return resolveColor(context, -1, shade);
    }

    static int resolveColor(Context context, int index, int colorShade) {
        // -1 stands for the current color style; any other index is used as a colorTable row
        // directly and must be 0 to 11.
        if (index == -1) {
            index = AppSettings.getColorStyle(context);
        }

        // Shade is clamped into the range 1 to row length before the 1-based to 0-based
        // conversion: shade 0 or -3 becomes 1, and shade 9 becomes 4. The row index itself is not
        // clamped.
        if (colorShade <= 0) {
            colorShade = 1;
        } else {
            if (colorShade > colorTable[index].length) {
                colorShade = colorTable[index].length;
            }
        }

        // Returns a packed ARGB int, not a resource id; getColorResource gives the id instead.
        return context.getResources().getColor(colorTable[index][colorShade - 1]);
    }

    public static int getColorWithAlpha(Context context, int index) {
        return getColorWithAlphaLevel(context, index, -1);
    }

    /**
     * level -1 reads the widget opacity setting. A positive level is a transparency percent, and
     * the alpha is 100 - level, e.g. level 30 gives toAlphaHex(70) = "B3". Level 0 or below
     * returns the opaque shade via getColor.
     */
    public static int getColorWithAlphaLevel(Context context, int index, int level)
    {
        if (level == -1) {
            // The stored widget opacity is passed through AppHelper.scaleByFive before being used
            // as a transparency percent.
            level = AppHelper.scaleByFive(AppSettings.getWidgetColorOpacity(context));
        }

        if (level > 0) {
            String opacityHex = toAlphaHex(100 - level);

            // The color resource's string form is edited: its first lowercase "ff" is replaced
            // with the alpha hex before parsing, so the alpha must be the first "ff" in that
            // string. index is 1-based and not clamped here, so it must be 1 to 4. The row always
            // comes from the current color style.
            return Color.parseColor(context.getResources().getString(colorTable[AppSettings.getColorStyle(context)][index - 1]).replaceFirst("ff", opacityHex));
        } else {
            // On this path index goes through resolveColor, which clamps it into 1 to 4 instead of
            // failing.
            return getColor(context, index);
        }
    }

    public static int getColorResource(Context context, int colorShade) {
        return resolveColorResource(context, -1, colorShade);
    }

    /**
     * Returns the resource id, not the resolved color, and unlike resolveColor does not clamp
     * colorShade, so it must be 1 to 4.
     */
    private static int resolveColorResource(Context context, int index, int colorShade) {
        if(index == -1) {
            index = AppSettings.getColorStyle(context);
        }

        return colorTable[index][colorShade - 1];
    }

    public static int getFavoriteIconId(Context context, boolean favorite) {
        // Light and dark styles use the same two drawables with their meanings swapped: favorite
        // gives ic_dark on light styles and dark_336 on dark ones.
        if (AppSettings.getColorStyle(context) > 8) {
            if (favorite) {
                return R.drawable.dark_336;
            } else {
                return R.drawable.ic_dark;
            }
        } else {
            if (favorite) {
                return R.drawable.ic_dark;
            } else {
                return R.drawable.dark_336;
            }
        }
    }

    // Helper to resolve icon for standard ControlButton actions.
    public static int getButtonIconId(Context context, ControlButton button) {
        // Always uses the first icon row; the media-button style is ignored here, unlike
        // getControlIconId.
        if (AppSettings.getColorStyle(context) > 8) {
            return darkIcons[0][button.getCode()];
        } else {
            return lightIcons[0][button.getCode()];
        }
    }

    public static int getControlIconId(Context context, ControlButton button) {
        // darkIcons applies only when the style is dark and the media-button style is 0. Any other
        // media-button style uses its lightIcons row in both light and dark styles.
        if (AppSettings.getColorStyle(context) > 8 && AppSettings.getMediaButtonsStyle(context) == 0) {
            return darkIcons[0][button.getCode()];
        } else {
            return lightIcons[AppSettings.getMediaButtonsStyle(context)][button.getCode()];
        }
    }

    /**
     * Builds one icon per media-button style from column 1 (the Pause code) of each lightIcons
     * row, so result[i] belongs to style i. Row 0 is swapped for its darkIcons counterpart on dark
     * styles.
     */
    public static int[] getIconIds(Context context) {
        int[] result = new int[lightIcons.length];
        for (int row = 0; row < lightIcons.length; row++) {
            if (row == 0 && AppSettings.getColorStyle(context) > 8) {
                result[row] = darkIcons[row][1];
            } else {
                result[row] = lightIcons[row][1];
            }
        }
        return result;
    }

    public static StateListDrawable createButtonStateDrawable(Context context, ControlButton button) {
        StateListDrawable buttonDrawable = new StateListDrawable();
        // For media-button style 0, the pressed state shows the other palette's icon; other
        // media-button styles use the same icon for both states. The pressed state is added before
        // the empty set because StateListDrawable picks the first matching entry, and the empty
        // set matches every state.
        if (AppSettings.getMediaButtonsStyle(context) == 0) {
            if (AppSettings.getColorStyle(context) > 8) {
                buttonDrawable.addState(new int[]{android.R.attr.state_pressed},
                        context.getResources().getDrawable(lightIcons[0][button.getCode()]));

                buttonDrawable.addState(new int[]{},
                        context.getResources().getDrawable(darkIcons[0][button.getCode()]));
            } else {
                buttonDrawable.addState(new int[]{android.R.attr.state_pressed},
                        context.getResources().getDrawable(darkIcons[0][button.getCode()]));

                buttonDrawable.addState(new int[]{},
                        context.getResources().getDrawable(lightIcons[0][button.getCode()]));
            }
        } else {
            buttonDrawable.addState(new int[]{android.R.attr.state_pressed},
                    context.getResources().getDrawable(lightIcons[AppSettings.getMediaButtonsStyle(context)][button.getCode()]));

            buttonDrawable.addState(new int[]{},
                    context.getResources().getDrawable(lightIcons[AppSettings.getMediaButtonsStyle(context)][button.getCode()]));
        }

        return buttonDrawable;
    }

    public static int getHeaderIconId(Context context) {
        if (AppSettings.getColorStyle(context) > 8) {
            return R.drawable.placeholder_white;
        } else {
            return R.drawable.logo_transparent;
        }
    }

    public static int getButtonBackgroundId(Context context, int position) {
        return resolveButtonBackground(context, -1, position);
    }

    /**
     * color -1 means the current style. Position 1 gives the light square, 2 the plain square and
     * anything else the dark square; TabRelayoutListener alternates 2 and 1 for list rows. A style
     * outside 0 to 11 returns red_square whatever the position.
     */
    public static int resolveButtonBackground(Context context, int color, int position) {
        if(color == -1) {
            color = AppSettings.getColorStyle(context);
        }

        if (color == 0) {
            if (position == 1) {
                return R.drawable.orange_square_light;
            } else if (position == 2) {
                return R.drawable.orange_square;
            } else {
                return R.drawable.orange_square_dark;
            }
        } else if (color == 1) {
            if (position == 1) {
                return R.drawable.red_square_light;
            } else if (position == 2) {
                return R.drawable.red_square;
            } else {
                return R.drawable.red_square_dark;
            }
        } else if (color == 2) {
            if (position == 1) {
                return R.drawable.blue_square_light;
            } else if (position == 2) {
                return R.drawable.blue_square;
            } else {
                return R.drawable.blue_square_dark;
            }
        } else if (color == 3) {
            if (position == 1) {
                return R.drawable.crimson_square_light;
            } else if (position == 2) {
                return R.drawable.crimson_square;
            } else {
                return R.drawable.crimson_square_dark;
            }
        } else if (color == 4) {
            if (position == 1) {
                return R.drawable.indigo_square_light;
            } else if (position == 2) {
                return R.drawable.indigo_square;
            } else {
                return R.drawable.indigo_square_dark;
            }
        } else if (color == 5) {
            if (position == 1) {
                return R.drawable.purple_square_light;
            } else if (position == 2) {
                return R.drawable.purple_square;
            } else {
                return R.drawable.purple_square_dark;
            }
        } else if (color == 6) {
            if (position == 1) {
                return R.drawable.navy_square_light;
            } else if (position == 2) {
                return R.drawable.navy_square;
            } else {
                return R.drawable.navy_square_dark;
            }
        } else if (color == 7) {
            if (position == 1) {
                return R.drawable.lightblue_square_light;
            } else if (position == 2) {
                return R.drawable.lightblue_square;
            } else {
                return R.drawable.lightblue_square_dark;
            }
        } else if (color == 8) {
            if (position == 1) {
                return R.drawable.darkblue_square_light;
            } else if (position == 2) {
                return R.drawable.darkblue_square;
            } else {
                return R.drawable.darkblue_square_dark;
            }
        } else if (color == 9) {
            if (position == 1) {
                return R.drawable.slateblue_square_light;
            } else if (position == 2) {
                return R.drawable.slateblue_square;
            } else {
                return R.drawable.slateblue_square_dark;
            }
        } else if (color == 10) {
            if (position == 1) {
                return R.drawable.darkgreen_square_light;
            } else if (position == 2) {
                return R.drawable.darkgreen_square;
            } else {
                return R.drawable.darkgreen_square_dark;
            }
        } else if (color == 11) {
            if (position == 1) {
                return R.drawable.green_square_light;
            } else if (position == 2) {
                return R.drawable.green_square;
            } else {
                return R.drawable.green_square_dark;
            }
        } else {
            return R.drawable.red_square;
        }
    }

    public static ColorStateList createTextColorList(Context context) {
        // ColorStateList matches entries in order, so pressed must precede selected and the empty
        // default must come last. Dark styles use white text and light styles black, with blue
        // while pressed in both.
        if (AppSettings.getColorStyle(context) > 8) {
            final int[][] states = {
                    {android.R.attr.state_pressed},  // pressed
                    {android.R.attr.state_selected}, // selected
                    {}                               // normal
            };

            final int[] colors = {
                    Color.BLUE,    // pressed
                    Color.WHITE,   // selected
                    Color.WHITE    // normal
            };

            return new ColorStateList(states, colors);
        } else {
            final int[][] states = {
                    {android.R.attr.state_pressed},  // pressed
                    {android.R.attr.state_selected}, // selected
                    {}                               // normal
            };

            final int[] colors = {
                    Color.BLUE,    // pressed
                    Color.BLACK,   // selected
                    Color.BLACK    // normal
            };

            return new ColorStateList(states, colors);
        }
    }

    public static int getAccentColor(Context context) {
        // Dark styles take shade 1 of row 0; light styles take shade 3 of row 11, whatever the
        // current style is.
        if (AppSettings.getColorStyle(context) > 8) {
            return resolveColor(context, 0, 1);
        } else {
            return resolveColor(context, 11, 3);
        }
    }

    public static void applyTheme(Activity activity) {
        // Only switches to DarkTheme; light styles keep whatever theme the activity already has.
        // setTheme affects only views inflated afterward, so this must run before the activity
        // sets its content view.
        if (AppSettings.getColorStyle(activity) > 8) {
            activity.setTheme(R.style.DarkTheme);
        }
    }

    static void setLogoIcon(Context context, ImageView logo)
    {
        logo.setImageResource(R.drawable.placeholder);
        applyImageAlpha(context, logo, true);
    }

    public static void setHomeIcon(Context context, ImageView imageView)
    {
        imageView.setImageResource(R.drawable.home);
        applyImageAlpha(context, imageView, true);
    }

    public static void setIconResource(Context context, ImageView imageView, int resourceId)
    {
        // Any drawable set through here gets the same style-dependent alpha and inversion as the
        // built-in icons.
        imageView.setImageResource(resourceId);
        applyImageAlpha(context, imageView, true);
    }

    public static void setSettingsIcon(Context context, ImageView imageView)
    {
        // Null views are ignored. Unlike the other icon setters, no alpha or invert filter is
        // applied; dark styles get a separate white drawable instead.
        if (imageView == null)
        {
            return;
        }

        if (AppSettings.getColorStyle(context) > 8) {
            imageView.setImageResource(R.drawable.settings_white);
        } else {
            imageView.setImageResource(R.drawable.settings);
        }
    }

    // Inverse color matrix
    private static final float[] invertMatrix = {
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f
    };
}
