/*
 * Stand-in for Google Play services maps, which is a host program on the device; only the
 * members this app calls. Not the real library.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng mPosition;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
