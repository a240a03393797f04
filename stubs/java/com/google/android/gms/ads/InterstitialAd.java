// Stand-in for the ads SDK's InterstitialAd: a load and a show are reported on the main thread;
// a load fails without an ad unit id, and a shown ad closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }
	public String getAdUnitId() { return mAdUnitId; }
	public void setAdListener(AdListener listener) { mAdListener = listener; }
	public boolean isLoaded() { return mLoaded; }

	public void loadAd(AdRequest request) {
		mHandler.post(new Runnable() {
			@Override public void run() {
				// A failed load here; the SDK's loadAd throws IllegalStateException without a unit
				// id.
				if (TextUtils.isEmpty(mAdUnitId)) {
					mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				} else {
					mLoaded = true;
					mAdListener.onAdLoaded();
				}
			}
		});
	}

	public void show() {
		if (!mLoaded)
			return;
		mLoaded = false;
		mHandler.post(new Runnable() {
			@Override public void run() {
				mAdListener.onAdClosed();
			}
		});
	}
}
