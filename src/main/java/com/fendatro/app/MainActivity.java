package com.fendatro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Starts the Capacitor bridge with the app's own plugins, and the reminder watchdog.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate.
        if (BuildConfig.SELF_UPDATE) {
            registerPlugin(AppUpdatePlugin.class);
        }
        registerPlugin(DeviceCalendarPlugin.class);
        registerPlugin(LocationSettingsPlugin.class);
        super.onCreate(savedInstanceState);
        if (BuildConfig.REMINDER_GUARD) {
            ReminderWatchdogWorker.ensureScheduled(this);
        }
    }
}
