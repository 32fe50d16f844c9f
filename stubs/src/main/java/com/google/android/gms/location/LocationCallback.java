/*
 * Stand-in for Google Play services' fused location API (play-services-location), which needs the
 * Google Play services app on the device. Only what LocationSettingsPlugin calls, done with
 * Android's own LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
