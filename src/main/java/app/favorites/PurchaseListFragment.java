/*
 * Dialog fragment that lists the subscription products held in BillingManager.productDetails, one
 * row per product showing its price and a plan label. onCreateView keeps the inflater for
 * onViewCreated, which builds the rows and tags each with its ProductDetails. Tapping a row hands
 * that object to the target fragment, if one is set, and closes the dialog. resizeWindow runs on
 * every resume and configuration change, so the window ends at 80% of the display width with
 * wrap-content height.
 */
package app.favorites;

import app.config.BillingManager;
import app.config.ToastUtils;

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

import com.android.billingclient.api.ProductDetails;
import com.mellabex.radionet.R;

import java.util.ArrayList;
import java.util.Objects;

public class PurchaseListFragment extends DialogFragment {

    private LayoutInflater inflater;

    private void resizeWindow() {
        Dialog dialog = getDialog();
        // There is no dialog when the fragment is not shown as a dialog, so there is nothing to
        // resize.
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        Point point = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(point);
        // For example, a 1080px-wide display gives an 864px-wide window.
        window.setLayout((int) (point.x * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    private void onItemClicked(View view) {
        ProductDetails productDetails = (ProductDetails) view.getTag();

        // The target fragment must implement OnPurchaseSelectedListener, or this cast throws. With
        // no target the callback is skipped, but the dialog still closes.
        OnPurchaseSelectedListener purchaseListener = (OnPurchaseSelectedListener) getTargetFragment();
        if (purchaseListener != null) {
            purchaseListener.onPurchaseSelected(productDetails);
        }
        dismiss();
    }

    public static PurchaseListFragment newInstance() {
        return new PurchaseListFragment();
    }

    @Override
    public void onResume() {
        resizeWindow();
        super.onResume();
    }

    @Override
    public void onViewCreated(View dialogView, Bundle savedInstanceState) {
        super.onViewCreated(dialogView, savedInstanceState);

        LinearLayout lnrProductItems = dialogView.findViewById(R.id.lnrProductItems);
        // Clearing first keeps rows from piling up when the view is created again.
        lnrProductItems.removeAllViews();

        try {
            // With an empty product list no rows are added, but the window attributes are still
            // updated.
            if (BillingManager.productDetails.size() > 0) {

                String[] items = this.getResources().getStringArray(R.array.expirationPlan);

                for (ProductDetails item : (ArrayList<ProductDetails>) BillingManager.productDetails) {
                    View view = this.inflater.inflate(R.layout.layout_item_product, lnrProductItems, false);

                    ((TextView) view.findViewById(R.id.txtItemPrice)).setText(item.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice().replaceAll("\\s+", ""));

                    // The billing period is an ISO 8601 duration: P3M, P6M and P1Y map to
                    // items[1], items[2] and items[3], and any other period, such as P1M, falls
                    // back to items[0]. The string array therefore needs at least four entries.
                    String item_leng = item.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();
                    String item_string = items[0];
                    if (item_leng.equalsIgnoreCase("P3M"))
                        item_string = items[1];
                    else if (item_leng.equalsIgnoreCase("P6M"))
                        item_string = items[2];
                    else if (item_leng.equalsIgnoreCase("P1Y"))
                        item_string = items[3];
                    ((TextView) view.findViewById(R.id.txtItemExpiredate)).setText(item_string);

                    view.setTag(item);

                    lnrProductItems.addView(view);

                    view.setOnClickListener(v -> onItemClicked(v));
                }
            }

            // A missing dialog throws here and ends in the catch below. These attributes apply
            // first, but onResume runs later and its resizeWindow sets the final 80% width and
            // wrap-content height.
            Dialog dialog = getDialog();
            Objects.requireNonNull(dialog);
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(layoutParams);
            }
        } catch (Exception e) {
            ToastUtils.showToastRes(dialogView.getContext(), R.string.purchase_no_results);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeWindow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because onViewCreated inflates each product row with it.
        this.inflater = inflater;
        return inflater.inflate(R.layout.layout_dialog_purchase_search, container);
    }

    public interface OnPurchaseSelectedListener {
        void onPurchaseSelected(ProductDetails item);
    }
}
