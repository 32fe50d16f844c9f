/*
 * Stand-in for Google Play services' fused location API (play-services-location), which needs the
 * Google Play services app on the device. Only what LocationSettingsPlugin calls, done with
 * Android's own LocationManager.
 */
package com.google.android.gms.location;

public final class CurrentLocationRequest {
    final long durationMillis;
    final long maxUpdateAgeMillis;

    private CurrentLocationRequest(Builder builder) {
        durationMillis = builder.durationMillis;
        maxUpdateAgeMillis = builder.maxUpdateAgeMillis;
    }

    public static final class Builder {
        private long durationMillis = Long.MAX_VALUE;
        private long maxUpdateAgeMillis = 60_000L;

        /** The provider chooses by its own rules here, so the priority is not used. */
        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setDurationMillis(long millis) {
            durationMillis = millis;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long millis) {
            maxUpdateAgeMillis = millis;
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(this);
        }
    }
}
