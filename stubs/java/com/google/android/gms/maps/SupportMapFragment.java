// Stand-in for the maps SDK's SupportMapFragment: a platform fragment whose view is the GoogleMap
// placeholder.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Extends the platform Fragment; the SDK's extends the support library's.
 */
@SuppressWarnings("deprecation")
public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMap = new GoogleMap(inflater.getContext());
		return mMap.mView;
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
