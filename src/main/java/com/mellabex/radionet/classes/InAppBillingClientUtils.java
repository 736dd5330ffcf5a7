/*
 * Keeps one shared Play Billing client for subscriptions and mirrors which of the four
 * subscription IDs are owned into boolean entries of a shared-preferences file, keyed by ID.
 * Connection must run first: it clears the premium flag, connects, passes owned subscriptions to
 * handlePurchases, rewrites every ID's entry, signals RadioNetService and caches subscription
 * details. Purchase reuses the client, or rebuilds it when not ready, and starts the buy flow. Its
 * results reach the caller's listener, which can pass them to handlePurchases. A purchase counts
 * only when it is purchased and its signature checks against the embedded key.
 */
package com.mellabex.radionet.classes;

import app.config.AppSettings;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mellabex.radionet.service.RadioNetService;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class InAppBillingClientUtils {

	/**
	 * Shared by every method here; reassigned by Connection, and by Purchase when not ready, so
	 * the listener given to the latest build is the one set on the current client.
	 */
	private static BillingClient billingClient;

	// All subscription item IDs
	private static final ArrayList<String> subcribeItemIDs = new ArrayList<String>(){{add(SUBS_SKU_1MONTH);add(SUBS_SKU_3MONTH);add(SUBS_SKU_6MONTH);add(SUBS_SKU_YEAR);}};

	
	/**
	 * Each ID is also the preference key for its owned flag, and its position in subcribeItemIDs
	 * (0 for one month up to 3 for the year) is the index Connection and handlePurchases track.
	 */
	private static final String SUBS_SKU_1MONTH = "com.mellabex.radionet.subscription_1month";
	private static final String SUBS_SKU_3MONTH = "com.mellabex.radionet.subscription_3months";
	private static final String SUBS_SKU_6MONTH = "com.mellabex.radionet.subscription_6months";
	private static final String SUBS_SKU_YEAR = "com.mellabex.radionet.subscription_year";

	/**
	 * Base64 text that verifyValidSignature decodes and parses as an X.509-encoded RSA key on
	 * every check.
	 */
	private static final String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqqbwHnzDIOyNdKNeKDU0e/6kjsNzV20LrgkpadwjAPbOaCZsuJaMv6nZ+H8c+kLC7cEaQk4zy3fiaJooPvVwAvrIXQgpuEOtaVpcW+U937q8w+k447uXWRggnKqJSSa2uRiD0RCBVoJVvFbq2a7GYf1yf325CEZpMuN8bU7JLnaTIrK1XHX8NNSU5bW5/sC9zw9uEuibiO6zNf+01+ky6HbstHbuc43nXdr9v1V150X7LqlD5ZojFJqodv7A6E3xrbFGZDdbcFXOnYmCaJ5CdQjmk0ZsVg9nlKT2MSb3KuUeNybOrb1pQIA+2NWxjG9p5KCtweSmTyl0tlsrZiLD0QIDAQAB";

	/**
	 * Filled asynchronously by getSkuDetails after a successful Connection; stays empty until then
	 * and is replaced whole only when the query returns at least one item.
	 */
	public static ArrayList<SkuDetails> SkuDetailsList = new ArrayList<>();

	private static final String PREF_FILE = "RadioNetSettings";

	/**
	 * The premium flag is cleared before connecting so it ends up true only if a verified,
	 * purchased subscription is found; if setup fails it stays false and no item entry is
	 * rewritten.
	 */
	public static void Connection(final Activity activity, PurchasesUpdatedListener purchasesUpdatedListener){
		AppSettings.setPremium(activity,false);

		billingClient = BillingClient.newBuilder(activity)
				.enablePendingPurchases()
				.setListener(purchasesUpdatedListener)
				.build();

		final Activity finalActivity = activity;

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){

					List<Purchase> purchaseList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
					if(purchaseList != null && purchaseList.size()>0){
						// Acknowledges new purchases and shows toasts; the loop below then
						// rewrites the same items' entries from this list.
						handlePurchases(purchaseList,finalActivity);
					}

					ArrayList<Integer> arrayList_Subs = new ArrayList<>();

					// With nothing owned, every ID is stored as not subscribed, covering
					// subscriptions no longer returned by Play.
					if(purchaseList==null || purchaseList.size()<=0){
						for (String sku : subcribeItemIDs) {
							saveSubscribeItemValueToPref(sku, false,finalActivity);
						}
					}else{
						for (Purchase purchase : purchaseList) {
							for(String skuS : purchase.getSkus()) {
								// SKUs outside the list give -1 and are ignored.
								int pos_Item = subcribeItemIDs.indexOf(skuS);
								if (pos_Item > -1) {
									// Pending or unverified purchases are stored false but still
									// count as seen below, so the cleanup loop does not touch them
									// twice.
									boolean subscribed = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
											&& verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
									if (subscribed) {
										AppSettings.setPremium(finalActivity, true);
									}
									// Records seen indexes; for example, owning only the 3-month
									// ID gives {1}, so the loop below writes false for 0, 2 and 3.
									arrayList_Subs.add(pos_Item);
									saveSubscribeItemValueToPref(subcribeItemIDs.get(pos_Item), subscribed, finalActivity);
								}
							}
						}

						for(int i=0;i<subcribeItemIDs.size();i++) {
							if(!arrayList_Subs.contains(i)){
								saveSubscribeItemValueToPref(subcribeItemIDs.get(i), false,finalActivity);
							}
						}
					}

					// Sent after a successful setup and on disconnect, but not when setup returns
					// an error code.
					RadioNetService.notifySubscription();

					// Needs a ready client, so it runs only inside the OK branch.
					getSkuDetails();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// No reconnect is attempted here; the service is only told to refresh.
				RadioNetService.notifySubscription();
			}
		});
	}

	/**
	 * Expects Connection to have set billingClient first. When the client is not ready, a fresh
	 * one is built with this listener and the purchase starts once setup succeeds; a failed setup
	 * only shows a toast.
	 */
	public static void Purchase (final Activity activity, final String PRODUCT_ID, PurchasesUpdatedListener purchasesUpdatedListener) {
		if (!billingClient.isReady()) {
			billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
					.enablePendingPurchases()
					.build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						initiatePurchase(PRODUCT_ID,activity);
					} else {
						Toast.makeText(activity.getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void onBillingServiceDisconnected() {}
			});
		} else {
			initiatePurchase(PRODUCT_ID,activity);
		}
	}

	/**
	 * Returns whichever client the last Connection or Purchase built; null before the first
	 * Connection.
	 */
	public static BillingClient getBillingClient(){
		return billingClient;
	}

	private static SharedPreferences.Editor getPreferenceEditObject(Context context) {
		// Mode 0 is Context.MODE_PRIVATE; using the application context gives every caller the
		// same file.
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_FILE, 0);
		return pref.edit();
	}

	private static SharedPreferences getPreferenceObject(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREF_FILE, 0);
	}

	/**
	 * Asks for all four IDs in one query, skipped entirely when the device reports subscriptions
	 * unsupported.
	 */
	private static void getSkuDetails(){
		ArrayList<String> skuList = new ArrayList<>(subcribeItemIDs);

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

		if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
			billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size()>0){
						 SkuDetailsList = new ArrayList<>(skuDetailsList);
					}
				}
			});
		}
	}

	// Reads whether the item is stored as subscribed
	private static boolean getSubscribeItemValueFromPref(String SubscribeItem, Context context) {
		return getPreferenceObject(context).getBoolean(SubscribeItem, false);
	}

	/**
	 * Each purchase is filed under its first SKU found in subcribeItemIDs, and purchases with none
	 * are skipped. A purchased one must pass the signature check; if unacknowledged it is
	 * acknowledged and set true only after Play confirms, otherwise it is set true only when not
	 * already stored, so the toast shows once.
	 */
	public static void handlePurchases(List<Purchase>  purchases,Context context) {
		for (Purchase purchase:purchases) {
			int pos_Item = -1;
			for(String sku : purchase.getSkus()){
				// Keeps the first match, so a purchase listing several known IDs is filed under
				// the earliest.
				if(pos_Item == -1){
					pos_Item = subcribeItemIDs.indexOf(sku);
				}
			}
			if (pos_Item>-1){
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
							Toast.makeText(context.getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
							// An invalid signature leaves the stored flag unchanged.
							continue;
						}
						if (!purchase.isAcknowledged()) {
							AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();
							final int finalPos_Item = pos_Item;
							billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
								@Override
								public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
									if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
										saveSubscribeItemValueToPref(subcribeItemIDs.get(finalPos_Item), true,context);
										Toast.makeText(context.getApplicationContext(), subcribeItemIDs.get(finalPos_Item) + " Item Subscribed", Toast.LENGTH_SHORT).show();
									}
								}
							});
						} else if (!getSubscribeItemValueFromPref(subcribeItemIDs.get(pos_Item),context)) {
							saveSubscribeItemValueToPref(subcribeItemIDs.get(pos_Item), true, context);
							Toast.makeText(context.getApplicationContext(), subcribeItemIDs.get(pos_Item) + " Item Subscribed.", Toast.LENGTH_SHORT).show();
						}
				} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					// A pending purchase leaves the stored flag as it was.
					Toast.makeText(context.getApplicationContext(), subcribeItemIDs.get(pos_Item) + " Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
				} else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
					// An unspecified state clears the flag.
					saveSubscribeItemValueToPref(subcribeItemIDs.get(pos_Item), false,context);
					Toast.makeText(context.getApplicationContext(), subcribeItemIDs.get(pos_Item) + " Purchase Status Unknown", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Looks up the single ID and launches the Play purchase screen with the first detail returned;
	 * the outcome arrives through the client's PurchasesUpdatedListener, not here. Empty details,
	 * a failed query or unsupported subscriptions each end in a toast.
	 */
	private static void initiatePurchase(String subsCribeIDs,Activity activity){
		List<String> skuList = new ArrayList<>();
		skuList.add(subsCribeIDs);
		final Activity finalActivity = activity;
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

		if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
			billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult1, List<SkuDetails> skuDetailsList) {
					if (billingResult1.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
						if (skuDetailsList != null && skuDetailsList.size() > 0) {
							BillingFlowParams subsribeFlowParam = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
							billingClient.launchBillingFlow(finalActivity,subsribeFlowParam);
						} else {
							Toast.makeText(activity.getApplicationContext(), "Subscribe Item " + subsCribeIDs + " not Found", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(activity.getApplicationContext(), " Error " + billingResult1.getDebugMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			Toast.makeText(activity.getApplicationContext(), "Sorry Subscription not Supported. Please Update Play Store", Toast.LENGTH_SHORT).show();
		}
	}

	private static void saveSubscribeItemValueToPref(String subscribeID, boolean newValue, Context context) {
		// commit writes synchronously before returning, so later reads in the same flow see the
		// new value.
		getPreferenceEditObject(context).putBoolean(subscribeID, newValue).commit();
	}

	/**
	 * Returns true only when the SHA1withRSA signature, Base64-decoded, matches the purchase's
	 * original JSON under the embedded key; any caught crypto exception is printed and yields
	 * false.
	 */
	private static boolean verifyValidSignature(String signedData, String signature) {
		boolean result = false;

		try {
			byte[] decodedKey = android.util.Base64.decode(base64Key.getBytes(StandardCharsets.UTF_8), android.util.Base64.DEFAULT);
			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(decodedKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey key = keyFactory.generatePublic(x509EncodedKeySpec);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			result = sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));

		} catch (NoSuchAlgorithmException | SignatureException | InvalidKeySpecException | InvalidKeyException e) {
			UIUtils.PrintStackTrace(e);
		}

		return result;
	}

}
