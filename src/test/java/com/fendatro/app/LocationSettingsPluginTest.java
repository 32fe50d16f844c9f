/*
 * Robolectric tests for the LocationSettings plugin, called through AppHost, with the shadow
 * LocationManager acting as the device's location. Each test starts with location on and both
 * location permissions granted. A fix reaches the plugin only after it registers a listener, so
 * fix() and waitForUpdates() poll for one first. resolutionShown() and answerPermissions()
 * likewise wait for the plugin to show the settings resolution or the permission dialog before
 * answering it. The tests check that a newer locate or waitForPosition call settles an older one
 * with code cancelled, and they check the error codes off, permission and nofix.
 */
package com.fendatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class LocationSettingsPluginTest {
    /**
     * Both permissions are granted and denied together, and answerPermissions answers them as a
     * pair.
     */
    private static final String[] LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
    private MainActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        activity = AppHost.start().get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
    }

    private String send(String method, JSONObject options) throws Exception {
        return AppHost.send(activity, "LocationSettings", method, options);
    }

    /**
     * age is subtracted from the current wall clock, so 300,000 gives a fix five minutes old.
     * Accuracy is 5 m and longitude fixed.
     */
    private static Location location(double latitude, long age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(14.42);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis() - age);
        return location;
    }

    /** Sends a fix once the location manager has a listener, as a device's GPS would. */
    private void fix(double latitude) throws Exception {
        AppHost.until(() -> !locations.getRequestLocationUpdateListeners().isEmpty());
        // The fix has age 0, so calls with maximumAge 0 accept it.
        locations.simulateLocation(location(latitude, 0));
    }

    /** Lets a locate call's current fix come back empty, so that it waits for location updates. */
    private void waitForUpdates() throws Exception {
        AppHost.until(() -> !locations.getRequestLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static double latitude(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data").getDouble("latitude");
    }

    private static String code(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    /**
     * Polls until the plugin has started the location settings resolution; its request code is
     * used to answer.
     */
    private ShadowActivity.IntentSenderRequest resolutionShown() throws Exception {
        return AppHost.until(() -> shadowOf(activity).getLastIntentSenderRequest());
    }

    /**
     * Answers the last permission request through the activity, with the same result for both
     * permissions. When granted, the shadow application grants them first, so a later permission
     * check agrees with the answer.
     */
    private void answerPermissions(boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = AppHost.until(() -> shadowOf(activity).getLastRequestedPermission());
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (granted) shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        // One grant result per entry in LOCATION.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result, result });
    }

    /**
     * Leaves the location permissions denied for the rest of the test.
     */
    private void deny() {
        shadowOf(activity.getApplication()).denyPermissions(LOCATION);
        // The user has refused once, so the rationale applies.
        for (String permission : LOCATION) shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    @Test
    public void locateResolvesTheFirstFixAndASecondLocateCancelsTheFirst() throws Exception {
        String first = send("locate", null);
        fix(50.08);
        JSONObject reply = AppHost.await(first);
        assertEquals(50.08, latitude(reply), 1e-9);
        assertEquals(5.0, reply.getJSONObject("data").getDouble("accuracy"), 1e-9);

        String older = send("locate", new JSONObject().put("maximumAge", 0).put("timeout", 9000));
        String newer = send("locate", new JSONObject().put("maximumAge", 0));
        assertEquals("cancelled", code(AppHost.await(older)));
        fix(50.09); // maximumAge 0: the newer call takes a new fix, not the first one
        assertEquals(50.09, latitude(AppHost.await(newer)), 1e-9);

        // With no fix left, the next locate call reaches its wait for updates.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
            // Clears the last known fix of both providers, so no cached location answers the next
            // call.
            locations.setLastKnownLocation(provider, null);
        }
        String waiting = send("locate", new JSONObject().put("maximumAge", 0).put("timeout", 9000));
        waitForUpdates();
        String last = send("locate", new JSONObject().put("maximumAge", 0));
        assertEquals("cancelled", code(AppHost.await(waiting)));
        fix(50.10);
        assertEquals(50.10, latitude(AppHost.await(last)), 1e-9);
        assertEquals(1, AppHost.replies(waiting).size()); // its wait was stopped with it
    }

    @Test
    public void locateRejectsWhenLocationStaysOffOrPermissionIsDenied() throws Exception {
        locations.setLocationEnabled(false);
        String off = send("locate", null);
        shadowOf(activity).callOnActivityResult(resolutionShown().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("off", code(AppHost.await(off)));

        locations.setLocationEnabled(true);
        deny();
        String denied = send("locate", null);
        answerPermissions(false);
        assertEquals("permission", code(AppHost.await(denied)));
    }

    @Test
    public void enableResolvesAtOnceWhenOnElseByTheResolutionResult() throws Exception {
        assertTrue(AppHost.await(send("enable", null)).getJSONObject("data").getBoolean("enabled"));

        locations.setLocationEnabled(false);
        String enable = send("enable", null);
        ShadowActivity.IntentSenderRequest resolution = resolutionShown();
        locations.setLocationEnabled(true);
        shadowOf(activity).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(enable).getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void ensureAccessResolvesTheGrant() throws Exception {
        assertTrue(AppHost.await(send("ensureAccess", null)).getJSONObject("data").getBoolean("granted"));
        deny();
        String denied = send("ensureAccess", null);
        answerPermissions(false);
        assertFalse(AppHost.await(denied).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void getPositionTakesACurrentFixThenARecentLastOne() throws Exception {
        // A fix five minutes old is too old for the current fix with maximumAge 0, not for the fallback.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.1, 300_000));
        JSONObject options = new JSONObject().put("timeout", 500).put("maximumAge", 0);
        assertEquals(48.1, latitude(AppHost.await(send("getPosition", options))), 1e-9);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.1, 1_200_000));
        assertEquals("nofix", code(AppHost.await(send("getPosition", options))));

        String current = send("getPosition", null);
        fix(50.08);
        assertEquals(50.08, latitude(AppHost.await(current)), 1e-9);

        shadowOf(activity.getApplication()).denyPermissions(LOCATION);
        locations.setLocationEnabled(false);
        assertEquals("permission", code(AppHost.await(send("getPosition", null))));
    }

    @Test
    public void waitForPositionResolvesTheFirstUpdateOrTimesOut() throws Exception {
        assertEquals("nofix", code(AppHost.await(send("waitForPosition", new JSONObject().put("timeout", 1000)))));

        String locate = send("locate", new JSONObject().put("maximumAge", 0).put("timeout", 9000));
        waitForUpdates();
        String earlier = send("waitForPosition", null);
        assertEquals("cancelled", code(AppHost.await(locate))); // a newer wait settles the older one
        String waiting = send("waitForPosition", null);
        assertEquals("cancelled", code(AppHost.await(earlier)));
        fix(50.08);
        assertEquals(50.08, latitude(AppHost.await(waiting)), 1e-9);
        assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
    }
}
