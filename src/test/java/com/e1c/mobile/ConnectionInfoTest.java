/*
 * Checks InternetConnectionInformationImpl's connection type and expected speed against an active
 * network set on the shadow ConnectivityManager. connect builds a NetworkInfo of the given type
 * and subtype, connected or not. typeAndSpeed reads both values from a fresh instance, so each
 * check sees only the network set last.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The type and expected speed of the active connection. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionInfoTest {
	ConnectivityManager mCm;

	@Before
	public void start() {
		mCm = (ConnectivityManager) Engine.start().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	void connect(int type, int subtype, boolean connected) {
		// The detailed and plain states both follow connected; the fourth argument marks the
		// network as available.
		shadowOf(mCm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	int[] typeAndSpeed() {
		InternetConnectionInformationImpl info = new InternetConnectionInformationImpl();
		return new int[] { info.getInternetConnectionType(), info.getExpectedConnectionSpeed() };
	}

	@Test
	public void wifiIsTypeOneAtTwoMegabits() {
		connect(ConnectivityManager.TYPE_WIFI, 0, true);
		// The type comes back as the platform's code; the speed is a fixed figure for each kind.
		assertArrayEquals(new int[] { 1, 2000 }, typeAndSpeed());
	}

	@Test
	public void mobileSpeedFollowsItsSubtype() {
		connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, true);
		assertArrayEquals(new int[] { 0, 100 }, typeAndSpeed());
		connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_1xRTT, true);
		assertArrayEquals(new int[] { 0, 75 }, typeAndSpeed());
		connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true);
		assertArrayEquals(new int[] { 0, 12000 }, typeAndSpeed());
		connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
		assertArrayEquals(new int[] { 0, 15000 }, typeAndSpeed());
		connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true);
		// NR gets 1000, below LTE's 15000, so the speed does not rise with each generation.
		assertArrayEquals(new int[] { 0, 1000 }, typeAndSpeed());
	}

	@Test
	public void otherTypesHaveNoSpeedAndNoConnectionIsMinusOne() {
		connect(ConnectivityManager.TYPE_ETHERNET, 0, true);
		assertArrayEquals(new int[] { ConnectivityManager.TYPE_ETHERNET, 0 }, typeAndSpeed());
		// A network that is present but disconnected counts as none: type -1, speed 0, the same as
		// no network at all.
		connect(ConnectivityManager.TYPE_WIFI, 0, false);
		assertArrayEquals(new int[] { -1, 0 }, typeAndSpeed());
		shadowOf(mCm).setActiveNetworkInfo(null);
		assertArrayEquals(new int[] { -1, 0 }, typeAndSpeed());
	}
}
