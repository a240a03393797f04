/*
 * Checks AdvertisingManagerImpl and UIAdView against the engine's calls. An interstitial asked for
 * while it is still loading is shown once the load ends. Every close, even after a failed load,
 * reaches NativeOnInterstitialAdClosed with the manager's id and unit id. The banner is centred in
 * its view and rebuilt on a configuration change.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The interstitial ad and the banner. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Test
	public void interstitialAskedWhileLoadingShowsAndEachCloseReachesEngine() {
		Engine.start();
		Engine.clear();
		AdvertisingManagerImpl ads = new AdvertisingManagerImpl(5);
		ads.setUnitId("unit-1");
		ads.showFullscreenBanner(); // still loading: shown once loaded
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("NativeOnInterstitialAdClosed(5, unit-1)"), Engine.calls());
		ads.showFullscreenBanner(); // the next ad was loaded after the close
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Engine.calls("NativeOnInterstitialAdClosed").size());
	}

	@Test
	public void pendingShowThatFailsToLoadStillReportsClose() {
		Engine.start();
		Engine.clear();
		AdvertisingManagerImpl ads = new AdvertisingManagerImpl(6);
		// An empty unit id makes the load fail; the show waiting on it still reports a close, with
		// the empty unit id in the call.
		ads.setUnitId("");
		ads.showFullscreenBanner();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("NativeOnInterstitialAdClosed(6, )"), Engine.calls());
		ads.showFullscreenBanner(); // no ad and no load now: the show waits for the load it starts
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Engine.calls("NativeOnInterstitialAdClosed").size());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void bannerLoadsCentredInItsViewAndIsRebuiltOnRotation() {
		App app = Engine.start();
		UIAdView banner = (UIAdView) UIAdView.create(9);
		// The view is 80 pixels wider than the display and 200 high, so a display-wide ad sits 40
		// pixels in, with a 50 dp banner centred vertically.
		banner.doADSync("unit-2", true, app.getWindowManager().getDefaultDisplay().getWidth() + 80, 200);
		shadowOf(Looper.getMainLooper()).idle();
		View ad = banner.getChildAt(0);
		assertEquals(40, ad.getLeft());
		assertEquals((200 - Math.round(50 * app.getResources().getDisplayMetrics().density)) / 2, ad.getTop());

		// Landscape plus a configuration change must swap in a new ad while keeping a single
		// child.
		RuntimeEnvironment.setQualifiers("+land");
		Engine.sController.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, banner.getChildCount());
		assertNotSame(ad, banner.getChildAt(0));
	}

	@Test
	public void bannerNamedBeforeItsSizeLoadsOnceTheSizeComes() {
		Engine.start();
		UIAdView banner = (UIAdView) UIAdView.create(10);
		// The first call names the unit but gives no size, so nothing loads. The second gives a
		// size with a null unit, and the load then uses the unit kept from before.
		banner.doADSync("unit-3", false, 0, 0);
		banner.doADSync(null, true, 400, 200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, banner.getChildCount());
	}
}
