/*
 * Stand-in for Google Play services maps, which is a host program on the device; only the
 * members this app calls. It keeps the camera and the markers and draws nothing. Not the real
 * library.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraUpdate mCamera;

	public void setMyLocationEnabled(boolean enabled) {
		// the stand-in shows no location of its own
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public LatLng getCameraTarget() {
		return mCamera == null ? null : mCamera.target;
	}

	public float getCameraZoom() {
		return mCamera == null ? 0 : mCamera.zoom;
	}

	public List<MarkerOptions> getMarkers() {
		return mMarkers;
	}
}
