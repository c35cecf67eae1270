/*
 * Hosts the Capacitor web view and adds native file downloads and a self-update flow. Page
 * downloads and calls on the LorviNorAndroid bridge reach startSystemDownload, which hands a
 * request to the system DownloadManager. installUpdate goes through startAppUpdate, which may
 * first park the request in shared preferences until the install-unknown-apps permission is
 * granted, and then through enqueueAppUpdate. The update's download id and file name are kept in
 * the same preferences file and polled on a main-thread Handler; when the download succeeds, the
 * APK's package name and signatures are checked against the installed app before the installer
 * opens. onPause cancels the polling, onResume restarts it, and the FlightTaskFiles bridge created
 * in onCreate is closed in onDestroy.
 */
package com.lorvinor.app;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    static final String UPDATE_PREFS = "flight_training_update";
    /**
     * These two keys describe the one active update download; an absent id reads as -1, which
     * every caller treats as no download.
     */
    static final String UPDATE_DOWNLOAD_ID = "download_id";
    static final String UPDATE_FILE_NAME = "file_name";
    /**
     * These pending keys hold an update that is waiting for install permission; startAppUpdate
     * writes them and onResume consumes and clears them.
     */
    private static final String PENDING_UPDATE_URL = "pending_url";
    private static final String PENDING_UPDATE_NAME = "pending_name";
    /**
     * Every polling callback is posted on this handler, so removeCallbacksAndMessages(null) on it
     * stops the whole poll loop.
     */
    private Handler updateHandler;
    /**
     * Counts polls whose status came back unknown (-1); monitorUpdate resets it to zero.
     */
    private int updateStatusMisses;
    private TaskFileBridge taskFileBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // monitorUpdate does nothing while this is null, so the handler must be created here,
        // before the first onResume starts monitoring.
        updateHandler = new Handler(Looper.getMainLooper());
        // Downloads the page starts itself go to DownloadManager; the file name is guessed from
        // the URL, the Content-Disposition header and the MIME type.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            startSystemDownload(url, fileName, mimeType, userAgent);
        });
        // JavaScript sees this object as window.LorviNorAndroid; its methods are called off the UI
        // thread, so each one posts its work with runOnUiThread.
        getBridge().getWebView().addJavascriptInterface(new FileDownloadBridge(), "LorviNorAndroid");
        taskFileBridge = new TaskFileBridge(this);
        getBridge().getWebView().addJavascriptInterface(taskFileBridge, "FlightTaskFiles");
    }

    @Override
    public void onDestroy() {
        if (taskFileBridge != null) {
            taskFileBridge.close();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume an update that was waiting for the install-unknown-apps permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
            SharedPreferences prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE);
            String pendingUrl = prefs.getString(PENDING_UPDATE_URL, "");
            String pendingName = prefs.getString(PENDING_UPDATE_NAME, "");
            // The pending entry is removed before enqueueing, so an attempt that fails is not
            // repeated on every later resume.
            if (pendingUrl != null && !pendingUrl.isEmpty()) {
                prefs.edit().remove(PENDING_UPDATE_URL).remove(PENDING_UPDATE_NAME).apply();
                enqueueAppUpdate(pendingUrl, pendingName);
            }
        }
        // Runs on every resume so that a download which finished or progressed while paused is
        // picked up again.
        monitorExistingUpdate();
    }

    @Override
    public void onPause() {
        if (updateHandler != null) {
            // The null token removes every queued poll; onResume starts polling again through
            // monitorExistingUpdate.
            updateHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The web page gets the first chance to handle Back. The default Back action runs only
        // when window.lorviNorBack exists and returns true-ish; the result string is
        // compared with "true".
        getBridge().getWebView().evaluateJavascript("Boolean(window.lorviNorBack && window.lorviNorBack())", result -> {
            // evaluateJavascript passes back the JSON form of the value, so Boolean() makes the
            // result exactly "true" or "false".
            if (!"true".equals(result)) {
                MainActivity.super.onBackPressed();
            }
        });
    }

    /**
     * Plain downloads pass an empty token, so no Authorization header is added.
     */
    private void startSystemDownload(String url, String fileName, String mimeType, String userAgent) {
        startSystemDownload(url, fileName, mimeType, userAgent, "");
    }

    private void startSystemDownload(String url, String fileName, String mimeType, String userAgent, String authToken) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Only http and https are accepted; other schemes such as blob: or data: get a toast
            // and nothing is enqueued.
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                Toast.makeText(this, "下载地址无效", Toast.LENGTH_LONG).show();
                return;
            }

            String safeName = safeFileName(fileName);
            // The MIME type falls back in order: the given type, a guess from the name, a
            // MimeTypeMap lookup by extension, and finally application/octet-stream when every
            // lookup is empty.
            String safeMimeType = mimeType;
            if (safeMimeType == null || safeMimeType.isEmpty()) {
                safeMimeType = URLConnection.guessContentTypeFromName(safeName);
            }
            if (safeMimeType == null || safeMimeType.isEmpty()) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(safeName).toLowerCase(Locale.ROOT);
                safeMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if (safeMimeType == null || safeMimeType.isEmpty()) {
                safeMimeType = "application/octet-stream";
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);
            if (authToken != null && !authToken.isEmpty()) {
                request.addRequestHeader("Authorization", "Bearer " + authToken);
            }
            request.setMimeType(safeMimeType);
            if (userAgent != null && !userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            // DownloadManager sends its own request, so the WebView's cookies for this URL are
            // copied into it to keep the session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.setTitle(safeName);
            request.setDescription("正在下载文件");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // On Q and later the file goes to the public Downloads folder; older versions keep it
            // in the app's external files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName);
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, safeName);
            }

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) {
                Toast.makeText(this, "无法启动系统下载器", Toast.LENGTH_LONG).show();
                return;
            }
            manager.enqueue(request);
            Toast.makeText(this, "已开始下载：" + safeName, Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            Toast.makeText(this, "下载失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void startAppUpdate(String url, String fileName) {
        Uri uri = Uri.parse(url);
        // Updates are stricter than ordinary downloads: only https is allowed.
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            Toast.makeText(this, "更新地址无效", Toast.LENGTH_LONG).show();
            return;
        }

        String safeName = safeFileName(fileName);
        // The .apk suffix is compared in lower case, so "App.APK" is kept as it is and "app-v2"
        // becomes "app-v2.apk".
        if (!safeName.toLowerCase().endsWith(".apk")) {
            safeName += ".apk";
        }

        // From Android O on, installing needs a per-app permission; the request is saved and the
        // settings screen opened, and onResume continues once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
                .edit()
                .putString(PENDING_UPDATE_URL, url)
                .putString(PENDING_UPDATE_NAME, safeName)
                .apply();
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            Toast.makeText(this, "请允许安装更新，返回后将自动继续", Toast.LENGTH_LONG).show();
            return;
        }

        enqueueAppUpdate(url, safeName);
    }

    private void enqueueAppUpdate(String url, String fileName) {
        try {
            // The name is cleaned again because it can come back from preferences through
            // onResume.
            String safeName = safeFileName(fileName);
            if (!safeName.toLowerCase().endsWith(".apk")) {
                safeName += ".apk";
            }
            // Updates always go to the app's external files directory, whatever the SDK level,
            // because openDownloadedUpdate looks only there.
            File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) {
                Toast.makeText(this, "无法创建更新目录", Toast.LENGTH_LONG).show();
                return;
            }
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) {
                Toast.makeText(this, "无法启动系统下载器", Toast.LENGTH_LONG).show();
                return;
            }
            SharedPreferences prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE);
            long existingId = prefs.getLong(UPDATE_DOWNLOAD_ID, -1);
            // A stored id that is still pending, running or paused blocks a second update
            // download.
            if (isDownloadInProgress(manager, existingId)) {
                Toast.makeText(this, "更新包正在下载，请稍候", Toast.LENGTH_LONG).show();
                return;
            }

            // openDownloadedUpdate opens the file by this exact name, so an older file at that
            // path is deleted first.
            File existingFile = new File(directory, safeName);
            if (existingFile.exists() && !existingFile.delete()) {
                Toast.makeText(this, "无法替换旧更新包", Toast.LENGTH_LONG).show();
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle("飞行员管理 " + safeName);
            request.setDescription("正在下载软件更新");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, safeName);

            long downloadId = manager.enqueue(request);
            // The id and name are saved before polling starts because checkUpdateDownload stops as
            // soon as the stored id differs from the one it polls.
            prefs.edit()
                .putLong(UPDATE_DOWNLOAD_ID, downloadId)
                .putString(UPDATE_FILE_NAME, safeName)
                .apply();
            monitorUpdate(downloadId);
            Toast.makeText(this, "更新包正在下载", Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            Toast.makeText(this, "更新下载失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Successful, failed and unknown (-1) all count as not in progress, so any of them lets a new
     * update start.
     */
    private boolean isDownloadInProgress(DownloadManager manager, long downloadId) {
        int status = getDownloadStatus(manager, downloadId);
        return status == DownloadManager.STATUS_PENDING
            || status == DownloadManager.STATUS_RUNNING
            || status == DownloadManager.STATUS_PAUSED;
    }

    /**
     * Returns a DownloadManager STATUS_ value, or -1 when the id is negative, the query finds no
     * row, or the query throws.
     */
    private int getDownloadStatus(DownloadManager manager, long downloadId) {
        if (downloadId < 0) return -1;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } catch (Exception ignored) {
            return -1;
        }
        return -1;
    }

    private void monitorExistingUpdate() {
        SharedPreferences prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE);
        long downloadId = prefs.getLong(UPDATE_DOWNLOAD_ID, -1);
        if (downloadId >= 0) {
            monitorUpdate(downloadId);
        }
    }

    /**
     * Clearing earlier callbacks and the miss counter ensures that only one poll loop runs at a
     * time.
     */
    private void monitorUpdate(long downloadId) {
        if (updateHandler == null) return;
        updateStatusMisses = 0;
        updateHandler.removeCallbacksAndMessages(null);
        updateHandler.post(() -> checkUpdateDownload(downloadId));
    }

    private void checkUpdateDownload(long downloadId) {
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager == null) return;
        SharedPreferences prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE);
        // A newer download, or cleared preferences, ends this loop without further action.
        if (prefs.getLong(UPDATE_DOWNLOAD_ID, -1) != downloadId) return;

        int status = getDownloadStatus(manager, downloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // The fallback name is used only when the stored file name is missing.
            openDownloadedUpdate(prefs.getString(UPDATE_FILE_NAME, "flight-training-android-release.apk"));
            return;
        }
        // Unknown status is retried once a second: misses 0 through 9 each post a retry, and at
        // the next -1 the counter reads 10, so the code falls through to the failure branch.
        if (status == -1 && updateStatusMisses++ < 10) {
            updateHandler.postDelayed(() -> checkUpdateDownload(downloadId), 1000);
            return;
        }
        if (status == DownloadManager.STATUS_FAILED || status == -1) {
            prefs.edit().remove(UPDATE_DOWNLOAD_ID).remove(UPDATE_FILE_NAME).apply();
            Toast.makeText(this, "更新包下载失败，请重新点击更新", Toast.LENGTH_LONG).show();
            return;
        }
        // Pending, running and paused downloads keep being polled every second.
        if (updateHandler != null) {
            updateHandler.postDelayed(() -> checkUpdateDownload(downloadId), 1000);
        }
    }

    private void openDownloadedUpdate(String fileName) {
        File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = directory == null ? null : new File(directory, fileName);
        if (file == null || !file.isFile()) {
            Toast.makeText(this, "未找到已下载的更新包", Toast.LENGTH_LONG).show();
            return;
        }
        // An APK that fails the check is deleted and the download record is forgotten, so it
        // cannot be installed later.
        if (!matchesInstalledPackage(file)) {
            file.delete();
            getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
                .edit()
                .remove(UPDATE_DOWNLOAD_ID)
                .remove(UPDATE_FILE_NAME)
                .apply();
            Toast.makeText(this, "更新包校验失败", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The authority is the package name plus ".fileprovider"; if the file is not under a
            // path the provider exposes, getUriForFile throws and the catch reports it.
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(apkUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(installIntent);
            // The record is cleared only after the installer starts; if startActivity throws, the
            // next resume finds the successful download again and retries.
            getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
                .edit()
                .remove(UPDATE_DOWNLOAD_ID)
                .remove(UPDATE_FILE_NAME)
                .apply();
        } catch (Exception error) {
            Toast.makeText(this, "无法打开安装界面：" + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean matchesInstalledPackage(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            // The archive must declare this app's package name before its signatures are compared.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) return false;
            // The sets are compared, so order does not matter, but the archive's signers must
            // equal the installed signers exactly; an empty signer list is rejected.
            return new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Replaces backslash, slash, colon, *, ?, quote, <, >, | and control characters with "_", so
     * "a/b:c.pdf" becomes "a_b_c.pdf"; a null or blank result becomes "profile-file".
     */
    private String safeFileName(String fileName) {
        String name = fileName == null ? "" : fileName.trim();
        if (name.isEmpty()) name = "profile-file";
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return cleaned.isEmpty() ? "profile-file" : cleaned;
    }

    public class FileDownloadBridge {
        @JavascriptInterface
        public void downloadFile(String url, String fileName) {
            runOnUiThread(() -> {
                // The empty MIME type makes startSystemDownload guess the type from the file name.
                startSystemDownload(url, fileName, "", getBridge().getWebView().getSettings().getUserAgentString());
            });
        }

        @JavascriptInterface
        public void downloadAuthenticatedFile(String url, String fileName, String authToken) {
            runOnUiThread(() -> {
                // A download with a token is allowed only over https to the page's own host and
                // port; Uri.getPort gives -1 when no port is written, so an explicit ":443" on
                // only one side counts as a mismatch.
                Uri requestUri = Uri.parse(url);
                Uri pageUri = Uri.parse(getBridge().getWebView().getUrl());
                if (!"https".equalsIgnoreCase(requestUri.getScheme()) ||
                    requestUri.getHost() == null ||
                    !requestUri.getHost().equalsIgnoreCase(pageUri.getHost()) ||
                    requestUri.getPort() != pageUri.getPort()) {
                    Toast.makeText(MainActivity.this, "下载地址与当前服务器不一致", Toast.LENGTH_LONG).show();
                    return;
                }
                // The MIME type is always the spreadsheet type here, and the token is sent as a
                // Bearer Authorization header.
                startSystemDownload(
                    url,
                    fileName,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    getBridge().getWebView().getSettings().getUserAgentString(),
                    authToken
                );
            });
        }

        @JavascriptInterface
        public void installUpdate(String url, String fileName) {
            // The URL and name are checked in startAppUpdate; this method only moves the call onto
            // the UI thread.
            runOnUiThread(() -> startAppUpdate(url, fileName));
        }
    }
}
