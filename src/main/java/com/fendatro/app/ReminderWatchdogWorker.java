/*
 * Runs as a WorkManager periodic job that re-posts one-shot reminders saved by the Capacitor local
 * notifications plugin when they fell due in the last day but were neither shown nor already
 * handled. Each run calls deliverMissed, then broadcasts to the plugin's restore receiver, then
 * stores the run time that lastRunAt reports. deliverMissed compares saved notifications against
 * the ids currently in the shade and a preference set of id@time keys. It schedules the misses
 * again and replaces that set with the keys of every reminder due inside the window.
 */
package com.fendatro.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver;
import com.capacitorjs.plugins.localnotifications.LocalNotificationSchedule;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.CapConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Periodic safety net that re-delivers saved one-shot reminders which became due
 * within the last day but are neither recorded as delivered nor shown in the shade,
 * and asks the local notifications plugin to restore its schedule.
 */
public class ReminderWatchdogWorker extends Worker {
    /**
     * enqueueUniquePeriodicWork with the UPDATE policy keeps a single job under this name however
     * often ensureScheduled is called.
     */
    private static final String WORK_NAME = "fendatro-reminder-watchdog";
    private static final String PREFS_NAME = "fendatro_reminder_watchdog";
    private static final String DELIVERED_KEY = "delivered";
    private static final String LAST_RUN_KEY = "lastRunAt";
    /**
     * Fifteen minutes is the shortest interval WorkManager allows for periodic work.
     */
    private static final long INTERVAL_MINUTES = 15;
    /**
     * 24 hours, or 86,400,000 ms; reminders later than this are no longer re-delivered.
     */
    private static final long MAX_LATE_MS = 24L * 60L * 60L * 1000L;

    public ReminderWatchdogWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void ensureScheduled(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
            ReminderWatchdogWorker.class, INTERVAL_MINUTES, TimeUnit.MINUTES
        ).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request
        );
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        deliverMissed(context);
        // Sent on every run, after the missed reminders have been scheduled.
        context.sendBroadcast(new Intent(context, LocalNotificationRestoreReceiver.class));
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(LAST_RUN_KEY, System.currentTimeMillis())
            .apply();
        return ListenableWorker.Result.success();
    }

    public static long lastRunAt(Context context) {
        // Returns 0 when the job has never completed a run.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(LAST_RUN_KEY, 0);
    }

    static void deliverMissed(Context context) {
        NotificationStorage storage = new NotificationStorage(context);
        long now = System.currentTimeMillis();
        Set<Integer> shown = idsInShade(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The set returned by getStringSet is only read here; the updated keys go into a fresh
        // set.
        Set<String> delivered = prefs.getStringSet(DELIVERED_KEY, new HashSet<>());
        Set<String> nextDelivered = new HashSet<>();
        List<LocalNotification> missed = new ArrayList<>();

        for (LocalNotification notification : storage.getSavedNotifications()) {
            LocalNotificationSchedule schedule = notification.getSchedule();
            Integer id = notification.getId();
            if (schedule == null || id == null || schedule.isPerpetual()) continue;
            Date at = schedule.getAt();
            if (at == null) continue;
            long fireAt = at.getTime();
            // Only reminders already due and at most a day late pass: with now at 10:00, one due
            // at 9:50 is checked, while one due 25 hours ago and one due at 10:05 are skipped.
            if (fireAt > now || now - fireAt > MAX_LATE_MS) continue;

            // Pairs the id with the fire time, so id 7 due at time 1000 gives "7@1000", and a
            // reminder moved to a new time counts as new.
            String deliveryKey = id + "@" + fireAt;
            // Every due key is recorded, including those scheduled in this run, so the next run
            // does not deliver them again.
            nextDelivered.add(deliveryKey);
            if (!delivered.contains(deliveryKey) && !shown.contains(id)) {
                missed.add(notification);
            }
        }

        if (!missed.isEmpty()) {
            LocalNotificationManager manager = new LocalNotificationManager(
                storage, null, context, CapConfig.loadDefault(context)
            );
            manager.schedule(null, missed);
        }
        // Only keys of recently due saved reminders are kept, so the set stays bounded.
        prefs.edit().putStringSet(DELIVERED_KEY, nextDelivered).apply();
    }

    private static Set<Integer> idsInShade(Context context) {
        Set<Integer> ids = new HashSet<>();
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty set means no reminder counts as shown, so only the delivered keys prevent
        // re-delivery.
        if (manager == null) return ids;
        try {
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                ids.add(notification.getId());
            }
        } catch (RuntimeException ignored) {
            // Failing to read the shade must not prevent schedule recovery.
        }
        return ids;
    }
}
