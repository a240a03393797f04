/*
 * Connects a native object to in-app billing through IabHelper, and caches product details and
 * owned purchases as JSON strings in two private SharedPreferences files keyed by SKU. getInstance
 * starts asynchronous setup, and onIabSetupFinished opens both preference files, so each method
 * that reads them relies on setup having succeeded first. Query, purchase and consume requests go
 * to IabHelper together with one of the listener fields. Each listener updates the cache and
 * reports back through a static native callback that carries mNativeClass. getPurchasesList
 * answers from the cache alone, so queryPurchasesList must have filled it beforehand.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

public class InAppPurchaseManagerImpl implements IabHelper.OnIabSetupFinishedListener {
	/**
	 * Has the same value as the request code literal that queryPurchaseProcess passes to
	 * launchPurchaseFlow.
	 */
	static final int REQUEST_PURCHASE_FLOW = 3000;
	private IabHelper mHelper;
	/**
	 * Handle passed back as the first argument of every native callback.
	 */
	private long mNativeClass;
	private List<String> mOwnedPurchases;
	private boolean mPurchasesSupported = false;
	private SharedPreferences mPrefsPurchasesInfo;
	private SharedPreferences mPrefsOwnedPurchasesInfo;
	/**
	 * Set anew by each queryPurchaseProcess call and checked by verifyDeveloperPayload, so only
	 * the most recently started purchase flow can verify.
	 */
	private String mPayLoadString;
	private static char [] mSymbols;
	private final Random mRandom = new SecureRandom();
	
	static{
		// Builds the 36-symbol alphabet for payload strings: the ten digits followed by the
		// lowercase letters a to z.
		StringBuilder tmp = new StringBuilder();
		for (char ch = '0'; ch <= '9'; ++ch)
		  tmp.append(ch);
		for (char ch = 'a'; ch <= 'z'; ++ch)
		  tmp.append(ch);
		mSymbols = tmp.toString().toCharArray();
	}
	
	public InAppPurchaseManagerImpl(long aNativeObject, IabHelper aHelper){
		mNativeClass = aNativeObject;
		mHelper = aHelper;
	}
	
	/**
	 * Returns null when Play services are unavailable or startSetup reports failure. Otherwise it
	 * returns before setup completes, and completion reaches native code later through
	 * NativeTaskFinish.
	 */
	public static InAppPurchaseManagerImpl getInstance(long aNativeObject){
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.sActivity) == ConnectionResult.SUCCESS){
			IabHelper helper =  new IabHelper(App.sActivity);
			InAppPurchaseManagerImpl impl = new InAppPurchaseManagerImpl(aNativeObject, helper);
			if (helper.startSetup(impl)){
				return impl;
			}
		}
		return null;
	}
	
	public void onIabSetupFinished(IabResult result) {
		// Only a successful setup opens the two caches, named after the package plus a suffix.
		// After a failure they stay null.
		if (result.isSuccess() && mHelper != null) {
			mPurchasesSupported = true;
			mPrefsPurchasesInfo = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName() + "_purchasesInfo", Context.MODE_PRIVATE);
			mPrefsOwnedPurchasesInfo = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName() + "_ownedPurchasesInfo", Context.MODE_PRIVATE);
        }else{
        	mPurchasesSupported = false;
        }
		// Native code is notified whether setup succeeded or not, and can then ask
		// purchasesSupported.
		NativeTaskFinish(mNativeClass);
	}
	
	public void dispose() {
        if (mHelper != null){
        	mHelper.dispose();
            // Clearing the helper makes repeat calls do nothing, and makes a late setup callback
            // count as unsupported.
            mHelper = null;
        }
    }
	
	public boolean connectedToInternet(){
		ConnectivityManager cm = (ConnectivityManager)App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// False when there is no active network at all, as well as when one exists but is not
		// connected.
		return netInfo != null && netInfo.isConnected();
	}
	
	public boolean purchasesSupported(){
		return mPurchasesSupported;
	}
	
	public boolean purchaseIsByed(String sku){
		// An empty string is the default for a missing key, so any stored JSON marks the SKU as
		// owned.
		return !mPrefsOwnedPurchasesInfo.getString(sku, "").equals("");
	}
	
	/**
	 * Reads only cached details. Example: value {"a","b"} with both cached and "a" owned gives
	 * just b when availableOnly is true, and both when it is false, because avaliable then stays
	 * true.
	 */
	public void getPurchasesList(boolean availableOnly, String[] value) {
		List<IabInventory.SkuDetails> avaliablePurchases = new ArrayList<IabInventory.SkuDetails>(); 
		boolean avaliable = true;
		for(String sku: value){
			String jsonSkuDetails = mPrefsPurchasesInfo.getString(sku, "");
			if(availableOnly){
				avaliable = mPrefsOwnedPurchasesInfo.getString(sku, "").equals("");
			}
			try {
				if(!jsonSkuDetails.equals("") && avaliable){
					IabInventory.SkuDetails details = new IabInventory.SkuDetails(jsonSkuDetails);
					String title = removeAppNameFromTitle(details.getTitle());
					details.setTitle(title);
					avaliablePurchases.add(details);
				}
			} catch (JSONException e) {
				// An entry that fails to parse is left out of the result, and the loop goes on.
				e.printStackTrace();
			}   
		}
		IabInventory.SkuDetails [] purchases = new IabInventory.SkuDetails[avaliablePurchases.size()];
		IabInventory.SkuDetails [] purchasesArray = avaliablePurchases.toArray(purchases);
		NativeQueryPurchases(mNativeClass, purchasesArray);
	}
	
	public void queryPurchasesList(String[] value){
		List<String> allItems = new ArrayList<String>(Arrays.asList(value));
		// The same SKU list is passed for both lookups, with details requested. The results land
		// in mGotPurchasesListListener.
		mHelper.queryInventoryAsync(true, allItems, allItems, mGotPurchasesListListener);
	}
	
	public void queryOwnedPurchasesList(){
		// Asks only for owned purchases, without product details, and the result goes to
		// mGotOwnedPurchasesListListener.
		mHelper.queryInventoryAsync(false, null, null, mGotOwnedPurchasesListListener);
	}
	
	public boolean queryPurchaseProcess(String sku){
		// A fresh 10-character payload is made for every attempt, even one that ends as an unknown
		// SKU.
		mPayLoadString = getRandomString(10);
		String jsonSkuDetails = mPrefsPurchasesInfo.getString(sku, "");
		IabInventory.SkuDetails details = null;
		boolean result;
		if(!jsonSkuDetails.equals("")){
			try {
				details = new IabInventory.SkuDetails(jsonSkuDetails);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(details.getType().equals("inapp")){
				// The flow is started only for the types "inapp" and "subs". Any other cached type
				// starts nothing, yet still returns true.
				mHelper.launchPurchaseFlow(App.sActivity, sku, "inapp", 3000 ,mPurchaseFinishedListener, mPayLoadString);
			}
			else if(details.getType().equals("subs")){
				mHelper.launchPurchaseFlow(App.sActivity, sku, "subs", 3000 ,mPurchaseFinishedListener, mPayLoadString);
			}
			result = true;
		}
		else{
			// An uncached SKU is reported at once through the purchase listener with code -1000,
			// so native code gets a failed NativeFinishPurchase before this method returns false.
			IabResult ircResult = new IabResult(-1000, "Unknown SKU");
			mPurchaseFinishedListener.onIabPurchaseFinished(ircResult, sku, null);
			result = false;
		}
		return result;
	}
	
	public boolean queryConsumeProcess(String sku){
		// Consumption works from the cached owned-purchase JSON. When the SKU is not cached, it
		// returns false and no native callback follows.
		String jsonSkuDetails = mPrefsOwnedPurchasesInfo.getString(sku, "");
		boolean result;
		if(!jsonSkuDetails.equals("")){
			List<IabInventory.Purchase> purchaseList = new ArrayList<IabInventory.Purchase>();
			try {
				purchaseList.add(new IabInventory.Purchase("", jsonSkuDetails, ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mHelper.consumeAsyncInternal(purchaseList, mConsumeFinishedListener);
			result = true;
		}
		else{
			result = false;
		}
		return result;
	}
	
	/**
	 * On success it writes or overwrites one entry per returned SKU without clearing the others.
	 * NativeTaskFinish is sent on both paths.
	 */
	IabHelper.QueryInventoryFinishedListener mGotPurchasesListListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, IabInventory inventory) {
		if (!result.isSuccess() || inventory == null) {
			NativeTaskFinish(mNativeClass);
		    return;
		}else{
			Collection<IabInventory.SkuDetails> skuCollection = inventory.getSkuDetailsMap().values();
			SharedPreferences.Editor editor = mPrefsPurchasesInfo.edit();
			for(IabInventory.SkuDetails details: skuCollection){
				editor.putString(details.getSku(), details.getOriginalJson());
			}
			editor.commit();
			NativeTaskFinish(mNativeClass);
		}
	    }
	};
	
	IabHelper.QueryInventoryFinishedListener mGotOwnedPurchasesListListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, IabInventory inventory) {
			List<IabInventory.Purchase> purchaseList = inventory.getAllPurchases();
			SharedPreferences.Editor prefsEditor = mPrefsOwnedPurchasesInfo.edit();
			// Clearing first makes the owned cache match exactly the latest inventory, so
			// purchases no longer reported disappear.
			prefsEditor.clear();
			for(IabInventory.Purchase purchase: purchaseList){
				prefsEditor.putString(purchase.getSku(), purchase.getOriginalJson());
			}
			prefsEditor.commit();
			NativeTaskFinish(mNativeClass);
	    }
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, String sku, IabInventory.Purchase purchase){
			boolean purchasingResult = false;
	        // Success needs both a successful result and a payload equal to mPayLoadString. The
	        // owned cache is updated before native code learns of it.
	        if (result.isSuccess() && verifyDeveloperPayload(purchase)) {
	        	purchasingResult = true;
	        	SharedPreferences.Editor prefsEditor = mPrefsOwnedPurchasesInfo.edit();
	        	prefsEditor.putString(purchase.getSku(), purchase.getOriginalJson());
		    	prefsEditor.commit(); 
		    	// The message passed on is the purchase's original JSON immediately followed by
		    	// its signature.
		    	NativeFinishPurchase(mNativeClass, purchasingResult, sku, purchase.getOriginalJson() + purchase.getSignature());
	        }
	        else
	        {
	        	NativeFinishPurchase(mNativeClass, purchasingResult, sku, result.getMessage());
	        }
	    }
	};
	
	IabHelper.OnConsumeMultiFinishedListener mConsumeFinishedListener =
	        new IabHelper.OnConsumeMultiFinishedListener() {
	    // The results are matched to purchases by position. i advances for every result, failed
	    // ones included. Example: results [fail, ok] removes the SKU of purchases.get(1) and
	    // reports true. consumeResult is true if any consumption succeeded.
	    public void onConsumeMultiFinished(List<IabInventory.Purchase> purchases, List<IabResult> results) {
			int i=0; 
			IabResult result;
			IabInventory.Purchase tmpPur;
			boolean consumeResult = false;
			SharedPreferences.Editor editor = mPrefsOwnedPurchasesInfo.edit();
			for(Iterator iterator = results.iterator(); iterator.hasNext();)
			{
				result = (IabResult)iterator.next();
				if(result.isSuccess()){
					tmpPur = purchases.get(i);
					editor.remove(tmpPur.getSku());
					consumeResult = true;
				}
				++i;
			}
			editor.commit(); 
	        NativeFinishConsume(mNativeClass, consumeResult);
	    }
	};
	
	boolean verifyDeveloperPayload(IabInventory.Purchase p) {
	    String payload = p.getDeveloperPayload();
	    // Compares the payload returned with the purchase against the one generated for the
	    // current flow.
	    return mPayLoadString.equals(payload);
	}
	
	public String getRandomString(int sizeOfRandomString)
	  {
	    char[] mBuf = new char[sizeOfRandomString];
	    for (int idx = 0; idx < mBuf.length; ++idx) 
	      mBuf[idx] = mSymbols[mRandom.nextInt(mSymbols.length)];
	    return new String(mBuf);
	  }
	
	private String removeAppNameFromTitle(String title){
		// Cuts the title just before the character ahead of its last "(". Example: "Gold (App)"
		// has "(" at 5, so substrPos is 4 and the result is "Gold".
		int substrPos = title.lastIndexOf("(") - 1;
		return substrPos > 0? title.substring(0, substrPos): title;
	}
	
	static native void NativeTaskFinish(long localID);
	static native void NativeQueryPurchases(long localID, IabInventory.SkuDetails [] purchases);
	static native void NativeFinishPurchase(long localID, boolean purchased, String aSku, String aMessage);
	static native void NativeFinishConsume(long localID, boolean consumed);
}
