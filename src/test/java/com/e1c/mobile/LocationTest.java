/*
 * Feeds locations through the location manager to LocationTools and checks which ones reach the
 * engine as NativeOnLocationChanged, then runs MapImpl's geocoding in both directions. Each
 * location carries a wall time in seconds and a fresh elapsed time. deliver idles the main looper
 * so the listener runs before the assertions. The tests show the distance and time limits given to
 * startProvider are measured from the last location sent to the engine, or from the last known
 * location before any is sent.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.ILocationManager;
import android.location.LocationProvider;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;

/** Location updates from LocationTools, and geocoding through MapImpl. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * Shadow of the app's location manager, used to inject locations, switch providers on or off
	 * and set the last known location.
	 */
	private ShadowLocationManager mManager;
	/**
	 * Elapsed realtime in nanoseconds, shared by all locations in a test and only ever increased.
	 */
	private long mElapsed;

	@Before
	public void start() {
		App app = Engine.start();
		mManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/** A fix at the given wall time; each fix is a minute later on the elapsed clock Android filters by. */
	private Location fix(double lat, double lon, long seconds) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Wall time in milliseconds, the clock the minimum time is checked against here: locations
		// at 1000 s and 1005 s are 5 s apart.
		location.setTime(seconds * 1000);
		location.setElapsedRealtimeNanos(mElapsed += 60_000_000_000L);
		return location;
	}

	private void deliver(Location... fixes) {
		for (Location location : fixes)
			mManager.simulateLocation(location);
		// Idling runs the deliveries queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updatesReachEngineOnlyPastMinimumDistanceAndTimeUntilStopped() {
		// The 7 given here and the 5 given to startProvider come back as the second and first
		// arguments of each engine call; 100 is the minimum distance in metres and 10 the minimum
		// time in seconds.
		LocationTools tools = new LocationTools(7);
		LocationTools.LocationChangeHandler listener = tools.startProvider(5, LocationManager.GPS_PROVIDER, 100, 10);

		// Traced against the first location, which is sent: the second is 11 m away, under 100 m.
		// The third is 1.1 km away but only 5 s later, under 10 s. The fourth is 2.2 km and 10 s
		// away and is sent.
		deliver(fix(55.75, 37.62, 1000),
				fix(55.7501, 37.62, 1020), // 11 m away
				fix(55.76, 37.62, 1005), // 5 s later
				fix(55.77, 37.62, 1010)); // 2.2 km and 10 s
		// Once stopped, the listener is removed, so the location at 2000 s reaches no one.
		tools.stopProvider(listener);
		deliver(fix(55.8, 37.62, 2000));

		assertEquals(Arrays.asList("NativeOnLocationChanged(5, 7, Location(55.75, 37.62))",
				"NativeOnLocationChanged(5, 7, Location(55.77, 37.62))"), Engine.calls("NativeOnLocationChanged"));
		assertTrue(mManager.getLocationUpdateListeners().isEmpty());
		tools.stopProvider(null);
	}

	@Test
	public void minimumTimeKeepsItsFraction() {
		// The 2.5 s minimum keeps its fraction: the second location, 2.2 s later, is dropped,
		// which it would not be if the limit were cut to 2 s.
		new LocationTools(7).startProvider(5, LocationManager.GPS_PROVIDER, 0, 2.5);
		Location first = fix(55.75, 37.62, 1000), soon = fix(55.76, 37.62, 1000);
		soon.setTime(1002200); // 2.2 s after the first fix
		deliver(first, soon);
		assertEquals(1, Engine.calls("NativeOnLocationChanged").size());
	}

	@Test
	public void firstUpdateIsMeasuredFromLastKnownLocation() {
		// The first location is compared with the last known one at 55.75: 11 m away it is
		// dropped, while 0.01 degrees, about 1.1 km, is sent even with no time passing.
		mManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(55.75, 37.62, 1000));
		LocationTools tools = new LocationTools(7);
		assertEquals(55.75, tools.getLastLocation(LocationManager.GPS_PROVIDER).getLatitude(), 0);

		tools.startProvider(5, LocationManager.GPS_PROVIDER, 100, 0);
		deliver(fix(55.7501, 37.62, 1100));
		assertTrue(Engine.calls("NativeOnLocationChanged").isEmpty());
		deliver(fix(55.76, 37.62, 1100));
		assertEquals(1, Engine.calls("NativeOnLocationChanged").size());
	}

	@Test
	public void providersAreTheEnabledOnesAndBestFollowsCriteria() {
		LocationTools tools = new LocationTools(7);
		// With the network provider off, getProviders lists only gps and passive, in that order.
		mManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		StringBuilder names = new StringBuilder();
		for (Object provider : tools.getProviders())
			names.append(((LocationProvider) provider).getName()).append(' ');
		assertEquals("gps passive ", names.toString());
		assertEquals(LocationManager.GPS_PROVIDER, tools.getMostAcurateProvider());
		assertEquals(LocationManager.GPS_PROVIDER, tools.getMostPowerSavingProvider());
	}

	@Test
	public void geocodingBothWays() {
		Geocoder geocoder = MapImpl.getGeoCoder();
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Red Square, Moscow");
		address.setLatitude(55.75);
		// A reverse lookup answers with this one address whatever the coordinates.
		shadowOf(geocoder).setFromLocation(Arrays.asList(address));
		// Robolectric has no service for names; this one knows one name, finds nothing for "" and fails otherwise
		ReflectionHelpers.setField(geocoder, "mService", Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
				new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> {
					// The request and the callback are the first two arguments of the call the
					// proxy receives.
					String name = ((ForwardGeocodeRequest) args[0]).getLocationName();
					IGeocodeCallback callback = (IGeocodeCallback) args[1];
					if (name.equals("Red Square, Moscow"))
						callback.onResults(Arrays.asList(address, new Address(Locale.US)));
					else if (name.isEmpty())
						callback.onResults(Arrays.asList());
					else
						callback.onError("service not available");
					// The proxy answers only through the callback and returns null from the call.
					return null;
				}));

		// The reverse lookup yields the address's first line, and the forward lookup yields the
		// first address's latitude, though that answer holds two addresses.
		assertEquals("Red Square, Moscow", MapImpl.getAddressByLocation(geocoder, 55.75, 37.62).getAddressLine(0));
		assertEquals(55.75, MapImpl.getLocationByAddress(geocoder, "Red Square, Moscow").getLatitude(), 0);
		// Latitude 91 is out of range, and MapImpl returns null instead of an address.
		assertNull(MapImpl.getAddressByLocation(geocoder, 91, 0));
		// An empty answer, an error from the service and, below, an empty reverse answer each give
		// null.
		assertNull(MapImpl.getLocationByAddress(geocoder, ""));
		assertNull(MapImpl.getLocationByAddress(geocoder, "Moscow"));
		shadowOf(geocoder).setFromLocation(Arrays.asList());
		assertNull(MapImpl.getAddressByLocation(geocoder, 55.75, 37.62));
	}
}
