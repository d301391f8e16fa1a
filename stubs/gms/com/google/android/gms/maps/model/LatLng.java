/*
 * Stand-in for Google Play services maps, which is a host program on the device; only the
 * members this app calls. Not the real library.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
