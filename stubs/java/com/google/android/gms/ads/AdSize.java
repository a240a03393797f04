// Stand-in for the ads SDK's AdSize: the smart banner, as wide as it is given and 50 dp high.
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Fixed at 50 dp here; the SDK's smart banner is 32, 50 or 90 dp by screen height.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int mHeightDp;

	private AdSize(int heightDp) {
		mHeightDp = heightDp;
	}
}
