/*
 * Drives the reminder path under Robolectric by handing data-only Firebase messages straight to
 * ReminderMessagingService, then reading the notification shade and the replies of the push
 * plugin's listener. deliver builds a RemoteMessage from alternating key and value strings.
 * deliverItem puts a fixed item.reminder payload ahead of any extra pairs. extra reads the
 * notification JSON that a content intent carries. The watchdog test saves local notifications
 * through NotificationStorage, fires the unique periodic work with WorkManager's test driver, and
 * checks which missed one-shot reminders come back; every test calls start first, since activity
 * and shade are set only there.
 */
package com.fendatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final long HOUR = 3_600_000L;
    private MainActivity activity;
    private NotificationManager shade;

    private void start() {
        activity = AppHost.start().get();
        shade = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Arguments pair up as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException when the last key has no value.
     */
    private void deliver(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("fendatro@fcm.googleapis.com").setMessageId("m1");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // A new service instance is created for each message and its onMessageReceived is called
        // directly, with no Firebase connection involved.
        Robolectric.buildService(ReminderMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private void deliverItem(String... extra) {
        String[] data = { "type", "item.reminder", "shoppingListId", "L1", "itemId", "I9", "title", "Mléko",
                "body", "Koupit mléko", "largeBody", "Koupit 2 l mléka", "fireAt", "2026-12-17T10:00:00Z" };
        // Extra pairs go after the defaults, so a repeated key such as type is added later and its
        // value replaces the default one in the message data.
        String[] all = new String[data.length + extra.length];
        System.arraycopy(data, 0, all, 0, data.length);
        System.arraycopy(extra, 0, all, data.length, extra.length);
        deliver(all);
    }

    private static JSONObject extra(Notification notification) throws Exception {
        // shadowOf on the PendingIntent returns the Intent it was built from, which holds the
        // notification's JSON under the local notification manager's key; only its extra object is
        // returned.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        return new JSONObject(open.getStringExtra(LocalNotificationManager.NOTIFICATION_OBJ_INTENT_KEY)).getJSONObject("extra");
    }

    @Test
    public void dataOnlyRemindersAreShownAndStillReachThePushPlugin() throws Exception {
        start();
        // The listener is registered before any message arrives; the returned value is later
        // passed to AppHost.replies to collect every event sent to this listener.
        String received = AppHost.send(activity, "PushNotifications", "addListener", new JSONObject().put("eventName", "pushNotificationReceived"));
        deliverItem();
        deliverItem();
        StatusBarNotification[] shown = shade.getActiveNotifications();
        assertEquals(1, shown.length); // the same key gives the same id
        // Reminders from messages must get a negative id, while the local notifications saved in
        // the watchdog test use ids 1 to 5.
        assertTrue(shown[0].getId() < 0);
        Notification notification = shown[0].getNotification();
        assertEquals("reminders", notification.getChannelId());
        assertEquals("Mléko", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Koupit mléko", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertEquals("Koupit 2 l mléka", notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        assertEquals("Odložit o 10 min", notification.actions[0].title.toString());
        assertEquals("detail", extra(notification).getString("route"));
        // The expected reminderId is srv- followed by the shoppingListId L1, not the itemId I9.
        assertEquals("srv-L1", extra(notification).getString("reminderId"));
        List<JSONObject> events = AppHost.replies(received);
        // Both deliveries reach the push listener even though the shade holds a single
        // notification: showing is deduplicated, forwarding is not.
        assertEquals(2, events.size());
        assertEquals("item.reminder", events.get(0).getJSONObject("data").getJSONObject("data").getString("type"));

        // A recipe reminder has a different key, so it adds a second notification, and its intent
        // routes to recipeDetail instead of detail.
        deliver("type", "recipe.reminder", "recipeId", "R5", "title", "Guláš", "body", "Vařit", "fireAt", "2026-12-17T18:00:00Z");
        assertEquals(2, shade.getActiveNotifications().length);
        for (StatusBarNotification other : shade.getActiveNotifications()) {
            if (other.getId() != shown[0].getId()) assertEquals("recipeDetail", extra(other.getNotification()).getString("route"));
        }
    }

    @Test
    public void otherMessagesShowNothing() throws Exception {
        start();
        // Each of the four deliveries below must add nothing to the shade, so the count is checked
        // only once, at the end.
        deliverItem("gcm.n.e", "1", "gcm.n.title", "Shown by Firebase"); // a notification payload
        deliverItem("type", "list.updated");
        // This message lacks fireAt and largeBody, and the test requires that it shows nothing.
        deliver("type", "item.reminder", "shoppingListId", "L1", "itemId", "I9", "title", "Mléko", "body", "Koupit");
        // With notifications turned off for the app, the valid reminder that follows must also
        // show nothing.
        shadowOf(shade).setNotificationsEnabled(false);
        deliverItem();
        assertEquals(0, shade.getActiveNotifications().length);
    }

    /**
     * Builds a saved local notification from the JSObject form that LocalNotification parses;
     * schedule.at is a UTC time with milliseconds, so fireAt 0 becomes 1970-01-01T00:00:00.000Z.
     */
    private LocalNotification reminder(int id, long fireAt, boolean repeats) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return LocalNotification.Companion.buildNotificationFromJSObject(new JSObject().put("id", id)
                .put("title", "Reminder " + id).put("body", "Due")
                .put("schedule", new JSObject().put("at", format.format(new Date(fireAt))).put("repeats", repeats)));
    }

    /**
     * The watchdog is looked up by its unique name, and marking its period delay as met makes the
     * test driver run it.
     */
    private void runWatchdog() throws Exception {
        UUID id = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("fendatro-reminder-watchdog").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(activity).setPeriodDelayMet(id);
    }

    @Test
    public void watchdogRedeliversMissedOneShotRemindersOnce() throws Exception {
        long now = System.currentTimeMillis();
        // Before start, no run has been recorded, so lastRunAt gives 0.
        assertEquals(0, ReminderWatchdogWorker.lastRunAt(RuntimeEnvironment.getApplication()));
        start(); // the periodic work's first run comes at once, with nothing saved yet
        // The recorded time is at least now, so that run happened after the test began and before
        // any reminder was saved.
        assertTrue(ReminderWatchdogWorker.lastRunAt(activity) >= now);
        List<LocalNotification> saved = new ArrayList<>();
        saved.add(reminder(1, now - HOUR, false));      // missed
        saved.add(reminder(2, now - HOUR, true));       // repeating
        saved.add(reminder(3, now + HOUR, false));      // future
        saved.add(reminder(4, now - 25 * HOUR, false)); // over a day late
        saved.add(reminder(5, now - HOUR, false));      // still shown
        new NotificationStorage(activity).appendNotifications(saved);
        // Reminder 5 is placed in the shade by hand under the same id 5, so the watchdog must
        // treat it as still shown and keep this title.
        shade.notify(5, new Notification.Builder(activity, "default").setContentTitle("Still shown").build());
        // Clears the broadcasts sent so far, including any sent during start, so the loop below
        // sees only those from the watchdog run.
        shadowOf(activity.getApplication()).clearBroadcastIntents();

        runWatchdog();
        // Of the five saved reminders, only 1 is redelivered: 2 repeats, 3 is in the future, 4 is
        // over a day late and 5 is already shown, so with the manual 5 the shade holds two.
        assertEquals(2, shade.getActiveNotifications().length);
        assertEquals("Reminder 1", shadowOf(shade).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Still shown", shadowOf(shade).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        boolean restored = false;
        // Any broadcast whose explicit component names Capacitor's restore receiver counts as a
        // restore.
        for (Intent broadcast : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            restored |= broadcast.getComponent() != null
                    && LocalNotificationRestoreReceiver.class.getName().equals(broadcast.getComponent().getClassName());
        }
        assertTrue(restored);

        shade.cancelAll();
        // After the shade is cleared, a second run must not show reminder 1 again, so a redelivery
        // is remembered between runs.
        runWatchdog();
        assertEquals(0, shade.getActiveNotifications().length);
    }
}
