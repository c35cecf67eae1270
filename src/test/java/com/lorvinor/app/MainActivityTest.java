/*
 * Robolectric tests that launch MainActivity through Start.launch and drive it through its WebView
 * and the JavaScript bridges that the WebView holds. Downloads are observed as requests recorded
 * by the shadow DownloadManager, messages through ShadowToast, and launched screens through the
 * shadow activity. The update tests share state with the app through the "flight_training_update"
 * preferences (download_id, file_name, pending_url). They finish a download by setting a request's
 * status and running the main looper, or by broadcasting ACTION_DOWNLOAD_COMPLETE.
 */
package com.lorvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "https://app.taskhost.example";
    /**
     * Signing key the tests give the installed app; an update archive must carry this same key to
     * be accepted.
     */
    private static final Signature APP_KEY = new Signature("0a0b0c");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView page;
    private MainActivity.FileDownloadBridge bridge;
    private DownloadManager downloadManager;
    private ShadowDownloadManager downloads;
    private ShadowPackageManager packages;
    private SharedPreferences prefs;

    @Before
    public void launch() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        page = shadowOf(activity.getBridge().getWebView());
        // The shadow WebView keeps each registered JavaScript interface under its page-side name,
        // so the download bridge is taken from there instead of being built by the test.
        bridge = (MainActivity.FileDownloadBridge) page.getJavascriptInterface("LorviNorAndroid");
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads = shadowOf(downloadManager);
        packages = shadowOf(activity.getPackageManager());
        // Set on the live package info after launch, so any later signature comparison made by the
        // app sees APP_KEY.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {APP_KEY};
        prefs = activity.getSharedPreferences("flight_training_update", Context.MODE_PRIVATE);
    }

    private ShadowRequest lastRequest() {
        // The most recent request is at index count minus one, so callers must have enqueued at
        // least one download first.
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
    }

    @Test
    public void launchLoadsThePageAndRegistersBothBridges() {
        assertEquals(PAGE, page.getLastLoadedUrl());
        assertTrue(bridge != null && page.getJavascriptInterface("FlightTaskFiles") instanceof TaskFileBridge);
    }

    @Test
    public void pageDownloadLinkIsFetchedWithThePagesUserAgentAndCookies() {
        CookieManager.getInstance().setCookie(PAGE, "session=abc");
        // The download listener gets the user agent and a Content-Disposition header, and the file
        // name roster.pdf must come from that header.
        page.getDownloadListener().onDownloadStart(PAGE + "/files/7", "Agent/1", "attachment; filename=\"roster.pdf\"", "application/pdf", 10);
        ShadowRequest request = lastRequest();
        assertEquals(PAGE + "/files/7", request.getUri().toString());
        assertTrue(request.getRequestHeaders().containsAll(List.of(Pair.create("User-Agent", "Agent/1"), Pair.create("Cookie", "session=abc"))));
        // The file goes to the public Downloads folder, under the name taken from the header.
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/roster.pdf"));
        assertEquals("已开始下载：roster.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFileCleansTheNameAndFindsTheMimeTypeInThreeSteps() {
        String xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        // Each row holds the raw name, the expected title and the expected MIME type: slash and
        // colon become underscores, .apk has its own type, and a blank name falls back to
        // profile-file with application/octet-stream.
        String[][] cases = {{"a/b:c.xlsx", "a_b_c.xlsx", xlsx}, {"app.apk", "app.apk", "application/vnd.android.package-archive"}, {" ", "profile-file", "application/octet-stream"}};
        for (String[] item : cases) {
            bridge.downloadFile(PAGE + "/f", item[0]);
            assertEquals(item[1], lastRequest().getTitle().toString());
            assertEquals(item[2], lastRequest().getMimeType().toString());
        }
    }

    @Test
    public void downloadFileRefusesSchemesOtherThanHttp() {
        // An ftp URL is refused before anything is enqueued.
        bridge.downloadFile("ftp://app.taskhost.example/a.pdf", "a.pdf");
        assertEquals("下载地址无效", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void authenticatedDownloadSendsTheTokenToThePagesOwnServer() {
        bridge.downloadAuthenticatedFile(PAGE + "/export/1", "roster.xlsx", "tok");
        assertTrue(lastRequest().getRequestHeaders().contains(Pair.create("Authorization", "Bearer tok")));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", lastRequest().getMimeType().toString());
    }

    @Test
    public void authenticatedDownloadRefusesAnotherHostPortOrScheme() {
        // The URLs differ from PAGE by host, by an explicit port 443 and by the http scheme; each
        // of them is refused, even the one whose port is the https default.
        for (String url : new String[] {"https://other.example/x", PAGE + ":443/x", "http://app.taskhost.example/x"}) {
            bridge.downloadAuthenticatedFile(url, "x.xlsx", "tok");
            assertEquals("下载地址与当前服务器不一致", ShadowToast.getTextOfLatestToast());
        }
        // Zero across all three calls shows that the origin check comes before any enqueue.
        assertEquals(0, downloads.getRequestCount());
    }

    /** Starts an update download with the install permission and writes the file the downloader would. */
    private ShadowRequest downloadUpdate(String apkPackage, Signature key) throws Exception {
        // With the install permission already granted, installUpdate enqueues right away and does
        // not open the settings screen.
        packages.setCanRequestPackageInstalls(true);
        bridge.installUpdate(PAGE + "/app.apk", "update");
        // Written where the app expects the finished file: its own external Downloads folder,
        // under the name plus ".apk".
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        Files.write(apk.toPath(), new byte[] {1});
        PackageInfo archive = new PackageInfo();
        archive.packageName = apkPackage;
        archive.signatures = new Signature[] {key};
        // The archive info is keyed by absolute path, so when the app reads the downloaded file it
        // sees the package and key chosen here.
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        return lastRequest();
    }

    @Test
    public void installUpdateOpensTheInstallerForAnApkSignedLikeTheApp() throws Exception {
        ShadowRequest request = downloadUpdate("com.lorvinor.app", APP_KEY);
        assertEquals("update.apk", prefs.getString("file_name", ""));
        // The id that was kept is the one the shadow DownloadManager gave to the request.
        assertEquals(request.getId(), prefs.getLong("download_id", -1));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Running the main looper lets the app see the finished status and act on it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a content URI from the app's file provider under the updates path,
        // not a file path, together with a read grant.
        assertEquals("content://com.lorvinor.app.fileprovider/updates/update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The kept id is dropped once the installer opens, so a later completion is not handled
        // twice.
        assertFalse(prefs.contains("download_id"));
    }

    @Test
    public void installUpdateRejectsAnApkOfAnotherPackageOrKey() throws Exception {
        String[] packageNames = {"com.other.app", "com.lorvinor.app"};
        // Pair 0 has a foreign package with the right key; pair 1 has the right package with a
        // different key.
        Signature[] keys = {APP_KEY, new Signature("0d0e")};
        for (int i = 0; i < 2; i++) {
            downloadUpdate(packageNames[i], keys[i]).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("更新包校验失败", ShadowToast.getTextOfLatestToast());
            // A rejected archive is deleted and no installer is started.
            assertFalse(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").exists());
            assertFalse(prefs.contains("download_id"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void installUpdateClearsAFailedDownloadAndWaitsForARunningOne() throws Exception {
        downloadUpdate("com.lorvinor.app", APP_KEY).setStatus(DownloadManager.STATUS_RUNNING);
        // A second call while the first download is running only shows a wait message; the count
        // stays at 1.
        bridge.installUpdate(PAGE + "/app.apk", "update");
        assertEquals("更新包正在下载，请稍候", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
        lastRequest().setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更新包下载失败，请重新点击更新", ShadowToast.getTextOfLatestToast());
        // A failed download clears both the id and the file name, so the next tap starts over.
        assertFalse(prefs.contains("download_id") || prefs.contains("file_name"));
    }

    @Test
    public void installUpdateWaitsForTheInstallPermissionAndGoesOnWhenResumed() {
        packages.setCanRequestPackageInstalls(false);
        bridge.installUpdate(PAGE + "/app.apk", "update");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Without the permission the app opens the unknown-sources settings for its own package
        // and enqueues nothing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lorvinor.app", settings.getDataString());
        assertEquals(0, downloads.getRequestCount());
        packages.setCanRequestPackageInstalls(true);
        // Resuming after the permission is granted starts the download that was waiting, and its
        // pending_url entry is then removed.
        controller.pause().resume();
        assertEquals("update.apk", lastRequest().getDestination().getLastPathSegment());
        assertFalse(prefs.contains("pending_url"));
    }

    @Test
    public void installUpdateRefusesAnUrlThatIsNotHttps() {
        // Update URLs must be https, while downloadFile also accepts http.
        bridge.installUpdate("http://app.taskhost.example/app.apk", "update");
        assertEquals("更新地址无效", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void receiverReportsTheKeptUpdateAndClearsItWhenFailed() {
        // Only the second download is kept in the preferences; the first one is there to check
        // that other ids are ignored.
        long other = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(PAGE + "/other")));
        long update = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(PAGE + "/app.apk")));
        prefs.edit().putLong("download_id", update).putString("file_name", "update.apk").commit();
        shadowOf(downloads.getRequest(update)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(update);
        assertEquals("更新包下载完成", ShadowToast.getTextOfLatestToast());
        shadowOf(downloads.getRequest(update)).setStatus(DownloadManager.STATUS_FAILED);
        // Finishing a download that is not the kept one leaves the kept state as it was.
        complete(other);
        assertTrue(prefs.contains("download_id"));
        complete(update);
        assertEquals("更新包下载失败，请重新点击更新", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("download_id") || prefs.contains("file_name"));
    }

    private void complete(long downloadId) {
        // The broadcast carries the download id, and running the looper lets the registered
        // receiver handle it before the asserts.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAsksThePageFirst() {
        activity.onBackPressed();
        // Back asks the page first. A "true" reply means the page handled it and the activity
        // stays open; "false" lets the activity finish.
        assertEquals("Boolean(window.lorviNorBack && window.lorviNorBack())", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
