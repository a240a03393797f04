package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.view.Display;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class UIAdView extends UIView implements App.ActivityListener {
	
	AdView 	m_adView;
	String 	m_adUnitId;
	int 	m_adWidth;
	int 	m_adHeight;

	public static IView create(long aNativeView) {
    	return new UIAdView (aNativeView);
    }
    
	public UIAdView (long aNativeView) {
		
		mNativeView = aNativeView;
    	setDescendantFocusability (ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    	createAdView ();
    	App.sActivity.addActivityListener (this);
    }

	/*
	 * Create or recreate AdView object.
	 * */
	private void createAdView() {
		
		// Any previous banner is detached and destroyed first, so only one AdView is ever a child.
		destroyAdView ();
		m_adView 	= new AdView (App.sActivity);
        m_adView.setAdSize (AdSize.SMART_BANNER);
	}
	
	private void destroyAdView() {
		
		if (m_adView != null) {
			
			removeView (m_adView);
			m_adView.destroy ();
			m_adView = null;
		}
	}
	
	/*
	 * Centers the banner inside this view.
	 * */
	private void layoutBanner() {
		
		Display display = App.sActivity.getWindowManager().getDefaultDisplay();
		
		@SuppressWarnings("deprecation")
		int availableW	= display.getWidth ();
		@SuppressWarnings("deprecation")
		int availableH	= display.getHeight ();
		
		/* Measure it first with the available width and height. */
		m_adView.measure (MeasureSpec.makeMeasureSpec (availableW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec (availableH, MeasureSpec.UNSPECIFIED));

		int w = m_adView.getMeasuredWidth ();
		int h = m_adView.getMeasuredHeight ();
		// Offsets are halved from the space left over; Math.max keeps a banner larger than this
		// view at the top-left edge instead of a negative origin. Example: view 400 wide, banner
		// 320 gives x = 40.
		int x = Math.max (0, (m_adWidth - w) / 2);
		int y = Math.max (0, (m_adHeight - h) / 2);
		
		m_adView.layout (x, y, x + w, y + h);
	}
	
	@SuppressLint("DefaultLocale")
	private void requestNewAd () {
		
		// A load already in flight is not restarted, so repeated size or name updates do not stack
		// requests.
		if (!m_adView.isLoading ()) {
			
			// The ad unit id is set only while unset, so a new name needs a fresh AdView from
			// createAdView.
			if (m_adView.getAdUnitId () == null)
				m_adView.setAdUnitId (m_adUnitId);
						
			AdRequest adRequest = null;
			
			/* Set up test devices for the developer platform only. */
			if (Utils.isDeveloperPlatform (App.sActivity))
				adRequest = new AdRequest.Builder().addTestDevice (AdRequest.DEVICE_ID_EMULATOR).addTestDevice (Utils.getMD5 (Utils.createDeviceID (App.sActivity)).toUpperCase ()).build ();
			else
				adRequest = new AdRequest.Builder().build ();

			m_adView.setAdListener (new AdListener() {
				
				@Override
				public void onAdLoaded () {
					
					layoutBanner ();
					
					// The listener fires on every load, so the banner is added only once; later
					// loads just lay it out again.
					if (getChildCount () == 0)
						addView (m_adView);
				}
				
				@Override
				public void onAdFailedToLoad (int errorCode) {
					
					switch (errorCode) {
						/* Try again if a network error occurred. */
					case AdRequest.ERROR_CODE_NETWORK_ERROR:
						requestNewAd ();
						break;
					}
				}
			});
			
			m_adView.loadAd (adRequest);
		}
	}
	
	/**
	 * Sets the ad unit id and the view size, and requests a new ad when the size is known.
	 * 
	 * @param adName - adUnitId;
	 * @param realUIAdViewSize - true if width and height carry the UIAdView size;
	 * @param width - UIAdView width;
	 * @param height - UIAdView height. 
	 */
	public void doADSync (String adName, boolean realUIAdViewSize, int width, int height) {
		
		if (realUIAdViewSize) {
			m_adWidth = width;
			m_adHeight = height;
		}
				
		if (adName != null) {

			// A second name replaces the AdView, because the existing one already holds the old
			// unit id.
			if (m_adUnitId != null)
				createAdView ();
			
			m_adUnitId = adName;
			
			// Without a known width nothing is requested; onRotate and later calls check the same
			// condition.
			if (m_adWidth > 0)
				requestNewAd ();
		}
		// A size that comes after the name requests the ad the name alone could not, while no
		// banner is shown yet.
		else if (m_adUnitId != null && m_adWidth > 0 && getChildCount () == 0)
			requestNewAd ();
	}
	
	@Override
	protected void resetAndDropToCache () {
	}

	@Override
	public void detachNative () {
    	App.sActivity.removeActivityListener (this);
    	destroyAdView ();
    	super.detachNative ();
    }

	@Override
	public void onPause () {
		
		if (m_adView != null)
			m_adView.pause ();
	}

	@Override
	public void onResume () {
		
		if (m_adView != null)
			m_adView.resume ();
	}
	
	@Override
	public void onDestroy () {
		
		// The view is destroyed but not removed from this group here, unlike destroyAdView.
		if (m_adView != null) {
			m_adView.destroy ();
			m_adView = null;
		}
	}
	
	@Override
	public void onRotate () {
		
		// The banner is rebuilt after rotation so the smart banner size matches the new
		// orientation.
		createAdView ();
		
		if (m_adUnitId != null && m_adWidth > 0)
			requestNewAd ();
	}
}
