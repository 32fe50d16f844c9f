/*
 * Stand-in for Google Play services' fused location API (play-services-location), which needs the
 * Google Play services app on the device. Only what LocationSettingsPlugin calls, done with
 * Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationCallback, Runnable> updates = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the enabled providers, or null. */
    public Task<Location> getLastLocation() {
        checkPermission();
        return Tasks.forResult(newestLastKnown());
    }

    /**
     * A last fix within the request's max age, else the next fix within its duration, else null.
     * Cancelling the token cancels the task and stops listening.
     */
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        checkPermission();
        TaskCompletionSource<Location> result = new TaskCompletionSource<>(token);
        Location last = newestLastKnown();
        if (last != null && System.currentTimeMillis() - last.getTime() <= request.maxUpdateAgeMillis) {
            result.setResult(last);
            return result.getTask();
        }
        Runnable[] stop = new Runnable[1];
        LocationListener listener = location -> {
            stop[0].run();
            result.trySetResult(location);
        };
        Runnable timeout = () -> {
            stop[0].run();
            result.trySetResult(null);
        };
        stop[0] = () -> {
            manager.removeUpdates(listener);
            handler.removeCallbacks(timeout);
        };
        listen(0, listener, Looper.getMainLooper());
        if (request.durationMillis != Long.MAX_VALUE) handler.postDelayed(timeout, request.durationMillis);
        token.onCanceledRequested(stop[0]::run);
        return result.getTask();
    }

    /** The location manager's updates, ending after maxUpdates fixes or the duration. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        checkPermission();
        removeLocationUpdates(callback);
        int[] delivered = new int[1];
        LocationListener listener = location -> {
            delivered[0] += 1;
            if (delivered[0] >= request.maxUpdates) removeLocationUpdates(callback);
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        };
        Runnable stop = () -> removeLocationUpdates(callback);
        updates.put(callback, () -> {
            manager.removeUpdates(listener);
            handler.removeCallbacks(stop);
        });
        // Only the minimum update interval reaches the location manager, as its minimum time, so
        // fixes may come at that faster rate; the fused provider aims at the request's interval
        // and treats the minimum only as a floor.
        listen(request.minUpdateIntervalMillis, listener, looper);
        if (request.durationMillis != Long.MAX_VALUE) handler.postDelayed(stop, request.durationMillis);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Runnable remove = updates.remove(callback);
        if (remove != null) remove.run();
        return Tasks.forResult(null);
    }

    private void listen(long minTimeMs, LocationListener listener, Looper looper) {
        // Every enabled provider except the passive one is asked, with no distance filter,
        // whatever priority the request was built with, unlike the fused provider, which chooses
        // its sources by that priority.
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, minTimeMs, 0f, listener, looper);
            }
        }
    }

    private Location newestLastKnown() {
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** As the real client, without a location permission every call throws. */
    private void checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Location permission is missing");
        }
    }
}
