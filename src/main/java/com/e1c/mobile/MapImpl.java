/*
 * Shows a full-screen map activity with titled markers at points passed from native code, and
 * tells native code when it closes. show packs the native handle, titles and a flat
 * latitude/longitude array into the intent. onCreate unpacks them into parallel coordinate and
 * marker lists, then gets the map from the layout fragment. Once a map exists, markers are added,
 * and a one-shot camera listener fits all points into view, caps the zoom and detaches. The static
 * geocoder helpers return the first match or null.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"deprecation","unused"})
public class MapImpl extends FragmentActivity
{
	private GoogleMap mMap;
	private long mNativeObject = 0;
	private final ArrayList<LatLng> mCoordinatesList = new ArrayList<LatLng>();
	private ArrayList<MarkerOptions> mMarkersList = new ArrayList<MarkerOptions>(); 

	private static final String NATIVE_KEY = "native";
	private static final String TITLES_KEY = "titles";
	private static final String COORDINATES_KEY = "coords";
	
	// coordinates holds pairs in order, [lat0, lon0, lat1, lon1, ...], and titles[i] belongs to
	// the pair at 2i and 2i+1.
	public static void show(long aNativeObject, String[] titles, double [] coordinates)
	{
		Activity activity = App.sActivity;
		Intent intent = new Intent(activity, MapImpl.class);
		
		Bundle bundle = new Bundle();
		bundle.putLong(NATIVE_KEY, aNativeObject);
		bundle.putStringArray(TITLES_KEY, titles);
		bundle.putDoubleArray(COORDINATES_KEY, coordinates);
		intent.putExtras(bundle);
		
        activity.startActivity(intent);
	}
	
	public static boolean checkPlayServices() 
	{
	    Activity activity = App.sActivity;
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
	    if (resultCode != ConnectionResult.SUCCESS) {
	        // When services are missing, the platform's error dialog is shown with request code 1
	        // and false is returned.
	        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
	                1);
	        errorDialog.show();
	        return false;
	    }
	    return true;
	}
	
	void setFullScreen()
	{
		// Must run before setContentView, which is why onCreate calls it first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	void loadExtras()
	{
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			mNativeObject = bundle.getLong(NATIVE_KEY);
			String[] titles = bundle.getStringArray(TITLES_KEY);
			double[] coords = bundle.getDoubleArray(COORDINATES_KEY);
			if(coords != null && coords.length > 0)
			{
				// The number of titles decides how many points are read. Example: two titles read
				// coords[0] to coords[3].
				for(int i = 0; i < titles.length; ++i)
				{
					LatLng coord = new LatLng(coords[i * 2], coords[i * 2 + 1]);
					mCoordinatesList.add(coord);
					mMarkersList.add(new MarkerOptions().position(coord).title(titles[i]));
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setFullScreen();
		setContentView(R.layout.map_impl);
		loadExtras();
		setUpMapIfNeeded();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Tried again on resume in case the map was not available in onCreate. The mMap check
		// stops markers from being added twice.
		setUpMapIfNeeded();
	}
	
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }
    
    private void setUpMap() {
    	if(!mCoordinatesList.isEmpty())
    	{
    		// Waits for the first camera change, after which the map has a size, before applying a
    		// bounds update that depends on it.
    		mMap.setOnCameraChangeListener(new OnCameraChangeListener()
    		{
    			@Override public void onCameraChange(CameraPosition cameraPosition)
    			{
    				LatLngBounds.Builder builder = new LatLngBounds.Builder();
    				for (LatLng latLng : mCoordinatesList)
    					builder.include(latLng);

    				// Fits every point with 50 pixels of padding.
    				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    				// The moveCamera above fires this second listener, which caps the zoom at 17
    				// and then removes listening entirely.
    				mMap.setOnCameraChangeListener(new OnCameraChangeListener()
    				{
    					@Override public void onCameraChange(CameraPosition position)
    					{
    					    // Limit the zoom after fitting the bounds, then stop listening.
    					    if (position.zoom > 17)
    					    	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, 17));
    					    mMap.setOnCameraChangeListener(null);
    					}
    				});
    			}
    		});
    	}
    	for(MarkerOptions marker: mMarkersList)
    			mMap.addMarker(marker);
    }
    
    @Override
    public void finish()
    {
    	// Native code is told before the activity finishes, using the handle read from the intent,
    	// which is 0 when no extras arrived.
    	NativeOnFinish(mNativeObject);
    	super.finish();
    }
    
    private static native void NativeOnFinish(long aNativeObject);
    
    
    public static Geocoder getGeoCoder()
    {
    	return new Geocoder(App.sActivity);
    }
    
    public static Address getAddressByLocation(Geocoder geo, double latitude, double longitude)
    {
        try 
        {
            // Asks for at most one result. Any exception is printed and null is returned, as it is
            // when nothing is found.
            List<Address> addresses = geo.getFromLocation(latitude, longitude, 1);

            if (addresses.size() > 0) 
                return addresses.get(0);
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    public static Address getLocationByAddress(Geocoder geo, String address)
    {
        try 
        {
            List<Address> addresses = geo.getFromLocationName(address, 1);

            if (addresses.size() > 0) 
                return addresses.get(0);
        } 
        catch (IOException ex) 
        {
            // Only an IOException is caught here. Other exceptions reach the caller.
            ex.printStackTrace();
        }
        return null;
    }
}
