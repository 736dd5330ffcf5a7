/*
 * Maps the app's colour-style setting and media-button-style setting to drawable, colour and theme
 * resources, and tints images to match. Most methods read AppSettings.getColorStyle and use it as
 * a row index into the parallel tables ShapesIds, BookmarkIds and ColorIds, each with twelve rows,
 * so a style must lie in 0..11. Styles above 8 form a separate group: they get AppThemeDark, the
 * "_l" drawable variants in several lookups, white selector text and a colour-inverting filter,
 * while styles 0..8 get the plain variants and only a lowered alpha. Media buttons use a second
 * setting that picks a row of MediaButtonsIds, with MediaButtonKindEnum values as column indexes.
 */
package com.mellabex.radionet.classes;

import app.config.AppSettings;
import app.config.AppHelper;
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

import com.mellabex.radionet.R;

public class UIColors {
    /**
     * Alpha on the 0..255 scale of Drawable.setAlpha, given to tinted images under styles above 8;
     * styles 0..8 use 120 instead.
     */
    final static int Alfa4Material = 200;
    final static int Alfa4Material_l = 80;
    /**
     * Each constant's value is the column index of that button in MediaButtonsIds and
     * MediaButtonsLIds, so the order of the seven drawables in every row must match these values.
     */
    public static enum MediaButtonKindEnum {
        Previous(0), Play(1), Pause(2), Next(3), VolDown(4), VolUp(5), Close(6);
        private final int val;
        MediaButtonKindEnum(int val) {this.val = val;}
        public int getValue() {return val;}
    }
    /**
     * Indexed directly by the colour style, so the order of entries must match the style numbering
     * used by ColorIds and BookmarkIds.
     */
    private static final int [] ShapesIds = new int [] {R.drawable.shape_azure, R.drawable.shape_cyan, R.drawable.shape_wheat, R.drawable.shape_snow, R.drawable.shape_orchid, R.drawable.shape_seagreen,
            R.drawable.shape_antiquewhite, R.drawable.shape_burlywood, R.drawable.shape_darkolivegreen, R.drawable.shape_gray, R.drawable.shape_royalblue, R.drawable.shape_darkgreen};
    private static final int [] BookmarkIds =  new int [] {R.drawable.ic_bookmark_azure, R.drawable.ic_bookmark_cyan, R.drawable.ic_bookmark_wheat, R.drawable.ic_bookmark_snow, R.drawable.ic_bookmark_orchid, R.drawable.ic_bookmark_seagreen,
            R.drawable.ic_bookmark_antiquewhite, R.drawable.ic_bookmark_burlywood, R.drawable.ic_bookmark_darkolivegreen, R.drawable.ic_bookmark_gray, R.drawable.ic_bookmark_royalblue, R.drawable.ic_bookmark_darkgreen};
    /**
     * Single-row table of "_l" button drawables, used in place of MediaButtonsIds row 0 when the
     * colour style is above 8.
     */
    private static final int [][] MediaButtonsLIds =  new int [][] {
            {R.drawable.vol_previous_0_l, R.drawable.vol_play_0_l, R.drawable.vol_pause_0_l, R.drawable.vol_next_0_l, R.drawable.vol_down_0_l, R.drawable.vol_up_0_l, R.drawable.vol_close_0_l},
            };
    /**
     * Rows are indexed by the media-button style setting (0..7) and columns by
     * MediaButtonKindEnum; in every row the Close column holds the same drawable.
     */
    private static final int [][] MediaButtonsIds =  new int [][] {
            {R.drawable.vol_previous_0, R.drawable.vol_play_0, R.drawable.vol_pause_0, R.drawable.vol_next_0, R.drawable.vol_down_0, R.drawable.vol_up_0, R.drawable.vol_close_0},
            {R.drawable.vol_previous, R.drawable.vol_play, R.drawable.vol_pause, R.drawable.vol_next, R.drawable.vol_down, R.drawable.vol_up, R.drawable.vol_close_0},
            {R.drawable.vol_previous_1, R.drawable.vol_play_1, R.drawable.vol_pause_1, R.drawable.vol_next_1, R.drawable.vol_down_1, R.drawable.vol_up_1, R.drawable.vol_close_0},
            {R.drawable.vol_previous_2, R.drawable.vol_play_2, R.drawable.vol_pause_2, R.drawable.vol_next_2, R.drawable.vol_down_2, R.drawable.vol_up_2, R.drawable.vol_close_0},
            {R.drawable.vol_previous_3, R.drawable.vol_play_3, R.drawable.vol_pause_3, R.drawable.vol_next_3, R.drawable.vol_down_3, R.drawable.vol_up_3, R.drawable.vol_close_0},
            {R.drawable.vol_previous_4, R.drawable.vol_play_4, R.drawable.vol_pause_4, R.drawable.vol_next_4, R.drawable.vol_down_4, R.drawable.vol_up_4, R.drawable.vol_close_0},
            {R.drawable.vol_previous_5, R.drawable.vol_play_5, R.drawable.vol_pause_5, R.drawable.vol_next_5, R.drawable.vol_down_5, R.drawable.vol_up_5, R.drawable.vol_close_0},
            {R.drawable.vol_previous_6, R.drawable.vol_play_6, R.drawable.vol_pause_6, R.drawable.vol_next_6, R.drawable.vol_down_6, R.drawable.vol_up_6, R.drawable.vol_close_0},
    };
    /**
     * Twelve rows indexed by colour style, each with four shades; callers pass a 1-based shade
     * number, so colorNum 3 reads column 2.
     */
    private static final int [][] ColorIds =  new int [][] {
            {R.color.Azure1, R.color.Azure2, R.color.Azure3, R.color.Azure4},
            {R.color.Cyan1, R.color.Cyan2, R.color.Cyan3, R.color.Cyan4},
            {R.color.Wheat1, R.color.Wheat2, R.color.Wheat3, R.color.Wheat4},
            {R.color.Snow1, R.color.Snow2, R.color.Snow3, R.color.Snow4},
            {R.color.Orchid1, R.color.Orchid2, R.color.Orchid3, R.color.Orchid4},
            {R.color.Seagreen1, R.color.Seagreen2, R.color.Seagreen3, R.color.Seagreen4},
            {R.color.AntiqueWhite1, R.color.AntiqueWhite2, R.color.AntiqueWhite3, R.color.AntiqueWhite4},
            {R.color.Burlywood1, R.color.Burlywood2, R.color.Burlywood3, R.color.Burlywood4},
            {R.color.DarkOliveGreen1, R.color.DarkOliveGreen2, R.color.DarkOliveGreen3, R.color.DarkOliveGreen4},
            {R.color.Gray1, R.color.Gray2, R.color.Gray3, R.color.Gray4},
            {R.color.Indigo1, R.color.Indigo2, R.color.Indigo3, R.color.Indigo4},
            {R.color.DarkGreen1, R.color.DarkGreen2, R.color.DarkGreen3, R.color.DarkGreen4},
    };
    /**
     * A 4x5 ColorMatrix: each RGB channel becomes 255 minus its value while alpha is kept, so a
     * dark icon turns light and a light one dark.
     */
    private static final float[] COLOR_FILTER_NEGATIVE = new float[] {
            -1.0f,     0,     0,    0, 255, // red
            0, -1.0f,     0,    0, 255, // green
            0,     0, -1.0f,    0, 255, // blue
            0,     0,     0, 1.0f,   0  // alpha
    };

    /**
     * The colour style indexes ShapesIds directly with no range check, so it must be 0..11.
     */
    public static int GetShapeByStyle(Context ctx){
        int style = AppSettings.getColorStyle(ctx);
        return ShapesIds[style];
    }

    /**
     * For styles above 8 the drawable gets the inverting matrix and, if asked, alpha 200;
     * otherwise it only gets alpha 120 when asked. It changes the passed drawable and returns
     * nothing, so the caller must draw that same instance.
     */
    public static void correctionDrawableByTheme(Context mContext, Drawable drawable, boolean setAlpha) {
        int style = AppSettings.getColorStyle(mContext);
        if(style > 8) {
            if(setAlpha) drawable.setAlpha(Alfa4Material);
            drawable.setColorFilter(new ColorMatrixColorFilter(COLOR_FILTER_NEGATIVE));
        }else{
            if(setAlpha) drawable.setAlpha(120);
        }
    }

    /**
     * Same rule as correctionDrawableByTheme, applied to an ImageView through its image alpha and
     * colour filter.
     */
    private static void correctionImageByTheme(Context mContext, ImageView imageView, boolean setAlpha) {
        int style = AppSettings.getColorStyle(mContext);
        if(style > 8) {
            if(setAlpha) imageView.setImageAlpha(Alfa4Material);
            imageView.setColorFilter(new ColorMatrixColorFilter(COLOR_FILTER_NEGATIVE));
        }else{
            if(setAlpha) imageView.setImageAlpha(120);
        }
    }

    /**
     * Like GetShapeByStyle, the style indexes BookmarkIds directly and must be 0..11.
     */
    public static int getBookmarkByStyle(Context ctx){
        int style = AppSettings.getColorStyle(ctx);
        return BookmarkIds[style];
    }

    /**
     * Resolves a shade for the current colour style; the three-argument overload does the
     * clamping.
     */
    public static int getColorByStyle(Context ctx, int colorNum) {
        return getColorByStyle(ctx, -1, colorNum);
    }

    /**
     * A style of -1 means the current setting. colorNum 0 becomes 1 and anything above the row
     * length becomes that length, so with four shades 7 reads column 3; colorNum must not be
     * negative, since that index is not clamped.
     */
    static int getColorByStyle(Context ctx, int style, int colorNum) {
        int cs = ((style == -1) ? AppSettings.getColorStyle(ctx) : style);
        if(colorNum == 0) colorNum = 1;
        else if(colorNum > ColorIds[cs].length) colorNum = ColorIds[cs].length;
        return ctx.getResources().getColor(ColorIds[cs][(colorNum-1)]);
    }

    public static int getColorByStyleWithOpacity(Context ctx, int colorNum) {
        return getColorByStyleWithOpacity(ctx, colorNum, -1);
    }

    /**
     * An opacity of -1 takes the widget opacity setting passed through AppHelper.scaleByFive. For
     * a positive op, the first "ff" in the colour's string resource is replaced by the hex for
     * 100-op percent, e.g. op 20 gives 80 and "CC", and the result is parsed; op 0 or less returns
     * the opaque colour from getColorByStyle. Here colorNum is not clamped, so it must be 1..4.
     */
    public static int getColorByStyleWithOpacity(Context ctx, int colorNum, int opacity) {
        int op = ((opacity == -1) ? AppHelper.scaleByFive(AppSettings.getWidgetColorOpacity(ctx)) : opacity);
        if(op > 0){
            int cs = AppSettings.getColorStyle(ctx);
            String str_color = ctx.getResources().getString (ColorIds[cs][(colorNum-1)]);
            str_color = str_color.replaceFirst("ff", ConvertPercent2HexOpacity(100-op));
            return Color.parseColor(str_color);
        }else{
            return getColorByStyle(ctx, colorNum);
        }
    }

    /**
     * Maps a percentage to a two-digit hex alpha; only multiples of five from 0 to 100 have an
     * entry, and any other value falls back to "FF".
     */
    private static String ConvertPercent2HexOpacity(int percent){
        switch (percent){
            case 0: return "00";
            case 5: return "0D";
            case 10: return "1A";
            case 15: return "26";
            case 20: return "33";
            case 25: return "40";
            case 30: return "4D";
            case 35: return "59";
            case 40: return "66";
            case 45: return "73";
            case 50: return "80";
            case 55: return "8C";
            case 60: return "99";
            case 65: return "A6";
            case 70: return "B3";
            case 75: return "BF";
            case 80: return "CC";
            case 85: return "D9";
            case 90: return "E6";
            case 95: return "F2";
            case 100: return "FF";
        }
        return "FF";
    }

    public static int getColorIDByStyle(Context ctx, int colorNum) {
        return getColorIDByStyle(ctx, -1, colorNum);
    }

    /**
     * Returns the colour resource ID rather than the resolved colour; unlike getColorByStyle it
     * does no clamping, so colorNum must be 1..4.
     */
    private static int getColorIDByStyle(Context ctx, int style, int colorNum) {
        int cs = ((style == -1) ? AppSettings.getColorStyle(ctx) : style);
        return ColorIds[cs][(colorNum-1)];
    }

    /**
     * The two icons swap meaning at the style-8 threshold: for styles above 8 a true flag gets the
     * "_l" icon, for lower styles a false flag does.
     */
    public static int getFavoriteImageResourceIdByCurrentScheme(Context context, boolean IsTrue) {
        int style = AppSettings.getColorStyle(context);
        return (style > 8 ? (IsTrue ? R.drawable.ic_action_favorite_l: R.drawable.ic_action_favorite) :
                (IsTrue ? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_l));
    }

    /**
     * Ignores the media-button style setting and always reads row 0, taking the "_l" row instead
     * for styles above 8.
     */
    public static int getMediaBasicButtonResourceId(Context context, MediaButtonKindEnum buttonKind){
        int buttonId;
        int style = AppSettings.getColorStyle(context);
        if(style > 8) {
            buttonId = MediaButtonsLIds[0][buttonKind.getValue()];
        }else {
            buttonId = MediaButtonsIds[0][buttonKind.getValue()];
        }
        return buttonId;
    }

    /**
     * The "_l" row is used only when the media-button style is 0 and the colour style is above 8;
     * otherwise the media-button style indexes MediaButtonsIds, so it must be 0..7.
     */
    public static int getMediaButtonBySelectedScheme(Context context, MediaButtonKindEnum buttonKind){
        return ( (AppSettings.getColorStyle(context) > 8 &&
                AppSettings.getMediaButtonsStyle(context)==0) ? MediaButtonsLIds[0][buttonKind.getValue()] :
                MediaButtonsIds[AppSettings.getMediaButtonsStyle(context)][buttonKind.getValue()]);
    }

    /**
     * Returns the Play drawable of every media-button style, one per MediaButtonsIds row, so index
     * i matches style i; entry 0 is the "_l" variant for colour styles above 8.
     */
    public static int[] getMediaButtonPlays(Context context){
        int[] buttonIds = new int[MediaButtonsIds.length];
        for (int i = 0; i < MediaButtonsIds.length; i++) {
            buttonIds[i] = (i==0 && AppSettings.getColorStyle(context) > 8) ? MediaButtonsLIds[i][1] : MediaButtonsIds[i][1];
        }
        return buttonIds;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the pressed entry must be added
     * before the empty set, which matches every state. For media-button style 0 the pressed image
     * is the other variant of the normal one; for other styles both entries use the same drawable,
     * so pressing shows no change.
     */
    public static StateListDrawable getMediaStatesButtonBySelectedScheme(Context context, MediaButtonKindEnum buttonKind){
        StateListDrawable SLD = new StateListDrawable();
        if(AppSettings.getMediaButtonsStyle(context) == 0) {
            if (AppSettings.getColorStyle(context) > 8) {
                SLD.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(MediaButtonsIds[0][buttonKind.getValue()]));
                SLD.addState(new int[]{}, context.getResources().getDrawable(MediaButtonsLIds[0][buttonKind.getValue()]));
            } else {
                SLD.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(MediaButtonsLIds[0][buttonKind.getValue()]));
                SLD.addState(new int[]{}, context.getResources().getDrawable(MediaButtonsIds[0][buttonKind.getValue()]));
            }
        }else{
            SLD.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(MediaButtonsIds[AppSettings.getMediaButtonsStyle(context)][buttonKind.getValue()]));
            SLD.addState(new int[]{}, context.getResources().getDrawable(MediaButtonsIds[AppSettings.getMediaButtonsStyle(context)][buttonKind.getValue()]));
        }
        return SLD;
    }

    public static int getNoteImageResourceID(Context ctx){
        return ((AppSettings.getColorStyle(ctx) > 8) ? R.drawable.ic_music_note_l : R.drawable.ic_music_note);
    }

    public static int getSelectorColorByStyle(Context ctx, int colorNum) {
        return getSelectorColorByStyle(ctx, -1, colorNum);
    }

    /**
     * A style of -1 means the current setting. For styles 0..11, colorNum 1 and 2 pick their own
     * selector and any other value picks the third; a style outside 0..11 gets selector_list_1_2.
     */
    public static int getSelectorColorByStyle(Context ctx, int style, int colorNum) {
        int cs = ((style == -1) ? AppSettings.getColorStyle(ctx) : style);

        if (cs == 0) {
            if (colorNum == 1) {
                return R.drawable.selector_list_0_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_0_2;
            } else {
                return R.drawable.selector_list_0_3;
            }
        } else if (cs == 1) {
            if (colorNum == 1) {
                return R.drawable.selector_list_1_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_1_2;
            } else {
                return R.drawable.selector_list_1_3;
            }
        }  else if (cs == 2) {
            if (colorNum == 1) {
                return R.drawable.selector_list_2_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_2_2;
            } else {
                return R.drawable.selector_list_2_3;
            }
        } else if (cs == 3) {
            if (colorNum == 1) {
                return R.drawable.selector_list_3_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_3_2;
            } else {
                return R.drawable.selector_list_3_3;
            }
        } else if (cs == 4) {
            if (colorNum == 1) {
                return R.drawable.selector_list_4_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_4_2;
            } else {
                return R.drawable.selector_list_4_3;
            }

        } else if (cs == 5) {
            if (colorNum == 1) {
                return R.drawable.selector_list_5_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_5_2;
            } else {
                return R.drawable.selector_list_5_3;
            }
        } else if (cs == 6) {
            if (colorNum == 1) {
                return R.drawable.selector_list_6_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_6_2;
            } else {
                return R.drawable.selector_list_6_3;
            }
        } else if (cs == 7) {
            if (colorNum == 1) {
                return R.drawable.selector_list_7_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_7_2;
            } else {
                return R.drawable.selector_list_7_3;
            }

        } else if (cs == 8) {
            if (colorNum == 1) {
                return R.drawable.selector_list_8_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_8_2;
            } else {
                return R.drawable.selector_list_8_3;
            }

        } else if (cs == 9) {
            if (colorNum == 1) {
                return R.drawable.selector_list_9_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_9_2;
            } else {
                return R.drawable.selector_list_9_3;
            }

        } else if (cs == 10) {
            if (colorNum == 1) {
                return R.drawable.selector_list_10_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_10_2;
            } else {
                return R.drawable.selector_list_10_3;
            }
        } else if (cs == 11) {
            if (colorNum == 1) {
                return R.drawable.selector_list_11_1;
            } else if (colorNum == 2) {
                return R.drawable.selector_list_11_2;
            } else {
                return R.drawable.selector_list_11_3;
            }
        }
        return R.drawable.selector_list_1_2;
    }

    /**
     * ColorStateList also takes the first matching state set: pressed text is blue, while selected
     * and default text are white for styles above 8 and black otherwise.
     */
    public static ColorStateList getSelectorTextColor(Context context) {
        ColorStateList colorStateList;
        if (AppSettings.getColorStyle(context) > 8) {
            colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_selected},
                            new int[]{}
                    },
                    new int[]{
                            Color.BLUE,
                            Color.WHITE,
                            Color.WHITE
                    }
            );
        } else {
            colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_selected},
                            new int[]{}
                    },
                    new int[]{
                            Color.BLUE,
                            Color.BLACK,
                            Color.BLACK
                    }
            );
        }
        return colorStateList;
    }

    /**
     * Styles above 8 use shade 1 of ColorIds row 0; all others use shade 3 of row 11, whatever the
     * current style is.
     */
    public static int getTextColorByCurrentScheme(Context context) {
        return (AppSettings.getColorStyle(context) > 8) ? getColorByStyle(context, 0, 1) : getColorByStyle(context, 11, 3);
    }

    /**
     * Switches to AppThemeDark only for styles above 8 and otherwise keeps the theme already set;
     * since setTheme does not restyle views already created, this must run before the activity
     * inflates its layout.
     */
    public static void onActivityCreateSetTheme(Activity activity){
        if(AppSettings.getColorStyle(activity) > 8){
            activity.setTheme(R.style.AppThemeDark);
        }
    }

    static void setCloseImageResource(Context context, ImageView ieImageView) {
        ieImageView.setImageResource(R.drawable.icon_close);
        correctionImageByTheme(context, ieImageView, true);
    }

    public static void setDiceImageResource(Context context, ImageView ieImageView) {
        ieImageView.setImageResource(R.drawable.ic_dice);
        correctionImageByTheme(context, ieImageView, true);
    }

    /**
     * The image is set before tinting, so the filter and alpha apply to the view that now shows
     * this resource.
     */
    public static void setImageResource(Context context, ImageView ieImageView, int idResource) {
        ieImageView.setImageResource(idResource);
        correctionImageByTheme(context, ieImageView, true);
    }

    /**
     * Does nothing for a null view; picks the "_l" icon for styles above 8 and applies no tint.
     */
    public static void setListSDImageResource(Context context, ImageView ieImageView) {
        if(ieImageView != null) {
            if(AppSettings.getColorStyle(context) > 8){
                ieImageView.setImageResource(R.drawable.ic_action_sd_storage_l);
            }else {
                ieImageView.setImageResource(R.drawable.ic_action_sd_storage);
            }
        }
    }

    public static void setListTypeImageResource(Context context, ImageView ieImageView) {
        setListTypeImageResource(context, ieImageView, false);
    }

    /**
     * The icon shows the other layout: the grid icon while the list is not a grid and the bullets
     * icon while it is. forFolder reads isFListAsGrid instead of isListAsGrid.
     */
    public static void setListTypeImageResource(Context context, ImageView ieImageView, boolean forFolder) {
        if(forFolder){
            if(!AppSettings.isFListAsGrid(context))   ieImageView.setImageResource(R.drawable.list_grid);
            else                                            ieImageView.setImageResource(R.drawable.list_bullets);
        }else{
            if(!AppSettings.isListAsGrid(context))    ieImageView.setImageResource(R.drawable.list_grid);
            else                                            ieImageView.setImageResource(R.drawable.list_bullets);
        }
        correctionImageByTheme(context, ieImageView, true);
    }

    /**
     * Unlike setListTypeImageResource, this picks the "_l" drawables for styles above 8 and
     * applies no filter or alpha.
     */
    public static void setListTypeImageResource_(Context context, ImageView ieImageView, boolean forFolder) {
        if(forFolder){
            if(!AppSettings.isFListAsGrid(context))   ieImageView.setImageResource((AppSettings.getColorStyle(context) > 8) ? R.drawable.list_grid_l : R.drawable.list_grid);
            else                                            ieImageView.setImageResource((AppSettings.getColorStyle(context) > 8) ? R.drawable.list_bullets_l: R.drawable.list_bullets);
        }else{
            if(!AppSettings.isListAsGrid(context))    ieImageView.setImageResource((AppSettings.getColorStyle(context) > 8) ? R.drawable.list_grid_l : R.drawable.list_grid);
            else                                            ieImageView.setImageResource((AppSettings.getColorStyle(context) > 8) ? R.drawable.list_bullets_l : R.drawable.list_bullets);
        }
    }

    public static void setNoteImageResource(Context context, ImageView ieImageView) {
        ieImageView.setImageResource(R.drawable.ic_music_note);
        correctionImageByTheme(context, ieImageView, true);
    }

    public static void setSubDirImageResource(Context context, ImageView ieImageView) {
        ieImageView.setImageResource(R.drawable.ic_subdirectory);
        correctionImageByTheme(context, ieImageView, true);
    }

    /**
     * Styles above 8 get shade 3 of ColorIds row 0; other styles fall through to
     * setTextColorLightTheme, which uses shade 3 of row 9.
     */
    public static void setTextColorIfDarkTheme(Context context, TextView ieTextView) {
        if(AppSettings.getColorStyle(context) > 8){ ieTextView.setTextColor(getColorByStyle(context, 0, 3)); }
        else{ setTextColorLightTheme(context, ieTextView); }
    }

    public static void setTextColorLightTheme(Context context, TextView ieTextView) { ieTextView.setTextColor(getColorByStyle(context, 9, 3)); }

    /**
     * Changes the colour only for styles above 8, using shade 3 of row 5; for other styles the
     * checkbox keeps its current colour. The RadioButton overload follows the same rule.
     */
    public static void setTextColorIfDarkTheme(Context context, CheckBox ieCheckBox) {
        if(AppSettings.getColorStyle(context) > 8){ ieCheckBox.setTextColor(getColorByStyle(context, 5, 3)); }
    }

    public static void setTextColorLightTheme(Context context, CheckBox ieCheckBox) { ieCheckBox.setTextColor(getColorByStyle(context, 9, 3)); }

    public static void setTextColorIfDarkTheme(Context context, RadioButton ieRadioButton) {
        if(AppSettings.getColorStyle(context) > 8){ ieRadioButton.setTextColor(getColorByStyle(context, 5, 3)); }
    }
}
