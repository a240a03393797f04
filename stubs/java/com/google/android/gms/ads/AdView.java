// Stand-in for the ads SDK's AdView: a plain placeholder banner with the word "Ad", sized by its
// AdSize; a load is reported on the main thread, and fails without an ad unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdSize mAdSize;
	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoading;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
	}

	public void setAdSize(AdSize adSize) { mAdSize = adSize; }
	public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }
	public String getAdUnitId() { return mAdUnitId; }
	public boolean isLoading() { return mLoading; }
	public void setAdListener(AdListener listener) { mAdListener = listener; }

	public void loadAd(AdRequest request) {
		mLoading = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				mLoading = false;
				if (mAdListener == null)
					return;
				// An empty unit id reports a failed load here; the SDK's loadAd throws
				// IllegalStateException instead.
				if (TextUtils.isEmpty(mAdUnitId))
					mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				else
					mAdListener.onAdLoaded();
			}
		});
	}

	// Nothing refreshes between loads, so there is nothing to pause or resume.
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mAdListener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = Math.round(mAdSize.mHeightDp * getResources().getDisplayMetrics().density);
		super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
