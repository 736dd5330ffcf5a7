/*
 * Dialog that lists the subscription options already loaded into
 * InAppBillingClientUtils.SkuDetailsList, one row per item showing its price and a period label.
 * Tapping a row hands its SkuDetails to the target fragment through SelectSkuListener and closes
 * the dialog. correctSize keeps the window at 80% of the display width; it runs on resume and on
 * every configuration change.
 */
package com.mellabex.radionet.forms;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.SkuDetails;
import com.mellabex.radionet.R;
import com.mellabex.radionet.classes.InAppBillingClientUtils;

import java.util.Objects;

public class PremiumDialogFragment extends DialogFragment {

    private LayoutInflater _inflater;

    /**
     * Does nothing while no dialog exists; for example, a display 1080 px wide gives a window 864
     * px wide, with the height wrapping the content.
     */
    private void correctSize() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            Point point = new Point();
            window.getWindowManager().getDefaultDisplay().getSize(point);
            double A = (double) point.x;
            int width = (int) (A * (double) 0.8);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    public static PremiumDialogFragment newInstance() {
        return new PremiumDialogFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        correctSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that onViewCreated can inflate one row per subscription.
        _inflater = inflater;
        return inflater.inflate(R.layout.view_subtractions, container);
    }

    @Override
    public void onResume() {
        this.correctSize();
        super.onResume();
    }

    public interface SelectSkuListener {
        void onSelectSku(SkuDetails skuDetails);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout LLSubPeriods = view.findViewById(R.id.LLSubPeriods);
        // Cleared first so that only the generated rows remain.
        LLSubPeriods.removeAllViews();
        View WhatIsNewView;
        TextView TVPrice;
        TextView TVPeriod;
        String PurchasePeriod;
        if (InAppBillingClientUtils.SkuDetailsList.size() > 0) {
            String NameSubPeriod;
            String[] DescPeriods = this.getResources().getStringArray(R.array.expirationPlan);
            for (SkuDetails skuDetails : InAppBillingClientUtils.SkuDetailsList) {
                // Any period other than P3M, P6M or P1Y (ISO 8601 durations) keeps the first
                // label, so the expirationPlan array needs at least four entries.
                NameSubPeriod = DescPeriods[0];
                WhatIsNewView = _inflater.inflate(R.layout.view_subtraction_period, LLSubPeriods, false);
                TVPrice = WhatIsNewView.findViewById(R.id.TVSubPrice);
                // Whitespace matched by \s is stripped from the formatted price, so "1 234"
                // becomes "1234".
                TVPrice.setText(skuDetails.getPrice().replaceAll("\\s+", ""));
                PurchasePeriod = skuDetails.getSubscriptionPeriod();
                if (PurchasePeriod.equalsIgnoreCase("P3M")) {
                    NameSubPeriod = DescPeriods[1];
                } else if (PurchasePeriod.equalsIgnoreCase("P6M")) {
                    NameSubPeriod = DescPeriods[2];
                } else if (PurchasePeriod.equalsIgnoreCase("P1Y")) {
                    NameSubPeriod = DescPeriods[3];
                }
                TVPeriod = WhatIsNewView.findViewById(R.id.TVSubPeriod);
                TVPeriod.setText(NameSubPeriod);
                WhatIsNewView.setTag(skuDetails);
                LLSubPeriods.addView(WhatIsNewView);
                // The row reads its SkuDetails back from its tag; the target fragment must
                // implement SelectSkuListener or the cast throws, and with no target the dialog
                // just closes.
                WhatIsNewView.setOnClickListener(view1 -> {
                    SkuDetails skuDetails1 = (SkuDetails) view1.getTag();
                    SelectSkuListener selectSkuListener = (SelectSkuListener) this.getTargetFragment();
                    if (selectSkuListener != null) {
                        selectSkuListener.onSelectSku(skuDetails1);
                    }
                    dismiss();
                });
            }
        }
        // Throws if the fragment is shown without a dialog. The full-screen size set here is
        // replaced by correctSize in onResume, which runs later in the lifecycle.
        Dialog dialog = Objects.requireNonNull(this.getDialog());
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }
}
