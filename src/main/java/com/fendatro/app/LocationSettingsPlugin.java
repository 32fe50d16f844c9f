package com.fendatro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

/**
 * Native location support backed by the fused location provider. The permission and
 * enablement flow is handled natively:
 *
 * <ul>
 *   <li>{@link #locate} turns location on, obtains permission and delivers its first fix in one call.
 *   <li>{@link #ensureAccess} requests runtime permission without turning location on.
 *   <li>{@link #enable} shows Google Play services' location settings dialog.
 *   <li>{@link #getPosition} is an active current-location fix, with last-location fallback.
 *   <li>{@link #waitForPosition} waits for the first fix from location updates.
 * </ul>
 */
@CapacitorPlugin(
        name = "LocationSettings",
        permissions = {
                @Permission(
                        alias = LocationSettingsPlugin.LOCATION,
                        strings = {
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        })
        })
public class LocationSettingsPlugin extends Plugin {

    // This alias is shared by the @Permission annotation and requestPermissionForAlias.
    static final String LOCATION = "location";
    private static final String TAG = "LocationSettings";

    /** Cap for an active current-location fix. */
    private static final long POSITION_TIMEOUT_MS = 12_000L;
    /** Oldest last-known fix accepted by the waiting and fallback paths. */
    private static final long LAST_POSITION_MAX_AGE_MS = 15 * 60_000L;
    /** Default wait timeout for {@link #locate} and {@link #waitForPosition}. */
    private static final long WAIT_DEFAULT_MS = 25_000L;
    /** Interval of the location request used for the settings check. */
    private static final long INTERVAL_MS = 10_000L;

    private FusedLocationProviderClient fusedClient;
    private Handler mainHandler;
    private ActivityResultLauncher<IntentSenderRequest> resolutionLauncher;
    private ActivityResultLauncher<Intent> locationSourceLauncher;
    private ActivityResultLauncher<Intent> appDetailsLauncher;

    private PluginCall pendingCall; // in-flight #enable call, if any
    private PluginCall locateCall; // in-flight #locate call, if any
    private PluginCall pendingAccessCall; // call waiting on the app details screen
    private PluginCall waitCall; // call waiting on location updates (#waitForPosition or #locate)
    private LocationCallback waitCallback;
    // Timeout runnable of the current wait; null when no wait is active.
    private Runnable waitTimeout;

    // #locate sequencing state: the bounded current-location request, its watchdog, and whether
    // the fetch phase has already been settled.
    private CancellationTokenSource locateCancellation;
    private Runnable locateFetchTimeout;
    // Set once the fetch phase has handed the call on or settled it; reset at the start of each
    // fetch.
    private boolean locateFetchDone;
    private long locateTimeoutMs;
    private long locateMaxAgeMs;

    // Whether a rationale would have been shown before the permission request. When no rationale
    // applies before or after a denial, the app details screen is opened instead.
    private boolean rationaleBeforeAsk;

    @Override
    public void load() {
        fusedClient = LocationServices.getFusedLocationProviderClient(getContext());
        // Task listeners, update callbacks and timeouts all run on this handler's main looper.
        mainHandler = new Handler(Looper.getMainLooper());

        // Result launchers are registered once while the plugin loads.
        resolutionLauncher = getBridge().registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> onEnableResult(result.getResultCode() == Activity.RESULT_OK && isLocationOn()));
        locationSourceLauncher = getBridge().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onEnableResult(isLocationOn()));
        // Returning from the app details screen re-checks the permission.
        appDetailsLauncher = getBridge().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> finishAccess(hasAccess()));
    }

    /**
     * One-shot location request:
     * 1. turn location on through the location settings dialog
     * 2. request runtime permission, using the app details screen when it was permanently denied
     * 3. resolve with the first fix, from the last location, a current fix or location updates.
     *
     * <p>All failures are #reject calls; location-off uses code {@code off}, missing permission
     * {@code permission}, service failures {@code unavailable}, a superseded call
     * {@code cancelled} and a wait without a fix {@code nofix}.</p>
     */
    @PluginMethod
    public void locate(final PluginCall call) {
        // An earlier locate call is rejected with cancelled before its reference is replaced, so
        // its promise does not stay open. Its fetch phase and wait are stopped first, so none of
        // their listeners moves the newer call on or settles the rejected one again.
        if (locateCall != null && locateCall != call) {
            locateFetchDone = true;
            clearLocateFetch();
            if (waitCall == locateCall) {
                stopWaiting(false);
            }
            rejectAndRelease(locateCall, "Superseded by a newer locate request", "cancelled");
            locateCall = null;
        }
        call.setKeepAlive(true);
        locateCall = call;
        // Defaults are a 25000 ms wait and a 60000 ms maximum age.
        locateTimeoutMs = readLongArg(call, "timeout", WAIT_DEFAULT_MS);
        locateMaxAgeMs = readLongArg(call, "maximumAge", 60_000L);
        beginEnable(call, true);
    }

    /**
     * Shows the location settings resolution dialog; resolves {@code {enabled}} once the user
     * responds, or right away when location settings are already satisfied. Falls back to the
     * location source settings when the dialog cannot be shown.
     */
    @PluginMethod
    public void enable(final PluginCall call) {
        if (pendingCall != null && pendingCall != call) {
            // A newer enable request supersedes the old one; settle the old one with the live
            // state rather than leaving it waiting.
            finishEnable(isLocationOn());
        }
        call.setKeepAlive(true);
        pendingCall = call;
        beginEnable(call, false);
    }

    /**
     * Checks location settings and shows the resolution dialog, or the location source settings,
     * where needed. {@code forLocate} routes the result into the {@link #locate} flow.
     */
    private void beginEnable(final PluginCall call, final boolean forLocate) {
        // The settings check measures against one high-accuracy request at a 10000 ms interval.
        LocationSettingsRequest request =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS).build())
                        .setAlwaysShow(true)
                        .build();
        try {
            LocationServices.getSettingsClient(getContext())
                    .checkLocationSettings(request)
                    .addOnSuccessListener(mainHandler::post, response -> {
                        if (forLocate) {
                            onEnableResult(true);
                        } else {
                            finishEnable(true); // location settings already satisfied
                        }
                    })
                    .addOnFailureListener(
                            mainHandler::post,
                            error -> onLocationCheckFailure(forLocate, error));
        } catch (Exception e) {
            // The settings check failed before it was dispatched; open the location source
            // settings directly.
            Log.w(TAG, "checkLocationSettings threw, opening location settings", e);
            // The screen's result returns through locationSourceLauncher to onEnableResult, which
            // routes by the pending calls, so forLocate is not needed here.
            openLocationSourceSettings();
        }
    }

    private void onLocationCheckFailure(final boolean forLocate, final Exception error) {
        boolean launched = false;
        // Only a resolvable failure can show the dialog; any other failure, or a launch that
        // throws, opens the location source settings instead.
        if (error instanceof ResolvableApiException) {
            try {
                IntentSenderRequest senderRequest =
                        new IntentSenderRequest.Builder(((ResolvableApiException) error).getResolution()).build();
                resolutionLauncher.launch(senderRequest);
                launched = true;
            } catch (Exception intentError) {
                Log.w(TAG, "resolution dialog failed, opening location settings", intentError);
            }
        } else {
            Log.w(TAG, "checkLocationSettings failed: " + error);
        }
        if (!launched) {
            openLocationSourceSettings();
        }
    }

    /**
     * Called once the location settings flow returns: settles a pending {@link #enable} call and
     * continues or rejects a pending {@link #locate} call.
     */
    private void onEnableResult(final boolean locationOn) {
        // Routing follows which calls are pending, not forLocate, so results from the
        // settings-screen fallback reach locate too.
        if (locateCall != null) {
            // An enable call that overlaps the locate call is settled with the same result.
            if (pendingCall != null) {
                finishEnable(locationOn);
            }
            if (!locationOn) {
                final PluginCall rejected = locateCall;
                locateCall = null;
                rejectAndRelease(rejected, "Location is off", "off");
                return;
            }
            continueLocateAfterEnable();
        } else {
            finishEnable(locationOn); // enable returns the current state as {enabled}
        }
    }

    /**
     * After location is on, requests permission only when it is missing; otherwise goes straight
     * to {@link #fetchLocatePosition}.
     */
    private void continueLocateAfterEnable() {
        PluginCall call = locateCall;
        if (call == null) {
            return;
        }
        if (hasAccess()) {
            fetchLocatePosition(call);
        } else {
            // Captured before the dialog, since a denial changes what shouldShowRationale reports
            // afterwards.
            rationaleBeforeAsk = shouldShowRationale();
            requestPermissionForAlias(LOCATION, call, "accessCallback");
        }
    }

    /**
     * Requests location permission without turning location on; resolves {@code {granted}}.
     */
    @PluginMethod
    public void ensureAccess(final PluginCall call) {
        if (hasAccess()) {
            resolveGranted(call, true);
            return;
        }
        if (pendingAccessCall != null && pendingAccessCall != call) {
            // Settle the older caller instead of abandoning its promise.
            finishAccess(hasAccess());
        }
        rationaleBeforeAsk = shouldShowRationale();
        requestPermissionForAlias(LOCATION, call, "accessCallback");
    }

    @PermissionCallback
    private void accessCallback(final PluginCall call) {
        if (hasAccess()) {
            if (locateCall != null) {
                fetchLocatePosition(locateCall);
            } else {
                resolveGranted(call, true);
            }
            return;
        }
        // rationaleBeforeAsk catches the denial that makes the refusal permanent, where the
        // rationale was on before the dialog and is off after it. shouldShowRationale catches a
        // first denial, where the rationale turns on only afterwards.
        if (rationaleBeforeAsk || shouldShowRationale()) {
            // The user denied the permission dialog.
            if (locateCall != null) {
                PluginCall rejected = locateCall;
                locateCall = null;
                rejectAndRelease(rejected, "Missing location permission", "permission");
            } else {
                resolveGranted(call, false);
            }
            return;
        }
        // No rationale before or after the request: the permission is permanently denied, so send
        // the user to the app details screen. setKeepAlive keeps the call until the user returns,
        // when appDetailsLauncher's callback hands it to finishAccess, which continues a locate
        // call or resolves with the final re-check.
        pendingAccessCall = call;
        call.setKeepAlive(true);
        openAppDetails();
    }

    // ----- #locate's first-fix commands -----

    /**
     * Adopts the last known location when it is recent enough, otherwise requests a bounded
     * current fix. When that fix is empty, fails, is cancelled or times out, the call moves on
     * to waiting for location updates.
     */
    private void fetchLocatePosition(final PluginCall call) {
        // Time passes in the settings screens and the permission dialog, so location and
        // permission are checked again before fetching.
        if (!isLocationOn()) {
            PluginCall rejected = locateCall;
            locateCall = null;
            if (rejected != null) {
                rejectAndRelease(rejected, "Location is off", "off");
            }
            return;
        }
        if (!hasAccess()) {
            PluginCall rejected = locateCall;
            locateCall = null;
            if (rejected != null) {
                rejectAndRelease(rejected, "Missing location permission", "permission");
            }
            return;
        }

        // The current fix is capped at POSITION_TIMEOUT_MS regardless of the caller's timeout.
        long fetchTimeoutMs = locateTimeoutMs > 0
                ? Math.min(locateTimeoutMs, POSITION_TIMEOUT_MS)
                : POSITION_TIMEOUT_MS;
        // A negative maximumAge is treated as 0, so effectively no last location passes the age
        // check below.
        long maxAgeMs = Math.max(locateMaxAgeMs, 0);
        // The flag is reset and leftovers are cleared, so a fetch re-entered from finishAccess
        // starts with no watchdog or current-location request from before.
        locateFetchDone = false;
        clearLocateFetch();

        // Adopt the last known location if it is within the caller's maximum age.
        try {
            fusedClient
                    .getLastLocation()
                    .addOnSuccessListener(mainHandler::post, location -> {
                        // By the time this runs, the current fix or the watchdog may already have
                        // settled the call.
                        if (location == null || locateFetchDone || locateCall == null) {
                            return;
                        }
                        // Fixes older than maximumAge are skipped and left to the current fix;
                        // with the default 60000 ms, a fix 90 seconds old is ignored.
                        if (System.currentTimeMillis() - location.getTime() > maxAgeMs) {
                            return; // too old
                        }
                        resolveLocate(location);
                    });
        } catch (SecurityException e) {
            // getLastLocation threw before the watchdog and the token exist, so there is nothing
            // to clear yet.
            PluginCall rejected = locateCall;
            locateCall = null;
            if (rejected != null) {
                rejectAndRelease(rejected, "Missing location permission", "permission");
            }
            return;
        }

        // Cancelled when the last location is adopted first.
        CancellationTokenSource token = new CancellationTokenSource();
        locateCancellation = token;
        // Watchdog in case the current-location request never reports back.
        locateFetchTimeout = () -> {
            locateFetchTimeout = null;
            Log.w(TAG, "getCurrentLocation timed out, waiting for any fix");
            moveLocateToUpdates();
        };
        // The watchdog runs 1.5 s past the request's own duration, so the provider's null result
        // for an elapsed duration normally arrives first and the watchdog fires only when no
        // listener reports back. A caller timeout of 30000 ms gives 12000 + 1500 = 13500 ms; a
        // timeout of 5000 ms gives 6500 ms; a timeout of 0 or less gives the full 12000 + 1500 ms.
        mainHandler.postDelayed(locateFetchTimeout, fetchTimeoutMs + 1500);

        try {
            CurrentLocationRequest current =
                    new CurrentLocationRequest.Builder()
                            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                            .setDurationMillis(fetchTimeoutMs)
                            .setMaxUpdateAgeMillis(maxAgeMs)
                            .build();
            fusedClient
                    .getCurrentLocation(current, token.getToken())
                    .addOnSuccessListener(mainHandler::post, location -> {
                        if (locateCall == null || locateFetchDone) {
                            return; // already settled
                        }
                        if (location != null) {
                            resolveLocate(location);
                        } else {
                            moveLocateToUpdates(); // no fix within the duration
                        }
                    })
                    .addOnFailureListener(mainHandler::post, failure -> {
                        Log.w(TAG, "getCurrentLocation failed: " + failure);
                        if (locateCall == null || locateFetchDone) {
                            return;
                        }
                        moveLocateToUpdates();
                    })
                    .addOnCanceledListener(mainHandler::post, () -> {
                        // The token of a replaced fetch is no longer locateCancellation; its
                        // listener, run after the newer fetch began, leaves that fetch alone.
                        if (locateCall == null || locateFetchDone || token != locateCancellation) {
                            return;
                        }
                        moveLocateToUpdates();
                    });
        } catch (SecurityException e) {
            // Marks the phase done and removes the watchdog posted above, so neither the
            // last-location listener nor the watchdog acts on the rejected call.
            locateFetchDone = true;
            clearLocateFetch();
            PluginCall rejected = locateCall;
            locateCall = null;
            if (rejected != null) {
                rejectAndRelease(rejected, "Missing location permission", "permission");
            }
        } catch (Exception e) {
            Log.w(TAG, "fused location unavailable", e);
            locateFetchDone = true;
            clearLocateFetch();
            PluginCall rejected = locateCall;
            locateCall = null;
            if (rejected != null) {
                rejectAndRelease(rejected, "Location services unavailable", "unavailable");
            }
        }
    }

    /**
     * Single gate for the fetch phase, so the last location, the current fix and the watchdog
     * cannot settle the locate call twice.
     */
    private boolean takeLocateFetch() {
        // Whichever arrives first wins: the last location, the current fix, its failure or
        // cancellation, or the watchdog. Every later one sees locateFetchDone and returns.
        if (locateFetchDone || locateCall == null) {
            return false;
        }
        locateFetchDone = true;
        // Clearing here cancels the token, whose cancelled listener then finds locateFetchDone
        // already set and does nothing.
        clearLocateFetch();
        return true;
    }

    private void resolveLocate(Location location) {
        if (location == null || !takeLocateFetch()) {
            return;
        }
        PluginCall call = locateCall;
        locateCall = null;
        if (call != null) {
            resolvePosition(call, location);
        }
    }

    /**
     * Ends the fetch phase and keeps the locate call pending while waiting for location updates
     * for the caller's timeout.
     */
    private void moveLocateToUpdates() {
        if (!takeLocateFetch()) {
            return;
        }
        // locateCall stays set through the wait, so the wait's listeners can tell the call belongs
        // to locate and clear the reference when they settle it.
        PluginCall call = locateCall;
        // A caller timeout of 0 or less waits the default 25000 ms.
        long timeout = locateTimeoutMs > 0 ? locateTimeoutMs : WAIT_DEFAULT_MS;
        startWaiting(call, timeout, true);
    }

    /** Removes the fetch watchdog and cancels the current-location request. */
    private void clearLocateFetch() {
        if (locateFetchTimeout != null) {
            mainHandler.removeCallbacks(locateFetchTimeout);
            locateFetchTimeout = null;
        }
        if (locateCancellation != null) {
            CancellationTokenSource token = locateCancellation;
            locateCancellation = null;
            try {
                token.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One-shot fix: an active current fix capped by {@code timeout}, falling back to the last
     * location within {@code maximumAge}. Rejects with the codes {@code off}, {@code permission},
     * {@code nofix} or {@code unavailable}.
     */
    @PluginMethod
    public void getPosition(final PluginCall call) {
        // Permission is checked before location, the reverse of locate's order, so a caller
        // missing both gets permission.
        if (!hasAccess()) {
            call.reject("Missing location permission", "permission");
            return;
        }
        if (!isLocationOn()) {
            call.reject("Location is off", "off");
            return;
        }
        // Defaults are a 12000 ms fix and a 60000 ms maximum age. Unlike in locate, the caller's
        // timeout is not capped here.
        long timeoutMs = readLongArg(call, "timeout", POSITION_TIMEOUT_MS);
        long maxAgeMs = readLongArg(call, "maximumAge", 60_000L);
        call.setKeepAlive(true);
        try {
            CancellationTokenSource token = new CancellationTokenSource();
            CurrentLocationRequest request =
                    new CurrentLocationRequest.Builder()
                            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                            .setDurationMillis(timeoutMs)
                            .setMaxUpdateAgeMillis(Math.max(maxAgeMs, 0))
                            .build();
            fusedClient
                    .getCurrentLocation(request, token.getToken())
                    .addOnSuccessListener(
                            mainHandler::post,
                            location -> {
                                token.cancel();
                                if (location != null) {
                                    resolvePosition(call, location);
                                } else {
                                    resolveLastPosition(call, maxAgeMs); // no fix: fall back to the last location
                                }
                            })
                    .addOnFailureListener(mainHandler::post, failure -> {
                        token.cancel();
                        Log.w(TAG, "getCurrentLocation failed: " + failure);
                        resolveLastPosition(call, maxAgeMs);
                    });
        } catch (SecurityException e) {
            rejectAndRelease(call, "Missing location permission", "permission");
        } catch (Exception e) {
            Log.w(TAG, "fused location unavailable", e);
            rejectAndRelease(call, "Location services unavailable", "unavailable");
        }
    }

    /**
     * Resolves the first fix from location updates within {@code timeout} ms; on timeout falls
     * back to a recent last location or rejects with {@code nofix}. A newer wait, or a locate call
     * reaching its wait, rejects it with {@code cancelled}.
     */
    @PluginMethod
    public void waitForPosition(final PluginCall call) {
        if (!hasAccess()) {
            call.reject("Missing location permission", "permission");
            return;
        }
        if (!isLocationOn()) {
            call.reject("Location is off", "off");
            return;
        }
        long timeoutMs = readLongArg(call, "timeout", WAIT_DEFAULT_MS);
        call.setKeepAlive(true);
        startWaiting(call, timeoutMs, false);
    }

    /**
     * Waits for a single location update, shared by {@link #locate}'s second phase and
     * {@link #waitForPosition}. A recent last location also settles the wait. When the wait
     * belongs to {@link #locateCall}, that reference is cleared once it settles.
     */
    private void startWaiting(final PluginCall call, long timeoutMs, boolean forLocate) {
        // A call still waiting is rejected with cancelled rather than dropped; when it is the
        // locate call, that reference is cleared too.
        PluginCall superseded = waitCall != call ? waitCall : null;
        stopWaiting(false);
        if (superseded != null) {
            if (superseded == locateCall) {
                locateCall = null;
            }
            rejectAndRelease(superseded, "Superseded by a newer location request", "cancelled");
        }
        waitCall = call;
        LocationRequest request =
                new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 1_000)
                        .setMinUpdateIntervalMillis(500)
                        .setMaxUpdates(1) // the first fix is all this call needs
                        .setDurationMillis(Math.max(timeoutMs, 1_000))
                        .setWaitForAccurateLocation(false)
                        .build();
        waitCallback =
                new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult result) {
                        final Location location = result.getLastLocation();
                        if (location == null) {
                            return;
                        }
                        // Take the waiting call; also drop the locate reference if it belongs to locate.
                        PluginCall call = waitCall;
                        // waitCall is read before stopWaiting nulls it; the comparison decides
                        // whether locateCall must also be cleared.
                        boolean fromLocate = locateCall != null && locateCall == call;
                        // Stopping before resolving removes the updates and the timeout, so
                        // neither can settle the same call again.
                        stopWaiting(false);
                        if (fromLocate) {
                            locateCall = null;
                        }
                        if (call != null) {
                            resolvePosition(call, location);
                        }
                    }
                };
        waitTimeout =
                () -> {
                    final PluginCall timedOut = waitCall;
                    boolean fromLocate = locateCall != null && locateCall == timedOut;
                    stopWaiting(false);
                    if (timedOut == null) {
                        return;
                    }
                    if (fromLocate) {
                        locateCall = null;
                    }
                    // A timed-out wait accepts a last location up to 15 minutes (900000 ms) old,
                    // whatever maximumAge the caller gave.
                    resolveLastPosition(timedOut, LAST_POSITION_MAX_AGE_MS);
                };
        try {
            fusedClient.requestLocationUpdates(request, waitCallback, Looper.getMainLooper());
            // The timeout is posted only after the updates request was accepted; when that request
            // throws, the catch blocks settle the call instead.
            mainHandler.postDelayed(waitTimeout, timeoutMs);
            // A recent enough last location settles the wait right away; otherwise the updates
            // and the timeout keep running.
            fusedClient
                    .getLastLocation()
                    .addOnSuccessListener(
                            mainHandler::post,
                            location -> {
                                // Null means an update or the timeout already settled the wait.
                                if (waitCall == null) {
                                    return; // already settled
                                }
                                // A missing location counts as infinitely old.
                                long ageMs =
                                        location == null
                                                ? Long.MAX_VALUE
                                                : System.currentTimeMillis() - location.getTime();
                                if (location == null || ageMs > LAST_POSITION_MAX_AGE_MS) {
                                    return;
                                }
                                PluginCall waiting = waitCall;
                                boolean fromLocate =
                                        locateCall != null && locateCall == waiting;
                                stopWaiting(false);
                                if (fromLocate) {
                                    locateCall = null;
                                }
                                if (waiting != null) {
                                    resolvePosition(waiting, location);
                                }
                            });
        } catch (SecurityException e) {
            stopWaiting(false);
            if (forLocate) {
                locateCall = null;
            }
            rejectAndRelease(call, "Missing location permission", "permission");
        } catch (Exception e) {
            Log.w(TAG, "requestLocationUpdates failed", e);
            stopWaiting(false);
            if (forLocate) {
                locateCall = null;
            }
            rejectAndRelease(call, "Location services unavailable", "unavailable");
        }
    }

    /** Stops the wait and, if requested, rejects the pending call with {@code nofix}. */
    private void stopWaiting(boolean rejectIfPending) {
        if (waitTimeout != null) {
            mainHandler.removeCallbacks(waitTimeout);
            waitTimeout = null;
        }
        if (waitCallback != null) {
            try {
                fusedClient.removeLocationUpdates(waitCallback);
            } catch (Exception e) {
                Log.w(TAG, "removeLocationUpdates failed", e);
            }
            waitCallback = null;
        }
        if (rejectIfPending && waitCall != null) {
            PluginCall call = waitCall;
            waitCall = null;
            rejectAndRelease(call, "No location fix", "nofix");
        } else {
            waitCall = null;
        }
    }

    // ----- Helpers -----

    private static long readLongArg(PluginCall call, String key, long fallback) {
        // Long, Double and Integer are tried in turn, so whole and fractional numbers are both
        // read; 2500.7 becomes 2500. An absent key gives the fallback.
        Long value = call.getLong(key);
        if (value != null) {
            return value;
        }
        Double number = call.getDouble(key);
        if (number != null) {
            return number.longValue();
        }
        Integer small = call.getInt(key);
        return small != null ? small : fallback;
    }

    /**
     * Last-location fallback with freshness enforcement.
     */
    private void resolveLastPosition(final PluginCall call, long maxAgeMs) {
        try {
            // A non-positive age falls back to the default window.
            long windowMs = maxAgeMs > 0 ? maxAgeMs : LAST_POSITION_MAX_AGE_MS;
            // For example, getPosition with maximumAge 0 accepts last locations up to 900000 ms
            // old here.
            fusedClient
                    .getLastLocation()
                    .addOnSuccessListener(mainHandler::post, location -> {
                        long ageMs = location == null
                                ? Long.MAX_VALUE
                                : System.currentTimeMillis() - location.getTime();
                        if (location != null && ageMs <= windowMs) {
                            resolvePosition(call, location);
                        } else {
                            rejectAndRelease(call, "No location fix", "nofix");
                        }
                    })
                    .addOnFailureListener(mainHandler::post, e ->
                            rejectAndRelease(call, "No location fix", "nofix"));
        } catch (SecurityException e) {
            rejectAndRelease(call, "Missing location permission", "permission");
        } catch (Exception e) {
            Log.w(TAG, "getLastLocation unavailable", e);
            rejectAndRelease(call, "Location services unavailable", "unavailable");
        }
    }

    private void resolvePosition(final PluginCall call, final Location location) {
        JSObject result = new JSObject();
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        if (location.hasAccuracy()) {
            result.put("accuracy", location.getAccuracy());
        }
        // Keep-alive is dropped before resolving, so the bridge no longer holds the call once it
        // is settled.
        call.setKeepAlive(false);
        call.resolve(result);
    }

    /** Rejects the call and releases it from keep-alive. */
    private void rejectAndRelease(final PluginCall call, final String message, final String code) {
        call.setKeepAlive(false);
        call.reject(message, code);
    }

    /**
     * On Android 12+ coarse permission suffices; earlier versions also need fine permission.
     */
    private boolean hasAccess() {
        boolean coarse = hasSystemPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        // API 31 is Android 12, where the user may grant approximate location only; that grant is
        // accepted as access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return coarse;
        }
        return coarse && hasSystemPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean hasSystemPermission(final String permission) {
        return ActivityCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether a rationale should be shown for either the fine or the coarse permission.
     */
    private boolean shouldShowRationale() {
        // A rationale for either permission counts, matching the two permissions under the alias.
        return ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void openAppDetails() {
        try {
            Intent intent =
                    new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getContext().getPackageName(), null));
            appDetailsLauncher.launch(intent);
        } catch (Exception e) {
            // Settle with the current permission state when the screen cannot be opened.
            Log.w(TAG, "ACTION_APPLICATION_DETAILS_SETTINGS failed", e);
            // The call still settles, with whatever access the app has now.
            finishAccess(hasAccess());
        }
    }

    private void openLocationSourceSettings() {
        try {
            locationSourceLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            Log.w(TAG, "ACTION_LOCATION_SOURCE_SETTINGS failed", e);
            // When no settings screen can open, the flow settles at once with the current state.
            onEnableResult(isLocationOn());
        }
    }

    private void resolveGranted(final PluginCall call, boolean granted) {
        JSObject result = new JSObject();
        result.put("granted", granted);
        call.setKeepAlive(false);
        call.resolve(result);
    }

    /**
     * Resolves the in-flight {@link #enable} call with the given location state.
     */
    private void finishEnable(boolean enabled) {
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call != null) {
            call.setKeepAlive(false);
            JSObject result = new JSObject();
            result.put("enabled", enabled);
            call.resolve(result);
        }
    }

    /**
     * Settles the call waiting on the app details screen: continues or rejects a pending
     * {@link #locate} call, or resolves {@link #ensureAccess} with a final permission re-check.
     */
    private void finishAccess(boolean granted) {
        PluginCall call = pendingAccessCall;
        pendingAccessCall = null;
        if (call == null) {
            return;
        }
        if (locateCall != null) {
            // Only a permission that is still missing ends the locate call.
            if (!granted && !hasAccess()) {
                PluginCall rejected = locateCall;
                locateCall = null;
                rejectAndRelease(rejected, "Missing location permission", "permission");
            } else {
                // Re-enters the fetch phase, which checks location and permission again itself.
                fetchLocatePosition(locateCall);
            }
        } else {
            resolveGranted(call, granted || hasAccess());
        }
    }

    /**
     * Uses isLocationEnabled on API 28+, otherwise checks the GPS and network providers.
     */
    private boolean isLocationOn() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // API 28 is Android 9. Older versions, and a failing call, fall back to the GPS and
        // network providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return manager.isLocationEnabled();
            } catch (Exception ignored) {
                // fall through to the provider check
            }
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected void handleOnDestroy() {
        // The fetch phase and the wait are stopped first, so no pending listener resolves the
        // locate call after it is rejected here.
        clearLocateFetch();
        stopWaiting(false);
        if (locateCall != null) {
            PluginCall call = locateCall;
            locateCall = null;
            rejectAndRelease(call, "Plugin destroyed", "unavailable");
        }
        super.handleOnDestroy();
    }
}
