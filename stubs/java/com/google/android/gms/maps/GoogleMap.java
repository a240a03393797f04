// Stand-in for the maps SDK's GoogleMap: a plain placeholder view that shows each marker's title
// where the camera puts it; the camera-change listener is called on the main thread once the view
// has its size and after each camera move.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	final FrameLayout mView;
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
	private OnCameraChangeListener mListener;

	GoogleMap(Context context) {
		mView = new FrameLayout(context) {
			@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				placeMarkers();
				cameraChanged();
			}
		};
	}

	/**
	 * Returns nothing in this stub, unlike the maps SDK, whose addMarker returns the added Marker;
	 * the marker here is only a TextView showing the title.
	 */
	public void addMarker(MarkerOptions options) {
		TextView marker = new TextView(mView.getContext());
		marker.setText(options.getTitle());
		marker.setTag(options.getPosition());
		mView.addView(marker);
		placeMarkers();
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.position(mView.getWidth(), mView.getHeight());
		placeMarkers();
		cameraChanged();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mListener = listener;
	}

	private void placeMarkers() {
		double scale = CameraUpdate.TILE * Math.pow(2, mCamera.zoom);
		for (int i = 0; i < mView.getChildCount(); i++) {
			View marker = mView.getChildAt(i);
			LatLng position = (LatLng) marker.getTag();
			marker.setTranslationX((float) (mView.getWidth() / 2 + (CameraUpdate.x(position.longitude) - CameraUpdate.x(mCamera.target.longitude)) * scale));
			marker.setTranslationY((float) (mView.getHeight() / 2 + (CameraUpdate.y(position.latitude) - CameraUpdate.y(mCamera.target.latitude)) * scale));
		}
	}

	private void cameraChanged() {
		mView.post(new Runnable() {
			@Override public void run() {
				if (mListener != null)
					mListener.onCameraChange(mCamera);
			}
		});
	}
}
