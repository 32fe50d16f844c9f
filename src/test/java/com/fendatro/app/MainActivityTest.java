/*
 * Checks under Robolectric that starting the app host yields an activity whose bridge holds five
 * named plugins, that one reminder watchdog sits in WorkManager as unique work, and that a
 * calendar call made without any granted calendar permission comes back as a failure.
 */
package com.fendatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithItsPluginsAndTheWatchdog() throws Exception {
        MainActivity activity = AppHost.start().get();
        for (String plugin : new String[] { "AppUpdate", "DeviceCalendar", "LocationSettings", "LocalNotifications", "PushNotifications" }) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
            System.out.println("Bridge plugin loaded: " + plugin);
        }
        List<WorkInfo> work = WorkManager.getInstance(activity)
                .getWorkInfosForUniqueWork("fendatro-reminder-watchdog").get();
        // One entry for the unique name, in state ENQUEUED, means the work is queued once and
        // waits for its next period.
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        JSONObject reply = AppHost.call(activity, "DeviceCalendar", "listCalendars", null);
        // This test grants no calendar permission, so the plugin replies with success false and an
        // error object instead of calendars.
        assertFalse(reply.getBoolean("success"));
        assertEquals("Calendar permission is missing", reply.getJSONObject("error").getString("message"));
    }
}
