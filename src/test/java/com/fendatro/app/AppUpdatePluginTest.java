/*
 * Robolectric tests for the AppUpdate plugin, called through AppHost as the web layer would call
 * it, against a local HTTP server whose reply depends on the request path. Before each test,
 * MainActivity starts anew and the app's own package gets a known signature. Each test then sets
 * the shadow package manager's state (install permission, archive info for the cached APK, browser
 * activities), calls a plugin method, and checks the reply's data or error message, the intents
 * started and how often each path was hit. The tests need a build where MainActivity registers
 * AppUpdate, which it does only when self update is on.
 */
package com.fendatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.app.Activity;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    /**
     * The same signature goes on the installed package and on every archive, so test archives
     * differ from the app only by package name.
     */
    private static final Signature KEY = new Signature("0a1b2c3d");
    /**
     * Request count per path, written from the server's own threads, hence a concurrent map. A
     * path never requested maps to null, which the tests assert directly.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path. By default it sends a small JSON body with status 200,
        // and the branches below change the status, the body or the declared length by path. Any
        // other path gets 404 with the JSON body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            byte[] body = "{\"versionCode\":2351}".getBytes(StandardCharsets.UTF_8);
            int status = 200;
            long length = body.length;
            // Only the redirect leads to the 200 reply, so fetchLatest gets 200 only if it follows
            // Location to /latest.json.
            if (path.equals("/latest")) {
                exchange.getResponseHeaders().add("Location", "/latest.json");
                status = 302;
            } else if (path.endsWith(".apk")) {
                // Every .apk path sends 200,000 zero bytes. /short.apk declares 400,000, so its
                // body stays half as long as its Content-Length.
                body = new byte[200_000];
                length = path.equals("/short.apk") ? 400_000 : body.length;
            } else if (path.equals("/diag")) {
                // A length of -1 tells sendResponseHeaders there is no body, and the length > 0
                // check below then skips the write.
                status = 204;
                length = -1;
            } else if (!path.equals("/latest.json")) {
                status = 404;
            }
            // In HttpServer, 0 would mean a chunked body and -1 no body; every branch but /diag
            // gives a positive length.
            exchange.sendResponseHeaders(status, length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (length > 0) out.write(body);
            } catch (Exception ignored) {
                // the short body: fewer bytes than its Content-Length
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = AppHost.start().get();
        packages = shadowOf(activity.getPackageManager());
        // The app's own package info gets KEY, the signature the archives from archive() also
        // carry.
        packages.getInternalMutablePackageInfo("com.fendatro.app").signatures = new Signature[] { KEY };
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges and frees the port after
        // every test.
        server.stop(0);
    }

    /**
     * Calls a method on the plugin with id AppUpdate and waits for its first reply.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        return AppHost.call(activity, "AppUpdate", method, options);
    }

    private static JSONObject url(String url) throws Exception {
        return new JSONObject().put("url", url);
    }

    /**
     * Fails if the reply succeeded, printing the whole reply; otherwise returns the error message.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Adds an activity in pkg whose filter matches browsable VIEW intents for http and https, so
     * the plugin finds it as a browser.
     */
    private void addBrowser(String pkg) {
        ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Makes the package manager report this info for updates/update.apk in the cache, the file the
     * download writes. The plugin then reads this package name, version 2351 and KEY from the
     * downloaded bytes.
     */
    private void archive(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.2351";
        info.setLongVersionCode(2351);
        info.signatures = new Signature[] { KEY };
        packages.setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/update.apk").getAbsolutePath(), info);
    }

    @Test
    public void updateChannelIsSideloadAndPlayCallsReject() throws Exception {
        JSONObject enabled = call("isEnabled", null).getJSONObject("data");
        assertTrue(enabled.getBoolean("enabled"));
        assertEquals("sideload", enabled.getString("channel"));
        assertFalse(call("isPlayUpdateEnabled", null).getJSONObject("data").getBoolean("enabled"));
        assertEquals("sideload", call("checkPlayUpdate", null).getJSONObject("data").getString("reason"));
        assertFalse(call("resumePlayUpdate", null).getJSONObject("data").getBoolean("resumed"));
        assertEquals("Play aktualizace je jen ve vydání pro Google Play.", error(call("startPlayUpdate", null)));
        assertEquals("Play aktualizace je jen ve vydání pro Google Play.", error(call("completePlayUpdate", null)));
    }

    @Test
    public void fetchLatestFollowsTheRedirectAndRejectsErrors() throws Exception {
        JSONObject data = call("fetchLatest", url(base + "/latest")).getJSONObject("data");
        assertEquals(200, data.getInt("status"));
        assertEquals("{\"versionCode\":2351}", data.getString("data"));
        assertEquals(Integer.valueOf(1), hits.get("/latest.json"));
        assertEquals("latest.json odpověděl 404", error(call("fetchLatest", url(base + "/missing"))));
        assertEquals("Chybí adresa latest.json.", error(call("fetchLatest", url(""))));
    }

    @Test
    public void downloadApkReportsProgressAndOpensTheInstaller() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        archive("com.fendatro.app");
        // addListener keeps its callback id open, so each downloadProgress event is a reply to it.
        // The last event is read after the download resolves.
        String progress = AppHost.send(activity, "AppUpdate", "addListener", new JSONObject().put("eventName", "downloadProgress"));
        JSONObject data = call("downloadApk", url(base + "/app.apk")).getJSONObject("data");
        assertTrue(data.getBoolean("installerOpened"));
        assertEquals(200_000, data.getLong("bytes"));
        assertEquals(2351, data.getLong("versionCode"));
        assertEquals("1.2351", data.getString("versionName"));
        assertTrue(data.has("installer"));
        List<JSONObject> events = AppHost.replies(progress);
        assertEquals(100, events.get(events.size() - 1).getJSONObject("data").getInt("percent"));

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.fendatro.app.fileprovider/updates/update.apk", installer.getData().toString());
    }

    @Test
    public void downloadApkRejectsWithoutPermissionShortBodiesAndForeignArchives() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        assertEquals("Instalace z neznámých zdrojů není pro aplikaci povolená.", error(call("downloadApk", url(base + "/app.apk"))));
        // No hit on /app.apk shows the permission check comes before the download.
        assertEquals(null, hits.get("/app.apk"));

        packages.setCanRequestPackageInstalls(true);
        archive("com.example.other");
        String message = error(call("downloadApk", url(base + "/app.apk")));
        assertTrue(message, message.contains("APK nepatří této aplikaci"));
        assertFalse(new File(activity.getCacheDir(), "updates/update.apk").exists());

        archive("com.fendatro.app");
        // Sent without waiting, since the reply comes only after the server is stopped midway.
        String shortBody = AppHost.send(activity, "AppUpdate", "downloadApk", url(base + "/short.apk"));
        AppHost.until(() -> hits.containsKey("/short.apk"));
        // The server has seen the request; 200 ms lets it write the first 200,000 bytes before it
        // is stopped.
        Thread.sleep(200);
        server.stop(0); // the connection ends 200,000 B into a body of 400,000 B
        assertEquals("Stažení APK selhalo: IllegalStateException: stažených jen 200000 B z 400000 B", error(AppHost.await(shortBody)));
        // A failed download starts no installer.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openApkUrlPrefersAKnownBrowserThenTheChooser() throws Exception {
        assertEquals("chooser", call("openApkUrl", url(base + "/app.apk")).getJSONObject("data").getString("via"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        addBrowser("org.mozilla.firefox");
        assertEquals("org.mozilla.firefox", call("openApkUrl", url(base + "/app.apk")).getJSONObject("data").getString("via"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.mozilla.firefox", opened.getPackage());
        assertEquals(base + "/app.apk", opened.getDataString());
        assertEquals("Chybí adresa ke stažení.", error(call("openApkUrl", url(""))));
    }

    @Test
    public void diagnosticsReportsInstallerPermissionAndBrowsers() throws Exception {
        addBrowser("com.android.chrome");
        addBrowser("org.mozilla.firefox");
        packages.setCanRequestPackageInstalls(true);
        JSONObject data = call("diagnostics", null).getJSONObject("data");
        assertEquals("sideload", data.getString("installer"));
        assertTrue(data.getBoolean("canInstallUnknown"));
        assertEquals("com.android.chrome,org.mozilla.firefox", data.getString("browsers"));
        assertTrue(data.has("defaultBrowser"));
    }

    @Test
    public void sendDiagResolvesTheServerStatus() throws Exception {
        // The 204 from /diag comes back as the status, and the server was hit exactly once.
        assertEquals(204, call("sendDiag", url(base + "/diag")).getJSONObject("data").getInt("status"));
        assertEquals(Integer.valueOf(1), hits.get("/diag"));
    }

    @Test
    public void requestInstallPermissionOpensSettingsAndRechecksOnReturn() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        String pending = AppHost.send(activity, "AppUpdate", "requestInstallPermission", null);
        // until polls because the settings screen starts only after the main looper has handled
        // the call.
        ShadowActivity.IntentForResult settings = AppHost.until(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.fendatro.app", settings.intent.getDataString());
        packages.setCanRequestPackageInstalls(true);
        // The result code is RESULT_CANCELED, so granted must come from the plugin checking the
        // permission again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppHost.await(pending).getJSONObject("data").getBoolean("granted"));

        assertTrue(call("requestInstallPermission", null).getJSONObject("data").getBoolean("granted"));
    }
}
