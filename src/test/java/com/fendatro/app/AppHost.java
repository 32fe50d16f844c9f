package com.fendatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.fendatro.stubs.CalendarProvider;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * The host's part for tests: does what the device does before MainActivity starts (a WebView
 * package, WorkManager's initialisation, a service worker controller, the calendar provider),
 * and calls plugins as the web layer does, through the bridge's androidBridge interface, reading
 * each reply from the scripts the WebView evaluated.
 */
public final class AppHost {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    private static int nextCallback;

    private AppHost() {}

    /** Keeps every script the WebView evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    static ActivityController<MainActivity> start() {
        scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a call as the web layer does; returns its callback id. */
    static String send(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = "cb" + (++nextCallback);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options)
                .toString());
        return callbackId;
    }

    /** Every reply sent so far to the callback, in order. */
    static List<JSONObject> replies(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        synchronized (scripts) {
            for (String script : scripts) {
                if (!script.startsWith(REPLY)) continue;
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) found.add(reply);
            }
        }
        return found;
    }

    /** Waits for the first reply to the callback while the main looper runs, its delayed work too. */
    static JSONObject await(String callbackId) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> found = replies(callbackId);
            if (!found.isEmpty()) return found.get(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        throw new AssertionError("no reply to " + callbackId);
    }

    /** Idles the main looper until the check gives a value, as a test waits for the app to act. */
    static <T> T until(Supplier<T> check) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(5);
        }
        throw new AssertionError("the app did not act");
    }

    static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        return await(send(activity, pluginId, methodName, options));
    }
}
