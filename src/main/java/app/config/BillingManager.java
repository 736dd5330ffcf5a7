/*
 * Connects to the Play Billing library, works out which of four fixed subscription products the
 * user holds, records that, and starts purchase flows. startBillingConnection builds the shared
 * static client and queries owned subscriptions. It passes them to handlePurchases and writes one
 * boolean per product id into the "RadioNetSettings" preferences. It then loads ProductDetails
 * into productDetails, which initiatePurchase needs: a purchase started before that load reports
 * the item as not found. Later purchase updates go to the PurchasesUpdatedListener the caller
 * supplies.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.mellabex.radionet.service.RadioNetService;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;


public abstract class BillingManager  {

    /**
     * Shared client, replaced by startBillingConnection and by purchaseSubscription when it is not
     * ready; it must be built by one of them before any other method here uses it.
     */
    private static BillingClient  billingClient;
    /**
     * Product ids this class recognises; a position in this list is the index passed between
     * handlePurchases and onPurchaseAcknowledged, and each id is also the preferences key of its
     * subscribed flag.
     */
    private static final ArrayList subscriptionIds = new ArrayList() {
        {
            add("com.mellabex.radionet.subscription_1month");
            add("com.mellabex.radionet.subscription_3months");
            add("com.mellabex.radionet.subscription_6months");
            add("com.mellabex.radionet.subscription_year");
        }
    };
    /**
     * ProductDetails from the last successful, non-empty query; onProductDetailsResponse replaces
     * the whole list and initiatePurchase searches it by product id.
     */
    public static ArrayList productDetails = new ArrayList();

    static ArrayList getSubscriptionIds() {
        return subscriptionIds;
    }

    static BillingClient getBillingClient() {
        return BillingManager.billingClient;
    }

    /**
     * These package-level wrappers let code outside this class reach the private steps below
     * without changing what they do.
     */
    static void reloadProducts() {
        BillingManager.queryProductDetails();
    }

    static void launchPurchase(String subscriptionId, Activity activity) {
        BillingManager.initiatePurchase(subscriptionId, activity);
    }
    static void updateSubscriptionState(String subscriptionId, boolean isSubscribed, Context context) {
        BillingManager.saveSubscriptionState(subscriptionId, isSubscribed, context);
    }

    /**
     * Premium is cleared first and set back to true only when the owned-purchase query returns a
     * known product, so a failed setup or a disconnect leaves the user non-premium until the next
     * call.
     */
    public static void startBillingConnection(Activity activity, PurchasesUpdatedListener billingPurchaseListener) {
        PlayerUi.logInfo("Admob.Connection", "start");
        AppSettings.setPremium(activity, false);

        // enablePendingPurchases lets PENDING purchases be delivered; handlePurchases answers them
        // with a message and grants nothing.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(billingPurchaseListener)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                PlayerUi.logInfo("Admob.Connection", "SetupFinished");
                int responseCode = billingResult.getResponseCode();
                // The owned list is queried only on OK; any other code is logged and no flag
                // changes.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    PlayerUi.logInfo("Admob.Connection", "ResponseCode.OK");
                    BillingManager.getBillingClient().queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                            (queryResult, productList) -> {
                                // Non-empty results are first verified and acknowledged by
                                // handlePurchases, which may save flags of its own before the loop
                                // below overwrites them.
                                if (productList.size() > 0) {
                                    handlePurchases(productList, activity);
                                }

                                //Make entries false for the subscriptions which aren't in the list or aren't Purchased
                                ArrayList subscribedIndexes = new ArrayList();
                                if (productList.size() > 0) {
                                    // Each known id on a purchase gets its flag from whether that
                                    // purchase is PURCHASED. Example: only the 3-month product is
                                    // owned and purchased, so index 1 is saved true.
                                    for (Purchase purchase : (List<Purchase>) productList) {
                                        for (String skuInList : (List<String>) purchase.getProducts()) {
                                            int index = BillingManager.getSubscriptionIds().indexOf(skuInList);
                                            if (index > -1) {
                                                AppSettings.setPremium(activity, true);
                                                subscribedIndexes.add(index);
                                                BillingManager.updateSubscriptionState((String) BillingManager.getSubscriptionIds().get(index), (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED), activity);
                                            }
                                        }
                                    }
                                    for (int i = 0; i < BillingManager.getSubscriptionIds().size(); i++) {
                                        // subscribedIndexes holds boxed Integers, and contains(i)
                                        // boxes i the same way, so the match works. In the example
                                        // above, indexes 0, 2 and 3 are saved false.
                                        if (!subscribedIndexes.contains(i)) {
                                            BillingManager.updateSubscriptionState((String) BillingManager.getSubscriptionIds().get(i), false, activity);
                                        }
                                    }
                                } else {
                                    // An empty owned list clears every flag.
                                    for (String subscriptionId : (ArrayList<String>) BillingManager.getSubscriptionIds()) {
                                        BillingManager.updateSubscriptionState(subscriptionId, false, activity);
                                    }
                                }
                                // The notification comes only after all flags are written. The
                                // product reload that follows is what fills productDetails for
                                // later purchases.
                                RadioNetService.notifySubscription();
                                BillingManager.reloadProducts();
                            }
                    );
                } else {
                    PlayerUi.logErrorIfNotBlank("Admob.Connection", billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only notifies; nothing here reconnects, and the stored flags keep
                // their last values.
                PlayerUi.logInfo("Admob.Connection", "onBillingServiceDisconnected");
                RadioNetService.notifySubscription();
            }
        });
    }

    /**
     * Launches at once when the shared client is ready. Otherwise it builds and connects a new
     * client with the given listener and launches only after setup reports OK, showing the debug
     * message in a toast on failure. The new client does not reload productDetails, so the launch
     * relies on details from an earlier query.
     */
    public static void purchaseSubscription(Activity activity, String orderSku, PurchasesUpdatedListener billingPurchaseListener) {
        PlayerUi.logInfo("Admob.Purchase", "start");
        if (BillingManager.billingClient.isReady()) {
            BillingManager.launchPurchase(orderSku, activity);
        } else {
            BillingManager.billingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(billingPurchaseListener)
                    .build();

            BillingManager.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        BillingManager.launchPurchase(orderSku, activity);
                    } else {
                        ToastUtils.showMessage(activity.getApplicationContext(), "Error: " + billingResult.getDebugMessage());
                    }
                }

                // A disconnect during this attempt does nothing, so no purchase is launched.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    public static BillingClient getActiveBillingClient() {
        return billingClient;
    }

    /**
     * Both accessors open the same "RadioNetSettings" file in private mode through the application
     * context, so flags written by the editor are the ones isSubscribed reads.
     */
    private static SharedPreferences.Editor getSettingsEditor(Context context) {
        return context.getApplicationContext().getSharedPreferences("RadioNetSettings", 0).edit();
    }

    private static SharedPreferences getSettings(Context context) {
        return context.getApplicationContext().getSharedPreferences("RadioNetSettings", 0);
    }

    /**
     * Builds one subs-type entry per known id. Details are queried only when the client reports
     * subscriptions as supported; otherwise productDetails keeps its previous contents.
     */
    private static void queryProductDetails() {
        PlayerUi.logInfo("Admob.getProductDetails", "start");
        List<String> productIds = new ArrayList(BillingManager.subscriptionIds);

        //Product Details
        ArrayList products = new ArrayList();
        for (String productId: productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("subs").build());
        }
        QueryProductDetailsParams.Builder queryProductDetailsBuilder = QueryProductDetailsParams.newBuilder();
        queryProductDetailsBuilder.setProductList(products);

        BillingResult billingResult = billingClient.isFeatureSupported("subscriptions");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsBuilder.build(),
                    (billingResult1, productDetailsList) -> onProductDetailsResponse(billingResult1, productDetailsList)
            );
        }
    }

    private static boolean isSubscribed(String subscriptionId, Context context) {
        return BillingManager.getSettings(context).getBoolean(subscriptionId, false);
    }

    /**
     * For each purchase, the first known id among its products picks the index, and purchases with
     * no known id are skipped. A PURCHASED one must pass verifySignature. It is then acknowledged
     * if needed, with the flag saved in that callback, or saved directly if already acknowledged.
     * PENDING only shows a message, and UNSPECIFIED_STATE clears the flag.
     */
    public static void handlePurchases(List purchases, Context context) {
        PlayerUi.logInfo("Admob.handlePurchases", "start");
        for(Purchase purchase: (List<Purchase>)purchases) {
            int index = -1;
            for (String skuInList : (List<String>) purchase.getProducts()) {
                // Once an index is found, later products are not looked up, so a purchase naming
                // two known ids counts only the first.
                if (index == -1)
                    index = BillingManager.subscriptionIds.indexOf(skuInList);
            }
            if (index > -1) {
                PlayerUi.logInfo("Admob.handlePurchases", "purchase '" + BillingManager.subscriptionIds.get(index) + "' found");
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Grant entitlement to the user.

                    if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                        ToastUtils.showMessage(context, "Error: Invalid Purchase");
                        // A failed check skips this purchase and leaves its stored flag as it was.
                        continue;
                    }
                    PlayerUi.logInfo("Admob.handlePurchases", "purchase Signature verified");

                    // Acknowledge the purchase if it hasn't already been acknowledged.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                        // A final copy is needed for the lambda because index is reassigned on
                        // every pass of the loop.
                        final int ackIndex  = index;
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> onPurchaseAcknowledged(ackIndex, context, billingResult));
                        // The flag and toast come later from onPurchaseAcknowledged, and only if
                        // the acknowledgement returns OK.
                        continue;
                    }
                    PlayerUi.logInfo("Admob.handlePurchases", "Grant entitlement to the user on item purchase and saved");

                    // Saves and shows the toast only when the flag changes from false, so
                    // restoring an already-saved purchase shows no message.
                    if (!isSubscribed((String) BillingManager.subscriptionIds.get(index), context)) {
                        BillingManager.saveSubscriptionState((String) BillingManager.subscriptionIds.get(index), true, context);
                        ToastUtils.showMessage(context, "Subscribed: " + BillingManager.subscriptionIds.get(index));
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    PlayerUi.logInfo("Admob.handlePurchases", "Purchase is Pending. Please complete Transaction");
                    ToastUtils.showMessage(context, "Purchase '" + BillingManager.subscriptionIds.get(index) + "' is pending. Please complete Transaction");
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    PlayerUi.logInfo("Admob.handlePurchases", "Purchase Status Unknown");
                    saveSubscriptionState((String) BillingManager.subscriptionIds.get(index), false, context);
                    ToastUtils.showMessage(context, "Status of purchase '" + BillingManager.subscriptionIds.get(index) + "' is unknown");
                }
            }
        }
    }

    /**
     * Finds the id in productDetails, checks subscription support and launches the flow for the
     * product's first offer. The launch result is only logged; the purchase outcome arrives
     * through the client's PurchasesUpdatedListener.
     */
    private static void initiatePurchase(String subscriptionId, Activity activity) {
        PlayerUi.logInfo("Admob.initiatePurchase", "start with " + subscriptionId);
        ProductDetails skuToBuy = null;
        for (ProductDetails product: (ArrayList<ProductDetails>) productDetails) {
            if (product.getProductId().equals(subscriptionId)) {
                skuToBuy = product;
                break;
            }
        }
        if (skuToBuy != null) {
            BillingResult billingResult2 = billingClient.isFeatureSupported("subscriptions");
            if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Only the first listed offer is used, and its offer token is what
                // ProductDetailsParams needs for a subscription.
                ProductDetails.SubscriptionOfferDetails offerToken = (ProductDetails.SubscriptionOfferDetails) skuToBuy.getSubscriptionOfferDetails().get(0);
                ImmutableList productParams =
                        ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuToBuy).setOfferToken(offerToken.getOfferToken()).build());

                BillingFlowParams billing = BillingFlowParams.newBuilder().setProductDetailsParamsList(productParams).build();

                // Launch the billing flow
                final BillingResult billingResult = billingClient.launchBillingFlow(activity, billing);
                PlayerUi.logInfo("Admob.initiatePurchase", "billingResult = " + billingResult);
            } else {
                ToastUtils.showMessage(activity.getApplicationContext(), "Sorry, Subscription not Supported. Please Update Play Store");
            }
        }
        else {
            PlayerUi.logInfo("Admob.initiatePurchase", "Subscribe item '" + subscriptionId + "' not found");
            ToastUtils.showMessage(activity.getApplicationContext(), "Sorry, subscribe item '" + subscriptionId + "' not found. Please Update Play Store");
        }
    }

    /**
     * A failed or empty response keeps the previous list, so one bad reply does not erase details
     * already loaded.
     */
    private static void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK){
            if (productDetailsList.size() > 0) {
                productDetails = new ArrayList(productDetailsList);
            }
        }
    }

    /**
     * Runs as the acknowledgement callback; only OK saves the flag as true and shows the
     * subscribed toast.
     */
    private static void onPurchaseAcknowledged(int index, Context context, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            PlayerUi.logInfo("Admob.handlePurchases", "purchase is acknowledged and saved");
            saveSubscriptionState((String) BillingManager.subscriptionIds.get(index), true, context);
            ToastUtils.showMessage(context, "Subscribed: " + BillingManager.subscriptionIds.get(index));
        }
    }

    private static void saveSubscriptionState(String subscriptionId, boolean isSubscribed, Context context) {
        // commit() writes synchronously, so a read right after it sees the new value.
        BillingManager.getSettingsEditor(context).putBoolean(subscriptionId, isSubscribed).commit();
    }

    /**
     * Checks the signed purchase JSON against the app's RSA public key with SHA1withRSA. Any key
     * or signature exception is logged and counted as invalid, so only a signature that verifies
     * returns true.
     */
    private static boolean verifySignature(String signedData, String signature) {
        // The app's public licence key (as the earlier billing helper held it)
        String base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqqbwHnzDIOyNdKNeKDU0e/6kjsNzV20LrgkpadwjAPbOaCZsuJaMv6nZ+H8c+kLC7cEaQk4zy3fiaJooPvVwAvrIXQgpuEOtaVpcW+U937q8w+k447uXWRggnKqJSSa2uRiD0RCBVoJVvFbq2a7GYf1yf325CEZpMuN8bU7JLnaTIrK1XHX8NNSU5bW5/sC9zw9uEuibiO6zNf+01+ky6HbstHbuc43nXdr9v1V150X7LqlD5ZojFJqodv7A6E3xrbFGZDdbcFXOnYmCaJ5CdQjmk0ZsVg9nlKT2MSb3KuUeNybOrb1pQIA+2NWxjG9p5KCtweSmTyl0tlsrZiLD0QIDAQAB";
        PlayerUi.logInfo("Admob.verifyValidSignature", "start");
        boolean valid = false;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            java.security.Signature sig = java.security.Signature.getInstance("SHA1withRSA");

            // The decoded key bytes are read as an X.509 SubjectPublicKeyInfo, the format
            // X509EncodedKeySpec expects.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
            PublicKey key = keyFactory.generatePublic(keySpec);
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            valid = sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeySpecException | InvalidKeyException e) {
            PlayerUi.logError(e);
        }
        return valid;
    }

}
