/*
 * Supplies spinner rows for a country picker, choosing each row's flag from the country id that
 * CountryIndex reports for that list position. The highlighted row is the position CountryIndex
 * gives for the shared AppHelper.selectedCountryId, so that value must be set before rows are
 * drawn. The closed spinner replaces the row text with the flag image, while the open list keeps
 * the name with the flag beside it.
 */
package app.picker;

import app.config.AppHelper;
import app.config.CountryIndex;
import app.config.ScaledImageSpan;
import app.config.ThemeHelper;
import com.mellabex.radionet.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

// A dropdown adapter which puts flag icons next to country names in each dropdown list item.
// The selected item gets a highlighted background.
// getView() shows only the flag of the current item by spanning it over a placeholder character.
public class DropDownIconAdapter extends ArrayAdapter {
    private final Context context;
    // the device's smallest width in dp
    private final int screenWidthDp;
    // background resources for the selected row and for the other rows
    private final int selectedBackground;
    private final int normalBackground;

    public DropDownIconAdapter(Context ctx, int txtViewResourceId, List objects) {
        super(ctx, txtViewResourceId, objects);
        context = ctx;
        screenWidthDp = ctx.getResources().getConfiguration().smallestScreenWidthDp;
        // Both background ids are resolved once here and reused for every row.
        normalBackground = ThemeHelper.getButtonBackgroundId(ctx, 1);
        selectedBackground = ThemeHelper.getButtonBackgroundId(ctx, 3);
    }

    // Maps a list position to the flag drawable of its country id.
    private int getImageId(int index) {
        int imageId;

        // Ids are matched one by one; any id without its own branch, such as 14 or 16, gets
        // flag_cz, the same drawable as id 2.
        int countryId = CountryIndex.getIdByPosition(context, index);

        if (countryId == 0) {
            imageId = R.drawable.flag_intl;
        } else if (countryId == 1) {
            imageId = R.drawable.flag_bg;
        } else if (countryId == 2) {
            imageId = R.drawable.flag_cz;
        } else if (countryId == 3) {
            imageId = R.drawable.flag_dk;
        } else if (countryId == 4) {
            imageId = R.drawable.flag_de;
        } else if (countryId == 5) {
            imageId = R.drawable.flag_ee;
        } else if (countryId == 6) {
            imageId = R.drawable.flag_es;
        } else if (countryId == 7) {
            imageId = R.drawable.flag_gr;
        } else if (countryId == 8) {
            imageId = R.drawable.flag_fr;
        } else if (countryId == 9) {
            imageId = R.drawable.flag_ie;
        } else if (countryId == 10) {
            imageId = R.drawable.flag_il;
        } else if (countryId == 11) {
            imageId = R.drawable.flag_ar;
        } else if (countryId == 12) {
            imageId = R.drawable.flag_kp;
        } else if (countryId == 13) {
            imageId = R.drawable.flag_nl;
        } else if (countryId == 15) {
            imageId = R.drawable.flag_ro;
        } else if (countryId == 17) {
            imageId = R.drawable.flag_at;
        } else if (countryId == 19) {
            imageId = R.drawable.flag_it;
        } else if (countryId == 20) {
            imageId = R.drawable.flag_ug;
        } else if (countryId == 25) {
            imageId = R.drawable.flag_za;
        } else if (countryId == 43) {
            imageId = R.drawable.flag_pt;
        } else if (countryId == 53) {
            imageId = R.drawable.flag_tr;
        } else if (countryId == 54) {
            imageId = R.drawable.flag_ru;
        } else if (countryId == 66) {
            imageId = R.drawable.flag_cn;
        } else if (countryId == 81) {
            imageId = R.drawable.flag_nz;
        } else {
            imageId = R.drawable.flag_cz;
        }
        return imageId;
    }

    // Prepares display of spinner drop down list (adds flag icons)
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        // Set on every call, because super may hand back a recycled convertView that still shows
        // another country's flag.
        view.setCompoundDrawablesWithIntrinsicBounds(getImageId(position), 0, 0, 0);
        // Converts 10 dp to pixels for the current screen, e.g. 20 px at density 2.0, truncated by
        // the int cast.
        view.setCompoundDrawablePadding(
                (int)
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                10,
                                context.getResources().getDisplayMetrics()));
        // Sets background colour to selected if this is the current country
        if (position == CountryIndex.getPositionById(context, AppHelper.selectedCountryId)) {
            // The selected position is looked up again for every row, so a changed
            // AppHelper.selectedCountryId shows on the next redraw; both branches set a background
            // because a recycled row may still carry the one from its earlier position.
            view.setBackgroundResource(selectedBackground);
        } else {
            view.setBackgroundResource(normalBackground);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources res = context.getResources();
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The flag is loaded without a theme and handed to ScaledImageSpan with an empty string
        // and 100; the resulting text fully replaces the country name that super set.
        Drawable flag = ResourcesCompat.getDrawable(res, getImageId(position), null);
        ScaledImageSpan span = new ScaledImageSpan(flag, "", 100);
        SpannableString ss = new SpannableString("w"); // the span needs a character to cover
        // The span covers index 0 to 1, exactly the one placeholder character, with no span flags.
        ss.setSpan(span, 0, 1, 0);
        view.setText(ss);

        return view;
    }
}
