package com.e1c.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the client of the store's billing service (the service is not rebuilt here). It
 * answers as a store where nothing is paid: setup succeeds, a query finds the products that were
 * registered with registerProduct and no purchases, a purchase finishes unpaid, and a consume finds
 * nothing owned. Answers come later on the main thread, as the service's would.
 */
public class IabHelper {

	// Response codes of the billing service.
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * The products the store offers, as product id and details JSON; only registerProduct adds
	 * them.
	 */
	private static final Map<String, String> sProducts = new HashMap<String, String>();

	private Handler mHandler;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, IabInventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, String sku, IabInventory.Purchase purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<IabInventory.Purchase> purchases, List<IabResult> results);
	}

	/**
	 * Makes a product known to the store; json is its details as the service gives them
	 * ("productId", "type", "title" and so on).
	 */
	public static void registerProduct(String json) throws JSONException {
		sProducts.put(new JSONObject(json).getString("productId"), json);
	}

	public IabHelper(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public boolean startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus,
			final QueryInventoryFinishedListener listener) {
		final IabInventory inventory = new IabInventory();
		if (querySkuDetails) {
			try {
				for (Map.Entry<String, String> product : sProducts.entrySet()) {
					if ((itemSkus != null && itemSkus.contains(product.getKey()))
							|| (subsSkus != null && subsSkus.contains(product.getKey())))
						inventory.mSkuMap.put(product.getKey(), new IabInventory.SkuDetails(product.getValue()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * No store screen is shown: the purchase finishes unpaid.
	 */
	public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, String payload) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not purchased."), sku, null);
			}
		});
	}

	/**
	 * The store owns nothing, so each consume fails.
	 */
	public void consumeAsyncInternal(final List<IabInventory.Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		for (IabInventory.Purchase purchase : purchases)
			results.add(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	/**
	 * No store screen is ever started, so no activity result belongs to the stand-in.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * No service is bound, so there is nothing to release.
	 */
	public void dispose() {
	}
}
