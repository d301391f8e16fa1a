/*
 * Stand-in for Google Play services, which is a host program on the device; only the members
 * this app calls. Not the real library.
 */
package com.google.android.gms.common;

/**
 * Outcome of a failed connection; the stand-in's connections never fail.
 */
public class ConnectionResult {
}
