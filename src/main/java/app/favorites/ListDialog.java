/*
 * Builds a themed popup dialog that shows a grid of choices as text buttons, radio buttons,
 * checkboxes, images or a single seek bar, depending on ItemType. Every constructor stores its
 * settings through initState and then inflates and themes the layout in setupViews. Callers then
 * set listeners, fill the grid with one show* method, and finally call show() to size and display
 * the window. Listeners must be set before the show* call, because each item view captures the
 * listener field at creation. Items carry their index as a tag, so one shared click listener can
 * tell which item was picked.
 */
package app.favorites;

import app.config.PlayerUi;
import app.config.ThemeHelper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.mellabex.radionet.R;

public class ListDialog {
    private final int margin = 40;
    /**
     * 255 * 0.67 = 170.85, truncated to 170; used as the background alpha of unselected text items
     * in the plain style, against 200 for the selected one.
     */
    private final int dimAlpha = (int) (255 * 0.67);
    private ScrollView scrollView;
    private GridLayout grid;
    private Dialog dialog;
    private Context context;
    /**
     * Defaults to true, so the six-argument constructor always gets the alt text style.
     */
    private boolean useAltStyle = true;
    /**
     * Zero or less means setupViews gives the title image an alpha of 100.
     */
    private int imageAlpha = 0;
    /**
     * Clamped to at least 1 by initState; it sets the grid's column count and picks the width
     * fractions in show().
     */
    private int columns;
    private TextView actionButton;
    private View rootView;
    private View.OnClickListener clickListener;
    private CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * When true, text items get start-aligned, vertically centered gravity and a wider 15dp start
     * padding.
     */
    private boolean alignCenter = false;
    private ItemType itemType;

    /**
     * In every constructor, initState must run before setupViews, because setupViews reads context
     * and columns; optional fields are assigned before both for the same reason.
     */
    ListDialog(Context context, int res, String title, int columns, ViewGroup viewGroup, ItemType itemType) {
        initState(context, columns, itemType);
        setupViews(res, title, viewGroup);
    }

    ListDialog(Context context, int res, String title, int columns, ViewGroup viewGroup, ItemType itemType, boolean useAltStyle) {
        this.useAltStyle = useAltStyle;
        initState(context, columns, itemType);
        setupViews(res, title, viewGroup);
    }

    public ListDialog(Context context, int res, String title, int columns, ViewGroup viewGroup, ItemType itemType, boolean useAltStyle, int imageAlpha) {
        this.useAltStyle = useAltStyle;
        this.imageAlpha = imageAlpha;
        initState(context, columns, itemType);
        setupViews(res, title, viewGroup);
    }

    ListDialog(Context context, int res, String title, int columns, ViewGroup viewGroup, ItemType itemType, boolean useAltStyle, boolean alignCenter) {
        this.useAltStyle = useAltStyle;
        this.alignCenter = alignCenter;
        initState(context, columns, itemType);
        setupViews(res, title, viewGroup);
    }

    private void setupViews(int res, String title, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater, rootView, grid, scrollView and dialog all stay null, and later
        // show* or show() calls would hit them.
        if (inflater == null) return;

        rootView = inflater.inflate(R.layout.layout_choose_dialog, viewGroup);
        actionButton = rootView.findViewById(R.id.btnAction);
        // The action button and the lnrMain container start hidden; only the RadioButton and
        // CheckBox paths in addItems make them visible again.
        actionButton.setVisibility(View.GONE);


        rootView.findViewById(R.id.lnrMain).setVisibility(View.GONE);
        actionButton.setBackgroundResource(ThemeHelper.getButtonBackgroundId(context, 2));

        TextView textTitle = rootView.findViewById(R.id.txtTitle);
        textTitle.setTextColor(ThemeHelper.getColor(context, 4));
        ThemeHelper.tintTitleText(context, textTitle);
        textTitle.setText(title);

        // A resource id of 0 means no title image: the image view is hidden and the title is
        // centered. Otherwise a positive imageAlpha is used, else 100 of 255.
        if (res != 0) {
            ((ImageView) rootView.findViewById(R.id.imgTitle)).setImageResource(res);
            ((ImageView) rootView.findViewById(R.id.imgTitle)).setImageAlpha(imageAlpha > 0 ? imageAlpha : 100);
        } else {
            rootView.findViewById(R.id.imgTitle).setVisibility(View.GONE);
            textTitle.setGravity(Gravity.CENTER);
        }


        scrollView = rootView.findViewById(R.id.grid_scrollView);
        grid = rootView.findViewById(R.id.gridChoices);

        grid.setAlignmentMode(GridLayout.ALIGN_MARGINS);
        grid.setRowOrderPreserved(true);
        grid.setUseDefaultMargins(true);
        // columns is already clamped, so the grid always has at least one column.
        grid.setColumnCount(columns);
        grid.setScrollbarFadingEnabled(true);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A fully transparent window background leaves only the layout's own background visible
        // around the content.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        // Back press and touches outside both cancel the dialog.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(rootView);

        // The cast requires the inflated root's background to be a GradientDrawable; it is
        // recolored with theme color 1 at alpha level 40.
        GradientDrawable bgShape = (GradientDrawable) rootView.getBackground();
        bgShape.setColor(ThemeHelper.getColorWithAlphaLevel(context, 1, 40));
        rootView.findViewById(R.id.dialog_divider).setBackgroundColor(ThemeHelper.getColorWithAlphaLevel(context, 3, 40));

        actionButton.setBackgroundColor(ThemeHelper.getColorWithAlphaLevel(context, 1, 100));

    }

    /**
     * Only the ImageView item type adds views here; for any other type the loop adds nothing. The
     * selected index gets a highlight background, and -1 highlights none.
     */
    private void addImageItems(final int[] images, boolean[] checkedItems, int selection) {
        GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
        GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
        for (int i = 0; i < images.length; i++) {
            switch (itemType) {
                case ImageView:
                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(images[i]);
                    imageView.setTag(i);
                    if (i == selection) imageView.setBackgroundResource(ThemeHelper.getButtonBackgroundId(context, 3));
                    imageView.setOnClickListener(clickListener);
                    grid.addView(imageView, new GridLayout.LayoutParams(rowSpec, columnSpec));
                    // The size is set after addView, because only then does getLayoutParams return
                    // the params passed in; 65dp applies to both width and height.
                    imageView.getLayoutParams().width = PlayerUi.dpToPx(context, 65);
                    imageView.getLayoutParams().height = PlayerUi.dpToPx(context, 65);
                    break;
            }
        }
    }

    /**
     * Fills the grid according to itemType: one view per string for TextView, RadioButton and
     * CheckBox, or one seek bar that ignores items. The weight of 1 on the specs shares extra grid
     * space evenly between cells.
     */
    private void addItems(final String[] items, boolean[] checkedItems, int selection) {
        GridLayout.Spec rowSpec = GridLayout.spec(0, 1f);
        GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        if (itemType != ItemType.SeekBar) {
            for (int i = 0; i < items.length; i++) {
                switch (itemType) {
                    case TextView:
                        TextView textView = new TextView(context);
                        ThemeHelper.tintTitleText(context, textView);

                        // Alt style: resolveButtonBackground picks a drawable by item index, with
                        // variant 2 for the selected item and 3 for the rest. Only the first nine
                        // items (indexes 0 to 8) get the secondary text tint, and all items are
                        // italic.
                        if (useAltStyle) {
                            if (i == selection)
                                textView.setBackgroundResource(ThemeHelper.resolveButtonBackground(context, i, 2));
                            else
                                textView.setBackgroundResource(ThemeHelper.resolveButtonBackground(context, i, 3));

                            if (i < 9) ThemeHelper.tintSecondaryText(context, textView);

                            textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);

                        } else {
                            // Plain style: the selected item uses button background 3 at alpha
                            // 200; the others use background 1 at the lower dimAlpha of 170, so
                            // they look faded.
                            if (i == selection) {
                                textView.setBackgroundResource(ThemeHelper.getButtonBackgroundId(context, 3));
                                textView.getBackground().setAlpha(200);
                            } else {
                                textView.setBackgroundResource(ThemeHelper.getButtonBackgroundId(context, 1));
                                textView.getBackground().setAlpha(dimAlpha);
                            }
                        }

                        textView.setText(items[i]);
                        // The index tag is how clickListener learns which entry was tapped; for
                        // example, the third string gets tag 2.
                        textView.setTag(i);

                        GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, columnSpec);

                        if (alignCenter) {
                            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            textView.setPadding(PlayerUi.dpToPx(context, 15), PlayerUi.dpToPx(context, 5), PlayerUi.dpToPx(context, 5), PlayerUi.dpToPx(context, 5));
                        } else {
                            textView.setPadding(PlayerUi.dpToPx(context, 5), PlayerUi.dpToPx(context, 5), PlayerUi.dpToPx(context, 5), PlayerUi.dpToPx(context, 5));
                        }

                        textView.setOnClickListener(clickListener);
                        // Fixed 50dp rows; long labels wrap to at most two lines and are then cut
                        // with an ellipsis.
                        textView.setHeight(PlayerUi.dpToPx(context, 50));
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setMaxWidth(100);
                        textView.setMaxLines(2);

                        grid.addView(textView, params);
                        break;

                    // Radio buttons go straight into the grid rather than into a RadioGroup, so
                    // the framework does not uncheck the others; any change is reported only
                    // through checkedListener.
                    case RadioButton:
                        RadioButton radioButton = new RadioButton(context);

                        LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        rparams.setMargins(PlayerUi.dpToPx(context, 15), 0, 0, 0);
                        radioButton.setLayoutParams(rparams);
                        radioButton.setWidth(PlayerUi.dpToPx(context, 350));

                        ThemeHelper.tintRadioText(context, radioButton);
                        radioButton.setBackgroundColor(ThemeHelper.getColorWithAlphaLevel(context, 1, 100));

                        radioButton.setText(items[i]);
                        radioButton.setTag(i);
                        // The check state is set before the listener is attached, so the initial
                        // selection does not fire checkedListener.
                        radioButton.setChecked(selection == i);
                        radioButton.setOnCheckedChangeListener(checkedListener);

                        grid.setPadding(PlayerUi.dpToPx(context, 10), 0, 0, 0);
                        grid.addView(radioButton, new GridLayout.LayoutParams(rowSpec, columnSpec));
                        // The action button becomes a Cancel button wired to the same
                        // clickListener as the items; here it has no index tag, which lets the
                        // listener tell it apart.
                        actionButton.setVisibility(View.VISIBLE);

                        rootView.findViewById(R.id.lnrMain).setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(clickListener);
                        actionButton.setText(context.getResources().getString(android.R.string.cancel));

                        break;

                    case CheckBox:
                        CheckBox checkBox = new CheckBox(context);
                        ThemeHelper.tintCheckBoxDisabled(context, checkBox);

                        LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        cparams.setMargins(PlayerUi.dpToPx(context, 15), 0, 0, 0);
                        checkBox.setLayoutParams(cparams);
                        checkBox.setHeight(PlayerUi.dpToPx(context, 50));
                        checkBox.setWidth(PlayerUi.dpToPx(context, 350));

                        ThemeHelper.tintCheckBoxText(context, checkBox);
                        checkBox.setBackgroundColor(ThemeHelper.getColorWithAlphaLevel(context, 1, 100));

                        checkBox.setText(items[i]);
                        checkBox.setTag(i);

                        // Only when a matching checkedItems entry exists does the box get an
                        // initial state and a listener that writes changes back into the caller's
                        // array in place. For example, unchecking item 0 of {true, false} leaves
                        // {false, false}.
                        if (checkedItems != null && checkedItems.length > i) {
                            checkBox.setChecked(checkedItems[i]);
                            // A final copy of the loop index is needed because the lambda cannot
                            // capture i, which changes each pass.
                            final int lambdaIndex = i;
                            checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                                checkedItems[lambdaIndex] = b;
                            });
                        }
                        // The action button's tag holds the same array, so its click handler can
                        // read the final check states from the clicked view.
                        actionButton.setTag(checkedItems);

                        grid.setPadding(PlayerUi.dpToPx(context, 15), 0, 0, 0);
                        grid.addView(checkBox, new GridLayout.LayoutParams(rowSpec, columnSpec));
                        actionButton.setVisibility(View.VISIBLE);

                        rootView.findViewById(R.id.lnrMain).setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(clickListener);
                        break;
                }
            }
        } else {
            // SeekBar mode adds one bar, rotated 270 degrees to stand vertical, with a range of 0
            // to 100; no change listener is attached here.
            SeekBar seekBar = new SeekBar(context);
            LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rparams.setMargins(PlayerUi.dpToPx(context, 15), 0, 0, 0);
            seekBar.setRotation(270);
            seekBar.setLayoutParams(rparams);
            seekBar.setMax(100);
            grid.setPadding(PlayerUi.dpToPx(context, 10), 0, 0, 0);
            grid.addView(seekBar, new GridLayout.LayoutParams(rowSpec, columnSpec));
            rootView.findViewById(R.id.gridChoices).invalidate();
        }
    }

    private void initState(Context context, int columns, ItemType itemType) {
        this.context = context;
        this.itemType = itemType;
        // Any value below 1, such as 0 or -3, becomes one column.
        if (columns < 1) this.columns = 1;
        else this.columns = columns;
    }

    public void dismiss() {
        // cancel() notifies a cancel listener if one is set and then dismisses the dialog.
        dialog.cancel();
    }

    void setCheckedListener(CompoundButton.OnCheckedChangeListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    void showImages(int[] images, int selection) {
        // Images have no check state, so null is passed for checkedItems.
        addImageItems(images, null, selection);
    }

    void showItems(String[] items) {
        // Selection -1 matches no index, so no item is highlighted or pre-checked.
        addItems(items, null, -1);
    }

    public void showItemsSelected(String[] items, int selection) {
        addItems(items, null, selection);
    }

    void showCheckItems(String[] items, boolean[] checkedItems) {
        // The same array is later updated in place as the boxes are toggled.
        addItems(items, checkedItems, -1);
    }

    public void setClickListener(final View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void show() {
        // MeasureSpec value 0 means UNSPECIFIED, so the scroll view reports the full natural
        // height of its content.
        scrollView.measure(0, 0);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Content taller than two thirds of the screen is capped at half the screen. On a
        // 1920px-tall display the limit is 1280px, so content measuring 1500px becomes 960px tall
        // and scrolls.
        if (scrollView.getMeasuredHeight() > screenHeight / 1.5) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight / 2);
            scrollView.setLayoutParams(params);
        }

        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Width is a share of the screen width: for several columns, 65% in landscape and 95%
            // in portrait; for one column, 45% and 65%. A 1080x1920 portrait screen with one
            // column gives 702px.
            if (columns > 1) {
                layoutParams.width = (int) (screenWidth * (screenWidth > screenHeight ? .65 : .95));
            }
            else {
                layoutParams.width = (int) (screenWidth * (screenWidth > screenHeight ? .45 : .65));
            }
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;

            dialog.getWindow().setAttributes(layoutParams);
        }

        dialog.show();
    }

    /**
     * Each constant carries an int value equal to its declaration position, from 0 to 4.
     */
    public enum ItemType {
        TextView(0),
        RadioButton(1),
        CheckBox(2),
        ImageView(3),
        SeekBar(4);

        final int value;

        ItemType(final int newValue) {
            value = newValue;
        }
    }
}
