/*
 * Feeds the fixed global_settings string array into a spinner, using the platform's activated list
 * item layout as the row TextView. Callers move the highlight by writing selectedPosition, which
 * the dropdown reads each time a row is drawn.
 */
package app.picker;

import app.config.ThemeHelper;
import com.mellabex.radionet.R;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

// A string list array adapter for a dropdown menu which highlights the selected item
public class StringListAdapter extends ArrayAdapter {
    private final Context context;
    // the device's smallest width in dp, used to switch some text to a smaller size on narrow
    // screens.
    private final int screenWidthDp;

    // the row highlighted in the dropdown list
    public int selectedPosition = 0;

    public StringListAdapter(Context ctx) {
        super(
                ctx,
                android.R.layout.simple_list_item_activated_1,
                ctx.getResources().getStringArray(R.array.global_settings));
        context = ctx;
        screenWidthDp = ctx.getResources().getConfiguration().smallestScreenWidthDp;
    }

	/*
     * Highlights the selected row with its background and accent text colour.
     */

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        // Both branches set background and text color, so a recycled convertView never keeps the
        // highlight of an earlier position.
        if (position == selectedPosition) {
            view.setBackgroundResource(
                    ThemeHelper.getButtonBackgroundId(context, 3));
            view.setTextColor(ThemeHelper.getAccentColor(context));
        } else {
            view.setBackgroundResource(
                    ThemeHelper.getButtonBackgroundId(context, 1));
            view.setTextColor(ThemeHelper.createTextColorList(context));
        }

        // getDimension returns pixels, hence COMPLEX_UNIT_PX; screenWidthDp is fixed per adapter,
        // so every row gets the same size and recycled rows stay consistent.
        if (screenWidthDp <= 400)
            view.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_size_caption));
        return view;
    }

    // single line to prevent text overlapping
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setSingleLine();

        // Same 400 dp cut-off as the dropdown rows, so the closed spinner matches the open list.
        if (screenWidthDp <= 400)
            view.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_size_caption));
        return view;
    }
}
