/*
 * Wraps one interstitial ad for a native object. It loads the ad for the current unit id, and
 * shows it either at once or, if a show was requested early, when the load finishes. It reports
 * each close, and each failed load that had a pending show, back through
 * NativeOnInterstitialAdClosed. m_requestingAd prevents overlapping loads, and m_waitingAd records
 * a show that is still pending. App.sActivity must be set before construction.
 */
package com.e1c.mobile;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdvertisingManagerImpl {
	
	
	/**
	 * Creates the ad object but starts no load, so nothing loads until setUnitId or
	 * showFullscreenBanner asks for it.
	 */
	public AdvertisingManagerImpl( long aNativeObject ) {
		m_nativeClass = aNativeObject;
		m_adUnitId = "";
		m_requestingAd = false;
		
		createInterstitialAd();
	}
	

	/**
	 * The new id is picked up by the next request; if a load is already running, that load is not
	 * restarted.
	 */
	public void setUnitId(String aUnitId) {
		m_adUnitId = aUnitId; 
		if (!m_requestingAd)
			requestNewInterstitial();
	}
	
	
	/**
	 * Shows at once when loaded; otherwise marks the show as pending so onAdLoaded shows it, and
	 * starts a load unless one is already running.
	 */
	public void showFullscreenBanner() {
		if (m_interstitialAd.isLoaded()) {
			m_interstitialAd.show();
			m_waitingAd = false;
		} else {
			m_waitingAd = true;
			if (!m_requestingAd)
				requestNewInterstitial();
		}
	}

	
	private void createInterstitialAd() {
		m_interstitialAd = null;
		m_interstitialAd = new InterstitialAd(App.sActivity);
		final InterstitialAd lAd = m_interstitialAd;
		
		m_interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				m_requestingAd = false;
				if (m_waitingAd) {
					m_interstitialAd.show();
					m_waitingAd = false;
				}
			}

			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				m_requestingAd = false;
				if (m_waitingAd) {
					NativeOnInterstitialAdClosed( m_nativeClass, m_interstitialAd.getAdUnitId() );
					m_waitingAd = false;
				}
			}

			
			@Override
			public void onAdClosed() {
				// Loads the next ad before reporting the close, so a later show finds it ready
				// sooner; the close names the unit id of the ad that closed.
				requestNewInterstitial();
				NativeOnInterstitialAdClosed( m_nativeClass, lAd.getAdUnitId() );
			}
		});
	}
	

	static native void NativeOnInterstitialAdClosed(long aNativeObject, String aAdUnitId);
	
	
	/**
	 * A missing id on the ad is set in place. A different id makes a fresh ad object through
	 * createInterstitialAd, and the id goes on that new object. On a developer platform, the
	 * emulator and this device's hashed id are added as test devices.
	 */
	private void requestNewInterstitial() {
		String lCurUnitId = m_interstitialAd.getAdUnitId();
		if (lCurUnitId == null)
			m_interstitialAd.setAdUnitId(m_adUnitId);
		else
			if (!lCurUnitId.equals(m_adUnitId)) {
				createInterstitialAd();
				m_interstitialAd.setAdUnitId(m_adUnitId);
			}
		
		Activity lActivity = App.sActivity;
		
		AdRequest lAdRequest;
        if (Utils.isDeveloperPlatform( lActivity ))
        	lAdRequest = new AdRequest.Builder()
            	.addTestDevice( AdRequest.DEVICE_ID_EMULATOR )
            	.addTestDevice(Utils.getMD5(Utils.createDeviceID(lActivity)).toUpperCase())
            	.build();
        else
        	lAdRequest = new AdRequest.Builder().build();
		m_interstitialAd.loadAd(lAdRequest);
		
		m_requestingAd = true;
	}
	
	
	private InterstitialAd m_interstitialAd;
	private long m_nativeClass;
	private String m_adUnitId;
	private boolean m_requestingAd;
	private boolean m_waitingAd;
}
