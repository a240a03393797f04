/*
 * Exposes location providers to native code and forwards filtered location updates. startProvider
 * creates one LocationChangeHandler per request, seeds it with the provider's last known fix and
 * registers it with LocationManager. The handler passes a fix to NativeOnLocationChanged only once
 * both the time and distance thresholds are met, measured from the last reported fix. stopProvider
 * unregisters the handler and disables it, so late callbacks are dropped.
 */
package com.e1c.mobile;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.List;

public class LocationTools
{
	/**
	 * An inner class, so each handler reaches the enclosing object's mNativeClass when it reports.
	 */
	class LocationChangeHandler implements LocationListener
	{
		private long mHandler;
		private boolean mStarted;
		private float mMinDistance;
		private long mMinTimePeriod;
		private Location mLastLocation;
		
		public LocationChangeHandler(long aHandler)
		{
			mHandler = aHandler;
		}
		
		public void start(float aMinDistance, long aMinTimePeriod, Location aLastLocation)
		{
			mMinDistance = aMinDistance;
			mMinTimePeriod = aMinTimePeriod;
			mLastLocation = aLastLocation;
			mStarted = true;
		}
		
		public void stop()
		{
			mLastLocation = null;
			mStarted = false;
		}
		
		@Override
		public void onLocationChanged(Location location)
		{
			// With no previous fix, the first one is always passed on. Example: with 10 m and 5000
			// ms, a fix 6 s later but 4 m away is dropped, and mLastLocation stays put, so the
			// distance is measured from the last reported fix.
			if (mStarted && (mLastLocation == null || (((location.getTime() - mLastLocation.getTime()) >= mMinTimePeriod)
													&& (location.distanceTo(mLastLocation) >= mMinDistance))))
			{
	
				mLastLocation = location;
				NativeOnLocationChanged(mHandler, mNativeClass, location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}
		
		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
	
	static native void NativeOnLocationChanged(long handler, long localID, Location location);
	
	private LocationManager mLocationManager;
	private long mNativeClass;
	
	public LocationTools(long aNativeObject)
	{
		mNativeClass = aNativeObject;
		mLocationManager = (LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public Object [] getProviders()
	{
		// Only enabled providers are listed.
		List<String> providersNames = mLocationManager.getProviders(true);
		LocationProvider[] providers = new LocationProvider[providersNames.size()];
		for(int i=0; i<providersNames.size(); ++i)
			providers[i] = mLocationManager.getProvider(providersNames.get(i));
		return providers;
	}
	
	public LocationChangeHandler startProvider(long handler, String name, double minDistance, double minTimeSpan)
	{
		LocationChangeHandler listener = new LocationChangeHandler(handler);
		// minTimeSpan is in seconds, so it is converted to milliseconds for the handler's own
		// filter.
		listener.start((float)minDistance, (long)(minTimeSpan * 1000), mLocationManager.getLastKnownLocation(name));
		// The platform is asked for updates no more often than once per second, with no distance
		// limit. The distance threshold is applied only in the handler.
		mLocationManager.requestLocationUpdates(name, 
				(long)Math.max(1000.0, 1000.0 * minTimeSpan), 
				0, 
				listener);
		return listener;
	}
	
	public void stopProvider(LocationChangeHandler listener)
	{
		if (listener != null)
		{
			mLocationManager.removeUpdates(listener);
			// The handler is disabled after unregistering, so a callback already queued is
			// ignored.
			listener.stop();
		}
	}
	
	public Location getLastLocation(String providerName)
	{
		return mLocationManager.getLastKnownLocation(providerName);
	}
	
	public String getMostAcurateProvider()
	{
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Picks the best enabled provider that meets fine accuracy.
		return mLocationManager.getBestProvider(criteria, true);
	}
	
	public String getMostPowerSavingProvider()
	{
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return mLocationManager.getBestProvider(criteria, true);
	}
}
