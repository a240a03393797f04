// Stand-in for the maps SDK's CameraUpdate: works out the camera for a map of a given size, on a
// Web Mercator world of 256-pixel tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	static final double TILE = 256;
	private static final double MAX_ZOOM = 21;

	private final LatLngBounds mBounds;
	private final int mPadding;
	private final LatLng mTarget;
	private final float mZoom;

	CameraUpdate(LatLngBounds bounds, int padding, LatLng target, float zoom) {
		mBounds = bounds;
		mPadding = padding;
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition position(int width, int height) {
		if (mBounds == null)
			return new CameraPosition(mTarget, mZoom);
		double left = x(mBounds.southwest.longitude), right = x(mBounds.northeast.longitude);
		double top = y(mBounds.northeast.latitude), bottom = y(mBounds.southwest.latitude);
		// A map of zero size gives a NaN zoom here, where the maps SDK throws.
		double zoomX = log2((width - 2 * mPadding) / (TILE * (right - left)));
		double zoomY = log2((height - 2 * mPadding) / (TILE * (bottom - top)));
		LatLng centre = new LatLng(latitude((top + bottom) / 2), (mBounds.southwest.longitude + mBounds.northeast.longitude) / 2);
		return new CameraPosition(centre, (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
	}

	/** Longitude to a share of the world's width, 0 at -180 degrees. */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude to a share of the world's height, 0 at the top. */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
