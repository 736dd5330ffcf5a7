/*
 * Drives a spinner over the global_settings string array. In the open list, the row whose index
 * equals SelectedSourceIndex gets the style-3 background and the scheme text colour, and every
 * other row gets style 1. Both the closed and the open views switch to a smaller text size on
 * screens whose smallest width is 400 dp or less.
 */
package com.mellabex.radionet.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mellabex.radionet.R;
import com.mellabex.radionet.classes.UIColors;

/**
 * Adapter over the fixed string array global_settings. It highlights one chosen row in the
 * drop-down.
 */
public class FListSourceArrayAdapter extends ArrayAdapter<String> {
    /**
     * Set from outside and read on every drop-down bind. It starts at 0, so the first entry is
     * highlighted until a caller changes it.
     */
    public int SelectedSourceIndex;
    private Context ThisContext;
    private int smallestScreenWidthDp;

    public FListSourceArrayAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_activated_1, context.getResources().getStringArray(R.array.global_settings));
        SelectedSourceIndex = 0;
        ThisContext = context;
        smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        if (position == SelectedSourceIndex) {
            // Colours are fetched from UIColors on each bind rather than cached, so a scheme
            // change shows on the next bind.
            view.setBackgroundResource(UIColors.getSelectorColorByStyle(ThisContext, 3));
            view.setTextColor(UIColors.getTextColorByCurrentScheme(ThisContext));
        } else {
            view.setBackgroundResource(UIColors.getSelectorColorByStyle(ThisContext, 1));
            view.setTextColor(UIColors.getSelectorTextColor(ThisContext));
        }

        // Uses the device's smallest width. For example, 360 dp gets text_size_12 and 600 dp keeps
        // the layout's default size.
        if (smallestScreenWidthDp <= 400) {
            // getDimension returns pixels, so the unit passed is PX, not SP.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThisContext.getResources().getDimension(R.dimen.text_size_12));
        }

        return view;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Keeps the closed spinner to one line however long the entry is.
        view.setSingleLine();
        if (smallestScreenWidthDp <= 400) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThisContext.getResources().getDimension(R.dimen.text_size_12));
        }
        return view;
    }
}
