/*
 * Opens MapImpl as the engine does: it calls show, then builds the activity from the intent that
 * show started. It then measures where the two labelled markers land in the map view once the main
 * looper has idled. Markers close together are centred with the zoom held at 17. Markers far apart
 * spread to the view width less 50 pixels on each side. Finishing the activity reports
 * NativeOnFinish with the native object passed to show.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The map activity with its markers. */
@RunWith(RobolectricTestRunner.class)
public class MapImplTest {
	/** Opens the map as the engine does and returns the map view once its camera has settled. */
	private static ViewGroup open(App app, long nativeObject, double[] coords) {
		// Coordinates are latitude,longitude pairs, one per label; here both markers lie on
		// latitude 0.
		MapImpl.show(nativeObject, new String[] {"A", "B"}, coords);
		MapImpl map = Robolectric.buildActivity(MapImpl.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Idling lets the camera move finish, so the marker positions are final.
		shadowOf(Looper.getMainLooper()).idle();
		return (ViewGroup) map.getFragmentManager().findFragmentById(R.id.map).getView();
	}

	@Test
	public void markersCloseTogetherAreCentredWithZoomCappedAt17AndCloseReachesEngine() {
		App app = Engine.start();
		assertTrue(MapImpl.checkPlayServices());
		// Clearing leaves only calls made from opening the map onward.
		Engine.clear();
		ViewGroup view = open(app, 77, new double[] {0, 10, 0, 10.001});
		View a = view.getChildAt(0), b = view.getChildAt(1);
		assertEquals("B", ((TextView) b).getText().toString());
		// Markers centred in the view are symmetric about its middle, so their x positions add up
		// to its width, give or take a pixel.
		assertEquals(view.getWidth(), a.getX() + b.getX(), 1);
		// 0.001 degrees of longitude at zoom 17, on 256-pixel tiles
		assertEquals(256 * Math.pow(2, 17) * 0.001 / 360, b.getX() - a.getX(), 1);

		((MapImpl) view.getContext()).finish();
		// NativeOnFinish(77) must be the only engine call since the clear.
		assertEquals(Arrays.asList("NativeOnFinish(77)"), Engine.calls());
	}

	@Test
	public void markersFarApartFillTheMapLessItsPadding() {
		App app = Engine.start();
		ViewGroup view = open(app, 78, new double[] {0, 10, 0, 11});
		// One degree apart, the markers are placed by the fit rather than by the zoom cap.
		assertEquals(view.getWidth() - 2 * 50, view.getChildAt(1).getX() - view.getChildAt(0).getX(), 1);
	}
}
