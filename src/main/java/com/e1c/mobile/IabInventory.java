package com.e1c.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a query of the billing service found: details of products by product id, and the
 * purchases the user owns.
 */
public class IabInventory {

	/**
	 * Package-private so the query code can fill them. The getters return these same collections,
	 * so changes through them show here.
	 */
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	public Map<String, SkuDetails> getSkuDetailsMap() {
		return mSkuMap;
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}

	/**
	 * A product as the billing service describes it in JSON; the original JSON is kept so it can
	 * be stored and read back.
	 */
	public static class SkuDetails {

		private String mSku;
		private String mType;
		private String mTitle;
		private String mJson;

		public SkuDetails(String json) throws JSONException {
			mJson = json;
			// Malformed JSON throws JSONException before any field is set.
			JSONObject o = new JSONObject(json);
			// optString gives an empty string for a missing key, so absent fields read as "" and
			// never as null.
			mSku = o.optString("productId");
			mType = o.optString("type");
			mTitle = o.optString("title");
		}

		public String getSku() {
			return mSku;
		}

		public String getType() {
			return mType;
		}

		public String getTitle() {
			return mTitle;
		}

		/**
		 * Changes the title only; the original JSON keeps the service's title.
		 */
		public void setTitle(String title) {
			mTitle = title;
		}

		public String getOriginalJson() {
			return mJson;
		}
	}

	/**
	 * A purchase as the billing service reports it: its JSON and the service's signature of it.
	 */
	public static class Purchase {

		private String mSku;
		private String mDeveloperPayload;
		private String mJson;
		private String mSignature;

		/**
		 * Throws JSONException when the JSON does not parse.
		 */
		public Purchase(String itemType, String json, String signature) throws JSONException {
			mJson = json;
			mSignature = signature;
			JSONObject o = new JSONObject(json);
			mSku = o.optString("productId");
			// An empty string when the purchase carries no payload.
			mDeveloperPayload = o.optString("developerPayload");
		}

		public String getSku() {
			return mSku;
		}

		public String getOriginalJson() {
			return mJson;
		}

		public String getSignature() {
			return mSignature;
		}

		public String getDeveloperPayload() {
			return mDeveloperPayload;
		}
	}
}
