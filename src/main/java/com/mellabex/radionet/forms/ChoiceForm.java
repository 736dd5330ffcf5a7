/*
 * Builds and shows a cancelable choice dialog that lays options out in a grid as text cells, check
 * boxes, radio buttons, images or a single seek bar. A constructor stores the settings and
 * inflates the dialog shell. SetClickListener and SetCheckedChangeListener must be called before
 * SetChoiseItems, because each item copies the listener field at the moment it is created.
 * ShowForm then sizes the window to the screen and displays it. Item views carry their index as
 * tag, and for check boxes the action button carries the caller's boolean array, which the boxes
 * update in place.
 */
package com.mellabex.radionet.forms;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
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
import com.mellabex.radionet.classes.UIColors;
import com.mellabex.radionet.classes.UIUtils;

public class ChoiceForm
{
    /**
     * Kind of control SetChoiseItems creates for every item; getValue exposes the fixed int code
     * given to each constant.
     */
    public enum ChoiceFormTypeControlEnum
    {
        TextView(0),
        RadioButton(1),
        CheckBox(2),
        ImageView(3),
        SeekBar(4);

        final int value;

        ChoiceFormTypeControlEnum(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    private Dialog m_dialog;
    private GridLayout m_DialogGrid;
    private View m_DialogLayout;
    private CompoundButton.OnCheckedChangeListener m_CheckedChangeListener;
    /**
     * Set once in _ChoiceForm and read by SetChoiseItems to choose which control each item
     * becomes.
     */
    private ChoiceFormTypeControlEnum m_TypeControls;
    private ScrollView m_ScrollView;
    /**
     * Always at least 1; drives both the grid's column count and the window width rule in
     * ShowForm.
     */
    private int m_ColumnCount;
    private Context ThisContext;
    private View.OnClickListener m_ClickListener;
    /**
     * When true, text items use per-index selectors and italic text; when false, one plain
     * selector with drawable alpha.
     */
    private boolean m_Colored = true;
    /**
     * Alpha from 0 to 255 for the title icon; 0 or less falls back to 100 in InitForm.
     */
    private int _Alfa4Material = 0;
    private boolean m_TextCentered = false;
    /**
     * Action button under the grid, hidden until check box or radio button items are added; for
     * check boxes its tag is the value array.
     */
    private TextView TButton;

    /**
     * Opacity handed to UIColors for the dialog and title backgrounds.
     */
    private final int m_Opacity = 40;
    /**
     * Drawable alpha for unselected plain text cells; the selected cell gets 30 more, 200 out of
     * 255.
     */
    private final int m_OpacityTV = 170;

    /**
     * Shortest form: colored text items without the start-aligned text, title icon at alpha 100.
     */
    ChoiceForm (Context context, int idDrawable, String Title, int columnCount, ViewGroup parent, ChoiceFormTypeControlEnum TypeControl)
    {
        _ChoiceForm(context, columnCount, TypeControl);
        InitForm(idDrawable, Title, parent);
    }

    ChoiceForm (Context context, int idDrawable, String Title, int columnCount, ViewGroup parent, ChoiceFormTypeControlEnum TypeControl, boolean Colored)
    {
        m_Colored = Colored;
        _ChoiceForm(context, columnCount, TypeControl);
        InitForm(idDrawable, Title, parent);
    }

    /**
     * Extra fields are assigned before InitForm because InitForm reads _Alfa4Material when it sets
     * the title icon.
     */
    public ChoiceForm (Context context, int idDrawable, String Title, int columnCount, ViewGroup parent, ChoiceFormTypeControlEnum TypeControl, boolean Colored, int Alpha)
    {
        m_Colored = Colored;
        _Alfa4Material = Alpha;
        _ChoiceForm(context, columnCount, TypeControl);
        InitForm(idDrawable, Title, parent);
    }

    ChoiceForm (Context context, int idDrawable, String Title, int columnCount, ViewGroup parent, ChoiceFormTypeControlEnum TypeControl, boolean Colored, boolean TextCentered)
    {
        m_Colored = Colored;
        m_TextCentered = TextCentered;
        _ChoiceForm(context, columnCount, TypeControl);
        InitForm(idDrawable, Title, parent);
    }

    /**
     * Inflates the dialog shell, sets up the title, grid and action button, and wraps the layout
     * in a transparent, title-less Dialog that closes on back or on a touch outside. It must run
     * after _ChoiceForm because it reads ThisContext and m_ColumnCount. With no inflater service
     * it returns before any view or dialog is created.
     */
    private void InitForm(int idDrawabe, String Title, ViewGroup parent)
    {
        LayoutInflater inflater;
        inflater = (LayoutInflater) ThisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        m_DialogLayout = inflater.inflate(R.layout.form_choice, parent);
        TButton = m_DialogLayout.findViewById(R.id.FormChoice_Button);
        // The button and its separator stay hidden; SetChoiseItems shows them only for check box
        // and radio button items.
        TButton.setVisibility(View.GONE);
        m_DialogLayout.findViewById(R.id.FormChoice_ButtonSeparator).setVisibility(View.GONE);
        TButton.setBackgroundResource(UIColors.getSelectorColorByStyle(ThisContext, 2));
        TextView TVTitle = m_DialogLayout.findViewById(R.id.FormChoice_Title);
        TVTitle.setTextColor(UIColors.getColorByStyle(ThisContext, 4));
        UIColors.setTextColorIfDarkTheme(ThisContext, TVTitle);
        TVTitle.setText(Title);
        // A zero resource id means no icon: the image is hidden and the title text is centred
        // instead.
        if (idDrawabe != 0)
        {
            ((ImageView)m_DialogLayout.findViewById(R.id.FormChoice_TitleImage)).setImageResource(idDrawabe);
            ((ImageView)m_DialogLayout.findViewById(R.id.FormChoice_TitleImage)).setImageAlpha(_Alfa4Material > 0 ? _Alfa4Material : 100);
        }
        else
        {
            m_DialogLayout.findViewById(R.id.FormChoice_TitleImage).setVisibility(View.GONE);
            TVTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        }
        m_ScrollView = m_DialogLayout.findViewById(R.id.FormChoice_ScrollView);
        m_DialogGrid = m_DialogLayout.findViewById(R.id.FormChoice_Grid);
        // Margin-based alignment with default margins spaces the items; preserved row order keeps
        // them in the order they are added.
        m_DialogGrid.setAlignmentMode(GridLayout.ALIGN_MARGINS);
        m_DialogGrid.setRowOrderPreserved(true);
        m_DialogGrid.setUseDefaultMargins(true);
        m_DialogGrid.setColumnCount(m_ColumnCount);
        m_DialogGrid.setScrollbarFadingEnabled(true);
        m_dialog = new Dialog(ThisContext);
        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background shape show through.
        if (m_dialog.getWindow() != null)
            m_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        m_dialog.setCancelable(true);
        m_dialog.setCanceledOnTouchOutside(true);
        // The colouring after this casts the root background to GradientDrawable, so form_choice's
        // root must use a shape drawable or a ClassCastException is thrown.
        m_dialog.setContentView(m_DialogLayout);

        ((GradientDrawable) m_DialogLayout.getBackground()).setColor(UIColors.getColorByStyleWithOpacity(ThisContext, 1, m_Opacity));
        m_DialogLayout.findViewById(R.id.FormChoice_LLTitle).setBackgroundColor(UIColors.getColorByStyleWithOpacity(ThisContext, 3, m_Opacity));
        TButton.setBackgroundColor(UIColors.getColorByStyleWithOpacity(ThisContext, 1, 100));
    }

    /**
     * Adds one ImageView per resource id, and only for the ImageView control type; other types add
     * nothing here. Both specs are UNDEFINED, so GridLayout places items row by row across
     * m_ColumnCount columns: 7 images in 3 columns give rows of 3, 3 and 1. Only the item whose
     * index equals Selection gets the highlight background; -1 highlights none.
     */
    private void SetChoiseItems(int[] IDImageRes, boolean[] DetectTypesValues, int Selection)
    {
        GridLayout.Spec heightSpec = GridLayout.spec(GridLayout.UNDEFINED);
        GridLayout.Spec GSpec = GridLayout.spec(GridLayout.UNDEFINED);
        GridLayout.LayoutParams layoutParams;
        final int Count = IDImageRes.length;
        for (int i = 0; i < Count; ++i)
        {
            switch (m_TypeControls)
            {
                case ImageView:
                    ImageView TempImageView = new ImageView(ThisContext);
                    TempImageView.setImageResource(IDImageRes[i]);
                    TempImageView.setTag(i);
                    if (i == Selection)
                        TempImageView.setBackgroundResource(UIColors.getSelectorColorByStyle(ThisContext, 3));
                    TempImageView.setOnClickListener(m_ClickListener);
                    layoutParams = new GridLayout.LayoutParams(heightSpec, GSpec);
                    m_DialogGrid.addView(TempImageView, layoutParams);
                    // Each cell is fixed at 65dp square by editing the params that addView
                    // attached.
                    TempImageView.getLayoutParams().width = UIUtils.getDPI(ThisContext, 65);
                    TempImageView.getLayoutParams().height = UIUtils.getDPI(ThisContext, 65);
                    break;
            }
        }
    }

    /**
     * Adds one control per string for TextView, CheckBox or RadioButton, or a single seek bar when
     * the type is SeekBar, in which case Items is not read. The column spec pins every item to
     * column 0 with weight 1 and the row spec is UNDEFINED, so each item takes the next row and
     * strings stack in one column. Selection is the index to mark; -1 marks none.
     */
    private void SetChoiseItems(String[] Items, boolean[] DetectTypesValues, int Selection)
    {
        GridLayout.Spec GSpec = GridLayout.spec(0, 1f);
        GridLayout.Spec heightSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        GridLayout.LayoutParams layoutParams;
        if (m_TypeControls != ChoiceFormTypeControlEnum.SeekBar)
        {
            final int Count = Items.length;
            for (int i = 0; i < Count; ++i)
            {
                TextView TView;
                CheckBox CBox;
                RadioButton RButton;
                LinearLayout.LayoutParams linearParams;
                switch (m_TypeControls)
                {
                    case TextView:
                        TView = new TextView(ThisContext);
                        UIColors.setTextColorIfDarkTheme(ThisContext, TView);
                        if (m_Colored)
                        {
                            // Colored mode picks the selector by item index, with a different
                            // variant for the selected item.
                            if (i == Selection)
                                TView.setBackgroundResource(UIColors.getSelectorColorByStyle(ThisContext, i, 2));
                            else
                                TView.setBackgroundResource(UIColors.getSelectorColorByStyle(ThisContext, i, 3));
                            // Only the first nine items, indices 0 to 8, get the light-theme text
                            // colour.
                            if (i < 9)
                                UIColors.setTextColorLightTheme(ThisContext, TView);
                            TView.setTypeface(TView.getTypeface(), Typeface.ITALIC);
                        }
                        else
                        {
                            // Plain mode uses two selectors, and the higher alpha makes the
                            // selected cell more opaque.
                            if (i == Selection)
                            {
                                TView.setBackgroundResource(UIColors.getSelectorColorByStyle(ThisContext, 3));
                                TView.getBackground().setAlpha(m_OpacityTV + 30);
                            }
                            else
                            {
                                TView.setBackgroundResource(UIColors.getSelectorColorByStyle(ThisContext, 1));
                                TView.getBackground().setAlpha(m_OpacityTV);
                            }
                        }
                        TView.setText(Items[i]);
                        TView.setTag(i);
                        layoutParams = new GridLayout.LayoutParams(heightSpec, GSpec);
                        // The flag gives start-aligned, vertically centred text with a 15dp left
                        // inset; otherwise padding is 5dp on every side.
                        if (m_TextCentered)
                        {
                            TView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            TView.setPadding(UIUtils.getDPI(ThisContext, 15), UIUtils.getDPI(ThisContext, 5), UIUtils.getDPI(ThisContext, 5), UIUtils.getDPI(ThisContext, 5));
                        }
                        else
                            TView.setPadding(UIUtils.getDPI(ThisContext, 5), UIUtils.getDPI(ThisContext, 5), UIUtils.getDPI(ThisContext, 5), UIUtils.getDPI(ThisContext, 5));
                        TView.setOnClickListener(m_ClickListener);
                        TView.setHeight(UIUtils.getDPI(ThisContext, 50));
                        // Long labels are cut to at most two lines, with an ellipsis at the end.
                        TView.setEllipsize(TextUtils.TruncateAt.END);
                        TView.setMaxWidth(100);
                        TView.setMaxLines(2);
                        m_DialogGrid.addView(TView, layoutParams);
                        break;
                    case CheckBox:
                        CBox = new CheckBox(ThisContext);
                        UIColors.setTextColorLightTheme(ThisContext, CBox);
                        linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        linearParams.setMargins(UIUtils.getDPI(ThisContext, 15), 0, 0, 0);
                        CBox.setLayoutParams(linearParams);
                        CBox.setHeight(UIUtils.getDPI(ThisContext, 50));
                        CBox.setWidth(UIUtils.getDPI(ThisContext, 350));
                        UIColors.setTextColorIfDarkTheme(ThisContext, CBox);
                        CBox.setBackgroundColor(UIColors.getColorByStyleWithOpacity(ThisContext, 1, 100));
                        CBox.setText(Items[i]);
                        CBox.setTag(i);
                        // A box is wired to the array only when the array has an entry for its
                        // index; each listener writes its own slot, keeping the caller's array in
                        // step with the boxes.
                        if (DetectTypesValues != null && DetectTypesValues.length > i)
                        {
                            CBox.setChecked(DetectTypesValues[i]);
                            final int Index = i;
                            CBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                {
                                    DetectTypesValues[Index] = isChecked;
                                }
                            });
                        }
                        // The button carries the array as its tag so the shared click listener can
                        // read the results; this setup repeats for every box with the same effect.
                        TButton.setTag(DetectTypesValues);
                        m_DialogGrid.setPadding(UIUtils.getDPI(ThisContext, 15), 0, 0, 0);
                        layoutParams = new GridLayout.LayoutParams(heightSpec, GSpec);
                        m_DialogGrid.addView(CBox, layoutParams);
                        TButton.setVisibility(View.VISIBLE);
                        m_DialogLayout.findViewById(R.id.FormChoice_ButtonSeparator).setVisibility(View.VISIBLE);
                        TButton.setOnClickListener(m_ClickListener);
                        break;
                    // Radio buttons sit directly in the grid, not in a RadioGroup, so nothing here
                    // unchecks the others; that is left to m_CheckedChangeListener. The action
                    // button becomes a system Cancel button.
                    case RadioButton:
                        RButton = new RadioButton(ThisContext);
                        linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        linearParams.setMargins(UIUtils.getDPI(ThisContext, 15), 0, 0, 0);
                        RButton.setLayoutParams(linearParams);
                        RButton.setWidth(UIUtils.getDPI(ThisContext, 350));
                        UIColors.setTextColorIfDarkTheme(ThisContext, RButton);
                        RButton.setBackgroundColor(UIColors.getColorByStyleWithOpacity(ThisContext, 1, 100));
                        RButton.setText(Items[i]);
                        RButton.setTag(i);
                        RButton.setChecked(Selection == i);
                        RButton.setOnCheckedChangeListener(m_CheckedChangeListener);
                        m_DialogGrid.setPadding(UIUtils.getDPI(ThisContext, 10), 0, 0, 0);
                        layoutParams = new GridLayout.LayoutParams(heightSpec, GSpec);
                        m_DialogGrid.addView(RButton, layoutParams);
                        TButton.setVisibility(View.VISIBLE);
                        m_DialogLayout.findViewById(R.id.FormChoice_ButtonSeparator).setVisibility(View.VISIBLE);
                        TButton.setOnClickListener(m_ClickListener);
                        TButton.setText(ThisContext.getResources().getString(android.R.string.cancel));
                        break;
                }
            }
        }
        else
        {
            // A single seek bar with range 0 to 100, turned 270 degrees so it stands upright.
            SeekBar MyVolumePicker = new SeekBar(ThisContext);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearParams.setMargins(UIUtils.getDPI(ThisContext, 15), 0, 0, 0);
            MyVolumePicker.setRotation(270);
            MyVolumePicker.setLayoutParams(linearParams);
            MyVolumePicker.setMax(100);
            m_DialogGrid.setPadding(UIUtils.getDPI(ThisContext, 10), 0, 0, 0);
            layoutParams = new GridLayout.LayoutParams(heightSpec, GSpec);
            m_DialogGrid.addView(MyVolumePicker, layoutParams);
            m_DialogLayout.findViewById(R.id.FormChoice_Grid).invalidate();
        }
    }

    /**
     * Stores the context, the control type and the column count, clamping zero or negative counts
     * to 1 so the grid and ShowForm get a usable value.
     */
    private void _ChoiceForm(Context context, int columnCount, ChoiceFormTypeControlEnum TypeControl)
    {
        ThisContext = context;
        if (columnCount < 1)
            m_ColumnCount = 1;
        else
            m_ColumnCount = columnCount;
        m_TypeControls = TypeControl;
    }

    /**
     * cancel() also dismisses the dialog, so any cancel listener on it runs as well.
     */
    public void CloseForm()
    {
        m_dialog.cancel();
    }

    /**
     * Must be set before SetChoiseItems, because radio buttons take the listener when they are
     * created.
     */
    void SetCheckedChangeListener (CompoundButton.OnCheckedChangeListener CheckedChangeListener)
    {
        m_CheckedChangeListener = CheckedChangeListener;
    }

    /**
     * These overloads pass null for the value array and, where no selection is given, -1 so that
     * no item is marked.
     */
    void SetChoiseItems(int[] IDImageRes, int Selection)
    {
        this.SetChoiseItems(IDImageRes, null, Selection);
    }

    void SetChoiseItems(String[] Items)
    {
        this.SetChoiseItems(Items, null, -1);
    }

    public void SetChoiseItems(String[] Items, int Selection)
    {
        this.SetChoiseItems(Items, null, Selection);
    }

    /**
     * The array is both input, for the initial checks, and output, updated as the boxes change.
     */
    void SetChoiseItems(String[] Items, boolean[] DetectTypesValues)
    {
        this.SetChoiseItems(Items, DetectTypesValues, -1);
    }

    /**
     * Used by text and image items and by the action button; must be set before SetChoiseItems,
     * since items take the field when created.
     */
    public void SetClickListener (View.OnClickListener ClickListener)
    {
        m_ClickListener = ClickListener;
    }

    /**
     * Measures the scroll area with unspecified specs to get its natural height, caps it if it is
     * too tall, sets the window width from the screen size and the column count, then shows the
     * dialog.
     */
    public void ShowForm()
    {
        LinearLayout.LayoutParams params;
        m_ScrollView.measure(0,0);
        WindowManager wm = (WindowManager) ThisContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Content taller than two thirds of the screen is shrunk to half the screen: on a screen
        // 1920 px tall the limit is 1280, so a measured 1400 becomes 960.
        if (m_ScrollView.getMeasuredHeight() > height / 1.5)
        {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 2);
            m_ScrollView.setLayoutParams(params);
        }
        if (m_dialog.getWindow() != null)
        {
            Window window = m_dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Forms with several columns get a wider window, and landscape (width > height) uses
            // smaller fractions. For example, on a portrait screen 1080 px wide one column gives
            // 702 px and several give 1026.
            if (m_ColumnCount > 1)
            {
                wlp.width = (int) (width * (width > height ? 0.65 : 0.95));
            }
            else
            {
                wlp.width = (int) (width * (width > height ? 0.45 : 0.65));
            }
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            wlp.gravity = Gravity.CENTER;
            m_dialog.getWindow().setAttributes(wlp);
        }
        m_dialog.show();
    }
}
