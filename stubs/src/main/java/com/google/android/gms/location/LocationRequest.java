/*
 * Stand-in for Google Play services' fused location API (play-services-location), which needs the
 * Google Play services app on the device. Only what LocationSettingsPlugin calls, done with
 * Android's own LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    final long minUpdateIntervalMillis;
    final int maxUpdates;
    final long durationMillis;

    private LocationRequest(Builder builder) {
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
        maxUpdates = builder.maxUpdates;
        durationMillis = builder.durationMillis;
    }

    public static final class Builder {
        private long minUpdateIntervalMillis;
        private int maxUpdates = Integer.MAX_VALUE;
        private long durationMillis = Long.MAX_VALUE;

        /** The provider chooses by its own rules here, so the priority is not used. */
        public Builder(int priority, long intervalMillis) {
            minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setMaxUpdates(int updates) {
            maxUpdates = updates;
            return this;
        }

        public Builder setDurationMillis(long millis) {
            durationMillis = millis;
            return this;
        }

        /** Every fix of the location manager is delivered as it comes. */
        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
