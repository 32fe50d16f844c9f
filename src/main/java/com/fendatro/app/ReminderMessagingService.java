/*
 * Turns data-only Firebase reminder messages of three recognised types into local notifications
 * through the Capacitor local notifications plugin, then always hands the message on to the base
 * push handler. showReminder reads the payload fields and derives a stable id from the type,
 * target and fire time. It makes sure the reminder channel and its Snooze action group exist, then
 * schedules one notification. Missing fields or disabled notifications end it silently.
 */
package com.fendatro.app;

import android.util.Log;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.NotificationAction;
import com.capacitorjs.plugins.localnotifications.NotificationChannelManager;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;

/**
 * Shows data-only reminder push messages as local notifications before passing
 * the message on to the Capacitor push handler.
 */
public class ReminderMessagingService extends MessagingService {
    private static final String CHANNEL_ID = "reminders";
    /**
     * Links each reminder notification to the action group written below, so the Snooze action
     * appears on it.
     */
    private static final String ACTION_TYPE_ID = "reminder";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        // Messages that carry a notification payload, and messages of any other type, skip the
        // local notification and go only to the base handler.
        if (message.getNotification() == null
                && ("list.reminder".equals(type)
                    || "item.reminder".equals(type)
                    || "recipe.reminder".equals(type))) {
            showReminder(type, data);
        }
        super.onMessageReceived(message);
    }

    private void showReminder(String type, Map<String, String> data) {
        boolean recipe = "recipe.reminder".equals(type);
        String parentId = data.get(recipe ? "recipeId" : "shoppingListId");
        // Item reminders are keyed by their item id, while list and recipe reminders reuse the
        // parent id as their item id.
        String itemId = "item.reminder".equals(type) ? data.get("itemId") : parentId;
        String title = data.get("title");
        String body = data.get("body");
        // A missing largeBody falls back to the short body.
        String largeBody = data.getOrDefault("largeBody", body);
        String fireAt = data.get("fireAt");
        // Any missing required field drops the reminder before any plugin object is created.
        if (parentId == null || itemId == null || title == null || body == null || fireAt == null) return;

        String key = "push:" + type + ":" + itemId + ":" + fireAt;
        // Masking to 30 bits and subtracting from -1 keeps the id negative, between -1 (masked
        // hash 0) and -1073741824 (masked hash 0x3fffffff), and the same key always yields the
        // same id.
        int id = -1 - (key.hashCode() & 0x3fffffff);
        JSObject extra = new JSObject()
            .put("reminderId", "srv-" + parentId)
            .put("route", recipe ? "recipeDetail" : "detail")
            .put("key", key)
            .put("largeBody", largeBody);
        JSObject notification = new JSObject()
            .put("id", id)
            .put("title", title)
            .put("body", body)
            .put("largeBody", largeBody)
            .put("summaryText", "Připomínka")
            .put("group", "fendatro-reminders")
            .put("channelId", CHANNEL_ID)
            .put("actionTypeId", ACTION_TYPE_ID)
            .put("extra", extra);

        NotificationStorage storage = new NotificationStorage(this);
        LocalNotificationManager manager =
            new LocalNotificationManager(storage, null, this, CapConfig.loadDefault(this));
        // With notifications disabled, neither the channel nor the action group is written.
        if (!manager.areNotificationsEnabled()) return;
        new NotificationChannelManager(this).createChannel(new JSObject()
            .put("id", CHANNEL_ID)
            .put("name", "Připomínky")
            .put("description", "Termín košíku nebo receptu")
            .put("importance", 5)
            .put("visibility", 1)
            .put("vibration", true));
        // Register the Snooze action type for this background trigger.
        storage.writeActionGroup(Collections.singletonMap(
            ACTION_TYPE_ID,
            new NotificationAction[] { new NotificationAction("snooze", "Odložit o 10 min", false) }
        ));
        // A payload the plugin cannot parse is only logged, so onMessageReceived still reaches the
        // base handler.
        try {
            manager.schedule(
                null,
                Collections.singletonList(
                    LocalNotification.Companion.buildNotificationFromJSObject(notification)
                )
            );
        } catch (ParseException error) {
            Log.w("ReminderMessaging", "Invalid reminder notification", error);
        }
    }
}
