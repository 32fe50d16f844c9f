/*
 * Lets the web layer update the app by sideloading an APK. fetchLatest reads a JSON manifest as
 * text. downloadApk streams the APK into the cache on a worker thread, checks that it parses with
 * this app's package name and signing certificates, and hands it to the system installer through a
 * FileProvider URI. openApkUrl instead sends the user to a browser. Every network request goes
 * through openGet, which follows redirects by hand. The Play plugin methods resolve fixed
 * "sideload" answers or reject, while the private Play Core helpers share a lazily created manager
 * and one install listener that handleOnDestroy unregisters.
 */
package com.fendatro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

/**
 * AppUpdate — self-update aplikace (sideload APK) přes nativní HttpURLConnection.
 *
 * V tomto vydání jsou Play metody jen zástupné:
 *  - {@link #isPlayUpdateEnabled(PluginCall)} — vždy false.
 *  - {@link #checkPlayUpdate(PluginCall)} / {@link #resumePlayUpdate(PluginCall)} — vrací „sideload“.
 *  - {@link #startPlayUpdate(PluginCall)} / {@link #completePlayUpdate(PluginCall)} — odmítnou volání.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    private static final String TAG = "FendaTroAppUpdate";
    /**
     * Sent as the User-Agent header on every request that openGet opens, including diagnostics,
     * manifest and APK downloads.
     */
    private static final String USER_AGENT = "FendaTro-AppUpdate/1";
    /**
     * Serves both as the Accept header of the APK download and as the data type of the install
     * intent, which is how the system routes the file to a package installer.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Fixed file name: each download deletes and rewrites this same cache file, so at most one
     * downloaded APK is kept.
     */
    private static final String APK_NAME = "update.apk";
    private static final String UPDATE_DIR = "updates";
    /**
     * Connection setup timeout. READ_TIMEOUT_MS below limits each blocking read, not the whole
     * transfer, so a slow but steady download can take longer than 30 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * A 64 KiB buffer used both by the APK copy loop and by readStreamAsString. Progress is
     * checked once per read, so it never updates more often than once per filled read.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * openGet counts hops from 0 through MAX_REDIRECTS, so it makes at most 6 requests: the
     * original one plus five redirects.
     */
    private static final int MAX_REDIRECTS = 5;
    /** Testovací odkaz pro zjištění, které prohlížeče umí otevřít stahovací stránku. */
    private static final String PROBE_URL =
            "https://updates.example/download/index.html";

    /**
     * Browser package names. startKnownBrowser tries them in this order and uses the first one
     * that resolves, and diagnostics reports every one that resolves.
     */
    private static final String[] KNOWN_BROWSERS = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.google.android.apps.chrome",
            "com.mi.globalbrowser",
            "com.android.browser",
            "org.mozilla.firefox",
            "com.microsoft.emmx",
            "com.opera.browser",
            "com.sec.android.app.sbrowser"
    };

    /**
     * Bound to the main looper. Plugin calls and worker threads post activity starts and Play
     * flows here, because those touch UI components.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Play Core — inicializace odložená až do prvního použití. */
    private AppUpdateManager playUpdateManager;
    /** Posluchač flexibilního stahování — držíme kvůli odregistrování. */
    private InstallStateUpdatedListener playInstallListener;

    /** Priorita Play (0–5); od stupně 4 je aktualizace povinná a přednost má „immediate“. */
    private static final int MANDATORY_PRIORITY_THRESHOLD = 4;

    // -------------------------------------------------------------------------
    //  Kanál aktualizací / Play Store
    // -------------------------------------------------------------------------
    @PluginMethod
    public void isEnabled(PluginCall call) {
        // Resolves fixed values without checking anything on the device; the "sideload" channel
        // matches the reason the Play methods report.
        Log.i(TAG, "isEnabled → true (buildType=release)");
        JSObject res = new JSObject();
        res.put("enabled", true);
        res.put("channel", "sideload");
        res.put("buildType", "release");
        call.resolve(res);
    }

    /** Zda tato binárka umí řešit aktualizaci přes Play. */
    @PluginMethod
    public void isPlayUpdateEnabled(PluginCall call) {
        // Always reports false, which tells the JS side to stay on the sideload path rather than
        // calling the Play methods.
        Log.i(TAG, "isPlayUpdateEnabled → false (buildType=release)");
        JSObject res = new JSObject();
        res.put("enabled", false);
        res.put("buildType", "release");
        call.resolve(res);
    }

    /** V sideload vydání aktualizace z Google Play není k dispozici. */
    @PluginMethod
    public void checkPlayUpdate(PluginCall call) {
        // Answers without contacting Play Core: available is false and the reason is "sideload".
        JSObject res = new JSObject();
        res.put("available", false);
        res.put("reason", "sideload");
        call.resolve(res);
    }

    /**
     * Turns Play Core's update info into the JS result and picks an update type. Only the
     * "available" and "in progress" states count as work. A manual check or a mandatory priority
     * prefers immediate over flexible, and otherwise flexible is preferred.
     */
    private static void onCheckPlayUpdateResult(boolean manual, PluginCall call, AppUpdateInfo info) {
        int avail = info.updateAvailability();
        // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS counts as available, so an update that was
        // already started is offered again instead of being hidden.
        boolean availableWork = avail == UpdateAvailability.UPDATE_AVAILABLE
                || avail == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
        boolean flexible = info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
        boolean immediate = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
        int status = info.installStatus();
        int priority = info.updatePriority();
        // Example: priority 4 or 5 gives mandatory true, while 3 gives false and, without manual,
        // leaves the flexible-first order.
        boolean mandatory = priority >= MANDATORY_PRIORITY_THRESHOLD;
        // Okamžitá aktualizace při manuální kontrole nebo povinné prioritě; jinak přednost má flexible.
        String type = null;
        // Trace: with manual false, priority 2 and both types allowed, type is "flexible". With
        // priority 5 it becomes "immediate". If Play allows neither type, type stays null.
        if (availableWork) {
            if (manual || mandatory) {
                if (immediate) type = "immediate";
                else if (flexible) type = "flexible";
            } else if (flexible) {
                type = "flexible";
            } else if (immediate) {
                type = "immediate";
            }
        }

        JSObject res = new JSObject();
        // available reflects whether a type was chosen, not the raw availability code. An update
        // that Play reports but allows in no type therefore yields false.
        res.put("available", type != null);
        res.put("availability", availabilityLabel(avail));
        res.put("availabilityCode", avail);
        res.put("versionCode", info.availableVersionCode());
        res.put("updatePriority", priority);
        res.put("installStatus", installStatusLabel(status));
        res.put("installStatusCode", status);
        res.put("bytesDownloaded", info.bytesDownloaded());
        res.put("totalBytesToDownload", info.totalBytesToDownload());
        res.put("flexibleAllowed", flexible);
        res.put("immediateAllowed", immediate);
        if (type != null) res.put("type", type);
        // The downloaded key is only added for DOWNLOADED and is absent otherwise, rather than
        // being set to false.
        if (status == InstallStatus.DOWNLOADED) {
            res.put("downloaded", true);
        }
        Log.i(TAG, "checkPlayUpdate → " + res);
        call.resolve(res);
    }

    /**
     * Logs the exception and rejects with its class and message appended, so the JS side sees the
     * underlying cause.
     */
    private static void onCheckPlayUpdateFailure(PluginCall call, Exception e) {
        Log.w(TAG, "checkPlayUpdate failed", e);
        call.reject("Kontrola Play aktualizace selhala: "
                + e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    @PluginMethod
    public void startPlayUpdate(PluginCall call) {
        // Rejects every call; no Play flow is started and no listener is attached.
        call.reject("Play aktualizace je jen ve vydání pro Google Play.");
    }

    /**
     * Spustí Play dialog. `typeStr` = "flexible" (stáhne na pozadí a nabídne install)
     * nebo "immediate" (stažení + install v plném UI).
     */
    private void onStartPlayUpdateInfo(
            AppUpdateOptions options, PluginCall call, String typeStr, int typeCode,
            AppUpdateManager upd, AppUpdateInfo appUpdateInfo
    ) {
        // The options carry the requested type, so this checks exactly the type the caller asked
        // for.
        if (!appUpdateInfo.isUpdateTypeAllowed(options)) {
            call.reject("Play nepovoluje typ aktualizace " + typeStr + ".");
            return;
        }
        // Same availability rule as in onCheckPlayUpdateResult: only "available" or "already in
        // progress" may start a flow.
        int avail = appUpdateInfo.updateAvailability();
        if (avail != UpdateAvailability.UPDATE_AVAILABLE
                && avail != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            call.reject("Play hlásí, že aktualizace není k dispozici.");
            return;
        }
        // The progress listener is attached before the flow starts, and only for flexible updates,
        // so no early download events are missed. Immediate updates run in Play's own full-screen
        // UI.
        if (typeCode == AppUpdateType.FLEXIBLE) attachPlayInstallListener();
        // The activity is looked up inside the posted task because it can be gone by the time the
        // task runs; in that case the call is rejected instead.
        mainHandler.post(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                call.reject("Aktivita není k dispozici.");
                return;
            }
            upd.startUpdateFlow(appUpdateInfo, activity, options).addOnSuccessListener(result -> {
                // A null result becomes 0, which equals Activity.RESULT_CANCELED, so it is
                // reported as canceled. RESULT_OK (-1) counts as accepted, and any other code
                // rejects.
                int code = result == null ? 0 : result;
                Log.i(TAG, "startPlayUpdate result=" + code + " type=" + typeStr);
                JSObject res = new JSObject();
                res.put("type", typeStr);
                if (code == Activity.RESULT_OK) {
                    res.put("started", true);
                    res.put("accepted", true);
                    call.resolve(res);
                } else if (code == Activity.RESULT_CANCELED) {
                    res.put("started", false);
                    res.put("accepted", false);
                    res.put("canceled", true);
                    call.resolve(res);
                } else {
                    call.reject("Play aktualizace skončila kódem " + code);
                }
            }).addOnFailureListener(e -> {
                Log.e(TAG, "startPlayUpdate flow failed", e);
                call.reject("Play dialog se nepodařilo spustit: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            });
        });
    }

    /**
     * Reached when update info cannot be fetched before the flow; it rejects with the exception
     * class and message.
     */
    private static void onStartPlayUpdateFailure(PluginCall call, Exception e) {
        Log.w(TAG, "startPlayUpdate getAppUpdateInfo failed", e);
        call.reject("Play aktualizaci nejde spustit: "
                + e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    @PluginMethod
    public void completePlayUpdate(PluginCall call) {
        // Rejects every call; nothing is installed.
        call.reject("Play aktualizace je jen ve vydání pro Google Play.");
    }

    /**
     * Resolves completed true; it receives no data from the finished task.
     */
    private static void onCompletePlayUpdateSuccess(PluginCall call, Void unused) {
        JSObject res = new JSObject();
        res.put("completed", true);
        call.resolve(res);
    }

    /**
     * Logs the exception and rejects with its class and message.
     */
    private static void onCompletePlayUpdateFailure(PluginCall call, Exception e) {
        Log.w(TAG, "completePlayUpdate failed", e);
        call.reject("Dokončení Play aktualizace selhalo: "
                + e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    @PluginMethod
    public void resumePlayUpdate(PluginCall call) {
        // Answers without contacting Play Core, mirroring checkPlayUpdate's "sideload" reason.
        JSObject res = new JSObject();
        res.put("resumed", false);
        res.put("reason", "sideload");
        call.resolve(res);
    }

    /**
     * Obnovit rozpracovanou aktualizaci.
     * Pro `DOWNLOADED` pošle událost `playUpdate` a ohlásí staženou aktualizaci; pro rozpracovanou
     * `IMMEDIATE` dokončí flow přes UI; jinak nic nedělá.
     */
    private void onResumePlayUpdateInfo(PluginCall call, AppUpdateManager upd, AppUpdateInfo appUpdateInfo) {
        // Status, availability and version fields are filled first, so every branch below returns
        // them whether it resumes or not.
        int status = appUpdateInfo.installStatus();
        int avail = appUpdateInfo.updateAvailability();
        JSObject res = new JSObject();
        res.put("installStatus", installStatusLabel(status));
        res.put("installStatusCode", status);
        res.put("availability", availabilityLabel(avail));
        res.put("versionCode", appUpdateInfo.availableVersionCode());

        // An update that is already downloaded emits a playUpdate event with percent 100, so
        // listeners that follow progress see completion. The call then resolves without starting
        // any flow.
        if (status == InstallStatus.DOWNLOADED) {
            res.put("downloaded", true);
            res.put("resumed", true);
            JSObject evt = new JSObject();
            evt.put("status", "DOWNLOADED");
            evt.put("statusCode", InstallStatus.DOWNLOADED);
            evt.put("percent", 100);
            notifyListeners("playUpdate", evt);
            call.resolve(res);
            return;
        }
        // Only an in-progress update that allows the immediate type is resumed through the UI. A
        // flexible update in progress falls through to resumed false.
        if (avail == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            // Registers the progress listener at most once, because attachPlayInstallListener
            // returns early when one already exists.
            attachPlayInstallListener();
            AppUpdateOptions imm = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build();
            mainHandler.post(() -> {
                Activity activity = getActivity();
                if (activity == null) {
                    call.reject("Aktivita není k dispozici.");
                    return;
                }
                upd.startUpdateFlow(appUpdateInfo, activity, imm).addOnSuccessListener(r -> {
                    // The same res object built above is completed inside the success callback, so
                    // the base fields travel with resumed and type.
                    res.put("resumed", true);
                    res.put("type", "immediate");
                    call.resolve(res);
                }).addOnFailureListener(e -> {
                    Log.w(TAG, "resumePlayUpdate immediate failed", e);
                    call.reject("Obnovení Play aktualizace selhalo: "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
                });
            });
            return;
        }
        // No download is finished and nothing can be resumed, so the call resolves with the base
        // fields and resumed false.
        res.put("resumed", false);
        call.resolve(res);
    }

    private static void onResumePlayUpdateFailure(PluginCall call, Exception e) {
        Log.w(TAG, "resumePlayUpdate failed", e);
        call.reject("Obnovení Play aktualizace selhalo: "
                + e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    // -------------------------------------------------------------------------
    //  Play Core helpery
    // -------------------------------------------------------------------------
    private AppUpdateManager playManager() {
        // The manager is created from the plugin context on first use and reused afterwards, so
        // the listener is registered and unregistered on the same instance.
        if (playUpdateManager == null) {
            playUpdateManager = AppUpdateManagerFactory.create(getContext());
        }
        return playUpdateManager;
    }

    /** Pošle JS průběh flexibilního stahování; listener se registruje jen jednou. */
    private void attachPlayInstallListener() {
        // This guard keeps registration to a single listener. The field also tells handleOnDestroy
        // what to unregister.
        if (playInstallListener != null) return;
        playInstallListener = state -> {
            int status = state.installStatus();
            JSObject evt = new JSObject();
            evt.put("status", installStatusLabel(status));
            evt.put("statusCode", status);
            long total = state.totalBytesToDownload();
            long done = state.bytesDownloaded();
            evt.put("bytesDownloaded", done);
            evt.put("totalBytesToDownload", total);
            // Percent is only sent when the total is known. 100L forces long arithmetic: with done
            // 5,000,000 and total 20,000,000, percent is 25 with no int overflow.
            if (total > 0) {
                evt.put("percent", (int) (100L * done / total));
            }
            // The error code is added only for failed installs, so listeners can tell why the
            // install failed.
            if (status == InstallStatus.FAILED) {
                evt.put("errorCode", state.installErrorCode());
            }
            notifyListeners("playUpdate", evt);
            Log.i(TAG, "playUpdate status=" + installStatusLabel(status) + " " + done + "/" + total);
        };
        playManager().registerListener(playInstallListener);
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters only when both the manager and the listener exist. An exception is logged
        // and swallowed so that super.handleOnDestroy still runs. Clearing the field lets a later
        // attach register again.
        if (playUpdateManager != null && playInstallListener != null) {
            try {
                playUpdateManager.unregisterListener(playInstallListener);
            } catch (Exception e) {
                Log.w(TAG, "unregisterListener failed: " + e.getMessage());
            }
            playInstallListener = null;
        }
        super.handleOnDestroy();
    }

    /**
     * Maps availability codes to stable strings for JS. Any code not listed becomes "OTHER_" plus
     * the number, for example "OTHER_42".
     */
    private static String availabilityLabel(int code) {
        switch (code) {
            case UpdateAvailability.UPDATE_NOT_AVAILABLE:
                return "UPDATE_NOT_AVAILABLE";
            case UpdateAvailability.UPDATE_AVAILABLE:
                return "UPDATE_AVAILABLE";
            case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                return "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS";
            case UpdateAvailability.UNKNOWN:
                return "UNKNOWN";
            default:
                return "OTHER_" + code;
        }
    }

    /**
     * Same scheme for install statuses: listed codes map to their names, and the rest become
     * "OTHER_" plus the number.
     */
    private static String installStatusLabel(int code) {
        switch (code) {
            case InstallStatus.PENDING: return "PENDING";
            case InstallStatus.DOWNLOADING: return "DOWNLOADING";
            case InstallStatus.INSTALLING: return "INSTALLING";
            case InstallStatus.INSTALLED: return "INSTALLED";
            case InstallStatus.FAILED: return "FAILED";
            case InstallStatus.CANCELED: return "CANCELED";
            case InstallStatus.DOWNLOADED: return "DOWNLOADED";
            case InstallStatus.REQUIRES_UI_INTENT: return "REQUIRES_UI_INTENT";
            case InstallStatus.UNKNOWN: return "UNKNOWN";
            default: return "OTHER_" + code;
        }
    }

    // -------------------------------------------------------------------------
    //  Diagnostika
    // -------------------------------------------------------------------------
    @PluginMethod
    public void diagnostics(PluginCall call) {
        // buildType and selfUpdate are fixed values, while the version comes from the generated
        // BuildConfig of this module.
        JSObject res = new JSObject();
        res.put("buildType", "release");
        res.put("selfUpdate", true);
        res.put("versionCode", BuildConfig.VERSION_CODE);
        res.put("versionName", BuildConfig.VERSION_NAME);

        PackageManager pm = getContext().getPackageManager();

        String installer;
        try {
            // A null installer package is reported as "sideload". A thrown exception is reported
            // as "chyba: " plus its class name instead of failing the whole call.
            installer = pm.getInstallerPackageName(getContext().getPackageName());
        } catch (Exception e) {
            installer = "chyba: " + e.getClass().getSimpleName();
        }
        res.put("installer", installer == null ? "sideload" : installer);

        // Below Android 8 there is no per-app install permission, so the value is true. If the
        // query throws, it also stays true, unlike canInstall, which returns false.
        boolean canInstall = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                canInstall = pm.canRequestPackageInstalls();
            } catch (Exception e) {
                Log.w(TAG, "canRequestPackageInstalls failed: " + e.getMessage());
            }
        }
        res.put("canInstallUnknown", canInstall);

        // Asks which activity would handle the probe link by default; "žádný" is reported when
        // nothing resolves.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse(PROBE_URL));
        probe.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo def = pm.resolveActivity(probe, 0);
        res.put("defaultBrowser", def == null ? "žádný" : def.activityInfo.packageName);

        // Builds a comma-separated list of the known browsers that can open the probe link, with
        // "žádné" when none can.
        StringBuilder found = new StringBuilder();
        for (String pkg : KNOWN_BROWSERS) {
            Intent test = new Intent(Intent.ACTION_VIEW, Uri.parse(PROBE_URL));
            test.addCategory(Intent.CATEGORY_BROWSABLE);
            test.setPackage(pkg);
            if (test.resolveActivity(pm) != null) {
                if (found.length() > 0) found.append(',');
                found.append(pkg);
            }
        }
        res.put("browsers", found.length() == 0 ? "žádné" : found.toString());

        Log.i(TAG, "diagnostics " + res);
        call.resolve(res);
    }

    /** Pošle diagnostiku jako obyčejný GET na zadanou adresu. */
    @PluginMethod
    public void sendDiag(PluginCall call) {
        // A missing or empty url rejects at once, before any thread is started.
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Chybí adresa diagnostiky.");
            return;
        }
        // The request runs on its own thread because Android does not allow network access on the
        // main thread. Only the status code is returned; the body is never read.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = openGet(url, null);
                int status = conn.getResponseCode();
                Log.i(TAG, "sendDiag → " + status);
                JSObject res = new JSObject();
                res.put("status", status);
                call.resolve(res);
            } catch (Exception e) {
                Log.w(TAG, "sendDiag failed", e);
                call.reject("Diagnostiku nejde odeslat: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                // Disconnects whether the request succeeded or failed; conn stays null if openGet
                // threw.
                if (conn != null) conn.disconnect();
            }
        }, "FendaTro-AppUpdate-diag").start();
    }

    // -------------------------------------------------------------------------
    //  Povolení instalace z neznámých zdrojů (Android 8+)
    // -------------------------------------------------------------------------
    @PluginMethod
    public void requestInstallPermission(PluginCall call) {
        // If installs are already allowed, the call resolves immediately without opening the
        // settings screen.
        if (canInstall()) {
            JSObject res = new JSObject();
            res.put("granted", true);
            call.resolve(res);
            return;
        }
        try {
            // Opens this app's own page of the "install unknown apps" setting. The outcome is read
            // in installPermissionResult after the user returns.
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
            );
            Log.i(TAG, "requestInstallPermission → nastavení telefonu");
            // This string must match the name of the @ActivityCallback method, or the result will
            // not reach it.
            startActivityForResult(call, intent, "installPermissionResult");
        } catch (Exception e) {
            Log.e(TAG, "requestInstallPermission failed", e);
            call.reject("Nastavení povolení instalace nejde otevřít: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    @ActivityCallback
    private void installPermissionResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to resolve. The result code is ignored, and the
        // permission is read again from the package manager.
        if (call == null) return;
        boolean granted = canInstall();
        Log.i(TAG, "installPermissionResult granted=" + granted);
        JSObject res = new JSObject();
        res.put("granted", granted);
        call.resolve(res);
    }

    /**
     * Before Android 8 there is no such permission, so it returns true. If the query throws, it
     * returns false, which blocks downloadApk.
     */
    private boolean canInstall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            return getContext().getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            Log.w(TAG, "canRequestPackageInstalls failed: " + e.getMessage());
            return false;
        }
    }

    @PluginMethod
    public void downloadApk(PluginCall call) {
        // The url is required; the path it takes is resolved by openGet, including redirects.
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Chybí adresa APK.");
            return;
        }
        // Checked before anything is downloaded, so no bytes are fetched when the installer could
        // not be used anyway.
        if (!canInstall()) {
            call.reject("Instalace z neznámých zdrojů není pro aplikaci povolená.");
            return;
        }
        Log.i(TAG, "downloadApk " + url);
        // Download, parse, identity check and installer hand-off run in this order on one worker
        // thread. A throw at any step rejects the call.
        new Thread(() -> {
            try {
                File apk = download(url);
                PackageInfo info = readArchiveInfo(apk);
                // getPackageArchiveInfo gives null for a file it cannot parse as an archive; the
                // byte count goes into the message.
                if (info == null) {
                    throw new IllegalStateException(
                            "stažený soubor není APK (" + apk.length() + " B)"
                    );
                }
                // A parsed archive with another package name or other certificates is deleted
                // before rejecting, so it cannot be installed later from the cache.
                if (!isSameAppArchive(info)) {
                    apk.delete();
                    throw new IllegalStateException(
                            "APK nepatří této aplikaci nebo není podepsané jejím klíčem"
                    );
                }
                Log.i(TAG, "downloadApk archiv " + info.versionName
                        + " (" + archiveVersionCode(info) + ")");
                // The call is not resolved here. openInstaller resolves or rejects it after
                // posting to the main thread.
                openInstaller(call, apk, info);
            } catch (Exception e) {
                Log.e(TAG, "downloadApk failed", e);
                call.reject("Stažení APK selhalo: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }, "FendaTro-AppUpdate-apk").start();
    }

    private File download(final String url) throws Exception {
        // The APK goes under the app's cache directory in an "updates" folder, which is created on
        // first use.
        File dir = new File(getContext().getCacheDir(), UPDATE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("složku pro stažení nejde vytvořit");
        }
        File apk = new File(dir, APK_NAME);
        // The previous APK is removed first, so a later failure cannot leave an older archive
        // under this name.
        if (apk.exists() && !apk.delete()) {
            throw new IllegalStateException("staré APK v keši nejde smazat");
        }

        HttpURLConnection conn = openGet(url, APK_MIME);
        try {
            int status = conn.getResponseCode();
            // Only 200 is accepted. Redirects were already followed in openGet, so any other
            // status here rejects.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("server odpověděl " + status);
            }
            // This is -1 when the server sends no Content-Length; in that case no progress events
            // are sent and the length check is skipped.
            long total = conn.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // Example: with total 10,000,000 and done 6,553,600 after 100 reads of 64
                        // KiB, percent is 65. An event fires only when the whole percent changes,
                        // so at most 101 events are sent.
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            notifyProgress(percent, done, total);
                        }
                    }
                }
                out.flush();
            }
            Log.i(TAG, "downloadApk stazeno " + done + " B z " + total + " B");
            // A connection that closes early ends the loop normally, so the byte count is compared
            // with Content-Length to catch a truncated file.
            if (total > 0 && done != total) {
                throw new IllegalStateException(
                        "stažených jen " + done + " B z " + total + " B"
                );
            }
        } finally {
            conn.disconnect();
        }
        return apk;
    }

    /**
     * Emits the downloadProgress event with percent, bytes read so far and the total length.
     */
    private void notifyProgress(int percent, long done, long total) {
        JSObject evt = new JSObject();
        evt.put("percent", percent);
        evt.put("bytes", done);
        evt.put("total", total);
        notifyListeners("downloadProgress", evt);
    }

    /**
     * Runs on the main thread. The content URI authority is the package name plus ".fileprovider",
     * and getUriForFile throws if no provider with that authority covers the cache file.
     */
    private void openInstaller(final PluginCall call, final File apk, final PackageInfo info) {
        mainHandler.post(() -> {
            try {
                Uri uri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        apk
                );
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, APK_MIME);
                // The read grant lets the installer open the content URI. NEW_TASK is needed when
                // startExternal falls back to the application context.
                view.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );
                view.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

                // Resolution here only names the package for the result and the log; the system
                // still picks the handler when the intent starts.
                ResolveInfo handler = getContext().getPackageManager()
                        .resolveActivity(view, 0);
                String installer = handler == null
                        ? "neznámý"
                        : handler.activityInfo.packageName;

                // The call resolves as soon as the installer starts, so installerOpened does not
                // mean the install finished.
                startExternal(view);
                Log.i(TAG, "openInstaller via " + installer);

                JSObject res = new JSObject();
                res.put("installerOpened", true);
                res.put("installer", installer);
                res.put("bytes", apk.length());
                res.put("versionCode", archiveVersionCode(info));
                res.put("versionName", info.versionName);
                call.resolve(res);
            } catch (Exception e) {
                Log.e(TAG, "openInstaller failed", e);
                call.reject("Instalátor se nepodařilo spustit: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
    }

    @SuppressWarnings("deprecation")
    private PackageInfo readArchiveInfo(File apk) {
        return getContext().getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    }

    /** Archiv musí mít stejný název balíčku a stejné podpisové certifikáty jako běžící aplikace. */
    @SuppressWarnings("deprecation")
    private boolean isSameAppArchive(PackageInfo archive) throws Exception {
        // The package names must match before any certificate is compared.
        String own = getContext().getPackageName();
        if (!own.equals(archive.packageName)) return false;
        PackageInfo installed = getContext().getPackageManager()
                .getPackageInfo(own, PackageManager.GET_SIGNATURES);
        Signature[] a = archive.signatures;
        Signature[] b = installed.signatures;
        // A missing or empty certificate list on either side counts as a mismatch, not as equal.
        if (a == null || b == null || a.length == 0 || b.length == 0) return false;
        // Compared as sets, so order and duplicates do not matter, but any extra or missing
        // certificate fails the check.
        return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
    }

    @SuppressWarnings("deprecation")
    private static long archiveVersionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    @PluginMethod
    public void fetchLatest(PluginCall call) {
        // The manifest address is required; the body is returned as text, and JSON parsing is left
        // to the JS side.
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Chybí adresa latest.json.");
            return;
        }
        Log.i(TAG, "fetchLatest " + url);
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = openGet(url, "application/json");
                int status = conn.getResponseCode();
                // Error responses are read from the error stream, and the body is read before the
                // status is checked, but a non-200 status still rejects with only the code.
                InputStream stream = status >= 400
                        ? conn.getErrorStream()
                        : conn.getInputStream();
                // A null stream, which can happen for some error responses, becomes an empty
                // string rather than an exception.
                String data = stream == null ? "" : readStreamAsString(stream);

                if (status != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "fetchLatest status " + status);
                    call.reject("latest.json odpověděl " + status);
                    return;
                }
                Log.i(TAG, "fetchLatest ok (" + data.length() + " B)");
                JSObject res = new JSObject();
                res.put("status", status);
                res.put("data", data);
                call.resolve(res);
            } catch (Exception e) {
                Log.e(TAG, "fetchLatest failed", e);
                call.reject("Stažení latest.json selhalo: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "FendaTro-AppUpdate-latest").start();
    }

    @PluginMethod
    public void openApkUrl(PluginCall call) {
        // A missing or empty url rejects at once, before anything is posted to the main thread.
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Chybí adresa ke stažení.");
            return;
        }
        mainHandler.post(() -> {
            try {
                Log.i(TAG, "openApkUrl " + url);
                // Fallback order: a known browser, then a chooser, then a plain view intent. The
                // first one that returns a label becomes "via", and the call rejects only if all
                // three return null.
                String via = startKnownBrowser(url);
                if (via == null) {
                    via = startAnyBrowser(url);
                }
                if (via == null) {
                    via = startGenericView(url);
                }
                if (via == null) {
                    call.reject("Na telefonu nejde otevřít prohlížeč se stažením.");
                    return;
                }
                JSObject res = new JSObject();
                res.put("opened", true);
                res.put("via", via);
                call.resolve(res);
            } catch (Exception e) {
                Log.e(TAG, "openApkUrl failed", e);
                call.reject("Odkaz na stažení se nepodařilo otevřít: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Each package is started only if it resolves. An exception for one package is logged and the
     * next is tried, and null means none worked.
     */
    private String startKnownBrowser(String url) {
        PackageManager pm = getContext().getPackageManager();
        for (String pkg : KNOWN_BROWSERS) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setPackage(pkg);
                if (intent.resolveActivity(pm) != null) {
                    startExternal(intent);
                    Log.i(TAG, "openApkUrl via " + pkg);
                    return pkg;
                }
            } catch (Exception e) {
                Log.w(TAG, "openApkUrl " + pkg + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    private String startAnyBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            // Returns "chooser" as soon as the chooser starts; which app the user picks is not
            // known here.
            Intent chooser = Intent.createChooser(intent, "Stáhnout aktualizaci");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startExternal(chooser);
            Log.i(TAG, "openApkUrl via chooser");
            return "chooser";
        } catch (Exception e) {
            Log.w(TAG, "openApkUrl chooser failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Last resort: a plain view intent with no package set. Any exception, such as no matching
     * activity, returns null.
     */
    private String startGenericView(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startExternal(intent);
            Log.i(TAG, "openApkUrl via generic VIEW");
            return "generic VIEW";
        } catch (Exception e) {
            Log.w(TAG, "openApkUrl generic failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * With an attached activity, the new screen stacks on the app. Otherwise the application
     * context is used, which requires the NEW_TASK flag that the callers set.
     */
    private void startExternal(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            getContext().startActivity(intent);
        }
    }

    /**
     * Reads until the end of the stream and closes it even when a read throws.
     */
    private static String readStreamAsString(InputStream in) throws Exception {
        // The bytes are decoded once, so a character split between two reads stays whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Redirects are followed by hand because HttpURLConnection does not follow redirects that
     * switch protocol, such as from http to https. This also enforces the hop limit. The caller
     * owns the returned connection and must disconnect it.
     */
    private HttpURLConnection openGet(String url, String accept) throws Exception {
        String current = url;
        // Hops 0 through 5 make up to six requests. The sixth redirect in a row ends the loop and
        // throws.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            Log.i(TAG, "openGet hop=" + hop + " " + current);
            HttpURLConnection conn =
                    (HttpURLConnection) new URL(current).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            // Asks the server to close the connection after each response, so each hop starts a
            // new connection.
            conn.setRequestProperty("Connection", "close");
            // Requests an uncompressed body, so Content-Length counts the same bytes the download
            // loop reads and the length check in download holds.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            conn.connect();

            int status = conn.getResponseCode();
            // The length is only logged here; download reads it again from the returned
            // connection.
            long cl = conn.getContentLengthLong();
            Log.i(TAG, "openGet status=" + status + " cl=" + cl);
            // 307 and 308 are listed by number because HttpURLConnection defines no constants for
            // them. Any other status, including errors, is returned to the caller.
            boolean redirect = status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307
                    || status == 308;
            if (!redirect) return conn;

            String location = conn.getHeaderField("Location");
            // The redirect response is closed before the next hop, so each hop holds only one
            // connection.
            conn.disconnect();
            if (location == null || location.isEmpty()) {
                throw new IllegalStateException("přesměrování bez Location (" + status + ")");
            }
            // A relative Location, such as a bare path, is resolved against the current URL, so
            // both absolute and relative targets work.
            current = new URL(new URL(current), location).toString();
            Log.i(TAG, "redirect " + status + " → " + current);
        }
        // Reached only after six redirect responses in a row; the callers report this as a
        // rejected call.
        throw new IllegalStateException("příliš mnoho přesměrování");
    }
}
