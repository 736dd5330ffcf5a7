/*
 * Supplies a country picker whose open list shows each country name with its flag and whose closed
 * view shows only the flag. Each row position is turned into a country id through CountriesList,
 * and that id picks the flag drawable. The open list also reads AppHelper.selectedCountryId on
 * every bind to decide which row gets the highlighted background.
 */
package com.mellabex.radionet.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import com.mellabex.radionet.classes.CountriesList;
import app.config.ScaledImageSpan;
import com.mellabex.radionet.classes.UIColors;

import java.util.List;

public class CountryArrayAdapter extends ArrayAdapter<String> {
    private final int smallestScreenWidthDp;
    private final int selectorColorByStyle1;
    private final int selectorColorByStyle3;
    private final Context ThisContext;

    public CountryArrayAdapter(@NonNull Context context, int resource, @NonNull List<String> objects) {
        super(context, resource, objects);
        ThisContext = context;
        smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        // Both row backgrounds are looked up once here and reused on every bind: style 3 marks the
        // selected country and style 1 is used for all other rows.
        selectorColorByStyle1 = UIColors.getSelectorColorByStyle(context, 1);
        selectorColorByStyle3 = UIColors.getSelectorColorByStyle(context, 3);
    }

    /**
     * Maps a list position to a country id and then to a flag. Ids without a case fall through to
     * the return below, so 14, 16 or any unknown id shows the USA flag.
     */
    private int getFlagByPosition(int position) {
        int countryId = CountriesList.getIDByPosition(ThisContext, position);
        switch (countryId) {
        case 0:
            return R.drawable.f_russia;
        case 1:
            return R.drawable.f_israel;
        case 2:
            return R.drawable.f_usa;
        case 3:
            return R.drawable.f_england;
        case 4:
            return R.drawable.f_germany;
        case 5:
            return R.drawable.f_india;
        case 6:
            return R.drawable.f_italy;
        case 7:
            return R.drawable.f_spain;
        case 8:
            return R.drawable.f_france;
        case 9:
            return R.drawable.f_ukraine;
        case 10:
            return R.drawable.f_latvia;
        case 11:
            return R.drawable.f_belarus;
        case 12:
            return R.drawable.f_turkey;
        case 13:
            return R.drawable.f_poland;
        case 15:
            return R.drawable.f_kazakhstan;
        case 17:
            return R.drawable.f_belgium;
        case 19:
            return R.drawable.f_czech;
        case 20:
            return R.drawable.f_portugal;
        case 25:
            return R.drawable.f_switzerland;
        case 43:
            return R.drawable.f_brazil;
        case 53:
            return R.drawable.f_mexico;
        case 54:
            return R.drawable.f_canada;
        case 66:
            return R.drawable.f_australia;
        case 81:
            return R.drawable.f_uzbekistan;
        }
        return R.drawable.f_usa;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setCompoundDrawablesWithIntrinsicBounds(getFlagByPosition(position), 0, 0, 0);
        // Converts 10 dp to pixels for the gap between flag and text. For example, a display
        // density of 2.0 gives a 20 px gap.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ThisContext.getResources().getDisplayMetrics());
        view.setCompoundDrawablePadding(dp);

        // The highlight is worked out again on each bind from the global selected id. The adapter
        // keeps no selection of its own.
        if (position == CountriesList.getPositionByID(ThisContext, AppHelper.selectedCountryId)) {
            view.setBackgroundResource(selectorColorByStyle3);
        } else {
            view.setBackgroundResource(selectorColorByStyle1);
        }

        return view;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The closed view replaces the row's text with an image span, so it shows the flag without
        // the country name.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        Drawable flag = ResourcesCompat.getDrawable(ThisContext.getResources(), getFlagByPosition(position), null);
        ScaledImageSpan flagIcon = new ScaledImageSpan(flag, "", 100);
        // The single placeholder character gives the span something to cover; the span over 0..1
        // draws the flag in its place.
        SpannableString sText = new SpannableString("w");
        sText.setSpan(flagIcon, 0, 1, 0);
        textView.setText(sText);
        return textView;
    }
}
