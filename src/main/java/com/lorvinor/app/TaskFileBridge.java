/*
 * Downloads a PDF or ZIP from one allowed HTTPS path into the app cache, then lets the web page
 * save it through the system document picker or share it through a FileProvider URI. The page
 * calls prepare, cancel, save and share; every outcome goes back to it as a JSON event through
 * evaluateJavascript. Downloads and save writes run one at a time on a single worker thread.
 * latestRequest marks the only request whose results still count, and activeConnection lets a
 * newer prepare or a cancel cut the running download. save and share only work with an id that an
 * earlier prepare reported as ready.
 */
package com.lorvinor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class TaskFileBridge {
    /**
     * 100 MiB (104,857,600 bytes), checked against the declared Content-Length and again against
     * the running byte count in copy.
     */
    private static final long MAX_BYTES = 100L * 1024 * 1024;
    private final MainActivity activity;
    private final ActivityResultLauncher<Intent> savePicker;
    /**
     * A single thread, so a new prepare waits behind the running one; prepare disconnects the old
     * connection first so the queue does not stall.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps ids from prepare to cached files; only close removes entries, so save and share check
     * isFile in case the sweep deleted the file.
     */
    private final ConcurrentHashMap<String, ExportFile> files = new ConcurrentHashMap<>();
    private volatile String latestRequest = "";
    private volatile HttpURLConnection activeConnection;
    /**
     * Touched only on the main thread: save posts to it, and activity results are delivered there.
     */
    private ExportFile pendingSave;
    private String pendingRequest;

    public TaskFileBridge(MainActivity activity) {
        this.activity = activity;
        savePicker = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Cleared before any other step so the next save can open a picker even if this
                // one fails.
                ExportFile save = pendingSave; String requestId = pendingRequest; pendingSave = null; pendingRequest = null;
                if (save == null) return; Uri out = result.getData() == null ? null : result.getData().getData();
                if (result.getResultCode() != Activity.RESULT_OK || out == null) { notifyWeb(requestId, "cancelled", "save", "", "已取消保存"); return; }
                worker.execute(() -> {
                    try {
                        try (InputStream in = new FileInputStream(save.file); OutputStream os = activity.getContentResolver().openOutputStream(out, "w")) {
                            if (os == null) throw new IllegalStateException("No output stream"); copy(in, os);
                        }
                        notifyWeb(requestId, "saved", "save", "", "已保存到所选位置");
                    } catch (Exception e) { notifyWeb(requestId, "error", "save", "", "保存失败，请重新选择位置"); }
                });
            });
    }

    @JavascriptInterface public void prepare(String url, String fileName, String requestId) {
        // The id is set before queuing, so an earlier request's queued job fails its first check
        // and returns; disconnecting makes the running download's read throw.
        latestRequest = requestId; HttpURLConnection old = activeConnection; if (old != null) old.disconnect();
        worker.execute(() -> {
            HttpURLConnection connection = null; File target = null;
            try {
                if (!requestId.equals(latestRequest)) return;
                Uri uri = Uri.parse(url);
                // Accept only https on the default port, one fixed host, no user info, and a path
                // whose third segment is exactly 43 characters.
                boolean trusted = "https".equals(uri.getScheme()) && "app.taskhost.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
                    && uri.getPath().matches("/download/task-books/[A-Za-z0-9_-]{43}/[^/]+");
                if (!trusted) { notifyWeb(requestId, "error", "prepare", "", "下载地址无效"); return; }
                // Forbidden name characters become underscores, e.g. "a/b:c.pdf" becomes
                // "a_b_c.pdf"; the name is used only as a title, because the cached file gets a
                // UUID name.
                String safeName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                boolean pdf = safeName.toLowerCase(Locale.ROOT).endsWith(".pdf");
                // This exception lands in the catch below, so the page sees the generic
                // download-failure message.
                if (!pdf && !safeName.toLowerCase(Locale.ROOT).endsWith(".zip")) throw new IllegalArgumentException("Unsupported file");
                File dir = new File(activity.getCacheDir(), "task-exports"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Cannot create cache");
                // Deletes cached files older than one day (86,400,000 ms), including ones from
                // earlier sessions.
                File[] oldFiles = dir.listFiles(); if (oldFiles != null) for (File item : oldFiles) if (item.isFile() && item.lastModified() < System.currentTimeMillis() - 86400000L) item.delete();
                // Checked once more after the connection is published: a prepare or cancel that came
                // before found no connection to cut.
                connection = (HttpURLConnection) new URL(url).openConnection(); activeConnection = connection; if (!requestId.equals(latestRequest)) return;
                // Redirects are not followed, so a 3xx response reports an error instead of
                // leaving the checked host; these settings must come before getResponseCode sends
                // the request.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(20000); connection.setReadTimeout(120000);
                int status = connection.getResponseCode(); if (status != HttpURLConnection.HTTP_OK) { notifyWeb(requestId, "error", "prepare", "", status == HttpURLConnection.HTTP_FORBIDDEN ? "下载链接已失效，请重试" : "下载失败，请重试"); return; }
                // An unknown length is -1 and passes this check; copy then enforces the cap while
                // streaming.
                if (connection.getContentLengthLong() > MAX_BYTES) { notifyWeb(requestId, "error", "prepare", "", "文件超过100MB，请减少批量份数"); return; }
                String id = UUID.randomUUID().toString(); target = new File(dir, id + (pdf ? ".pdf" : ".zip"));
                try (InputStream in = connection.getInputStream(); FileOutputStream os = new FileOutputStream(target)) { copy(in, os); }
                // PDF files start with "%PDF-", ZIP archives with "PK"
                boolean headerOk; try (FileInputStream in = new FileInputStream(target)) { byte[] head = new byte[5]; int n = in.read(head);
                    headerOk = pdf ? n == 5 && new String(head, StandardCharsets.US_ASCII).equals("%PDF-") : n >= 2 && head[0] == 'P' && head[1] == 'K'; }
                // && binds tighter than ||, so the length is compared only when the server
                // declared one.
                if (!headerOk || connection.getContentLengthLong() >= 0 && target.length() != connection.getContentLengthLong()) throw new IllegalStateException("Incomplete file");
                // The last check, made after the full download, deletes the file so a cancelled
                // request leaves nothing registered.
                if (!requestId.equals(latestRequest)) { target.delete(); return; } files.put(id, new ExportFile(target, safeName, pdf ? "application/pdf" : "application/zip"));
                notifyWeb(requestId, "ready", "prepare", id, "文件已下载，可以保存或分享");
            } catch (Exception e) {
                // A superseded or cancelled request fails here once its connection is cut; it sends no event either.
                if (requestId.equals(latestRequest)) notifyWeb(requestId, "error", "prepare", "", "文件下载失败，请检查网络后重试"); if (target != null) target.delete(); }
            finally { if (connection != null) connection.disconnect(); activeConnection = null; }
        });
    }

    /**
     * Only the current id can be cancelled, so a late cancel cannot abort a newer download; the
     * cut job then throws and sends no event.
     */
    @JavascriptInterface public void cancel(String requestId) {
        if (!requestId.equals(latestRequest)) return; latestRequest = ""; HttpURLConnection connection = activeConnection; if (connection != null) connection.disconnect();
    }

    @JavascriptInterface public void save(String id, String requestId) {
        activity.runOnUiThread(() -> { ExportFile file = files.get(id); if (file == null || !file.file.isFile()) { notifyWeb(requestId, "error", "save", "", "文件已失效，请重新下载"); return; }
            // Only one picker can be open at a time: a second save while one is open is dropped
            // without any event.
            if (pendingSave != null) return; try { pendingSave = file; pendingRequest = requestId; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(file.mime).putExtra(Intent.EXTRA_TITLE, file.name); savePicker.launch(intent); }
            catch (Exception e) { pendingSave = null; notifyWeb(requestId, "error", "save", "", "无法打开文件保存窗口，请重试"); } });
    }

    @JavascriptInterface public void share(String id, String requestId) {
        activity.runOnUiThread(() -> { ExportFile file = files.get(id); if (file == null || !file.file.isFile()) { notifyWeb(requestId, "error", "share", "", "文件已失效，请重新下载"); return; }
            // The read grant is set on the intent, on the chooser and through ClipData, so the
            // chosen app can open the stream; file.name is the displayed name.
            try { Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file.file, file.name); Intent send = new Intent(Intent.ACTION_SEND).setType(file.mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); send.setClipData(ClipData.newUri(activity.getContentResolver(), file.name, uri)); activity.startActivity(Intent.createChooser(send, "分享文件").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); notifyWeb(requestId, "sharing", "share", id, "已打开系统分享"); }
            catch (Exception e) { notifyWeb(requestId, "error", "share", "", "无法打开分享菜单，请先保存文件"); } });
    }

    /**
     * cancel(latestRequest) always matches, so it clears the id and cuts the connection;
     * shutdownNow interrupts the worker, and copy checks for that between chunks.
     */
    public void close() { cancel(latestRequest); worker.shutdownNow(); files.clear(); }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // With 64 KiB chunks, 100 MiB is exactly 1,600 chunks; chunk 1,601 throws before it is
        // written.
        byte[] buffer = new byte[65536]; long total = 0; int read;
        while ((read = in.read(buffer)) != -1) { total += read; if (total > MAX_BYTES || Thread.currentThread().isInterrupted()) throw new IllegalStateException("Export too large or cancelled"); out.write(buffer, 0, read); }
    }

    private void notifyWeb(String requestId, String type, String action, String id, String message) {
        // If building the payload fails, no event is sent.
        JSONObject payload = new JSONObject(); try { payload.put("requestId", requestId); payload.put("type", type); payload.put("action", action); payload.put("id", id); payload.put("message", message); } catch (Exception ignored) { return; }
        // The JSON text is inserted as an object literal, and the call runs only if the page has
        // defined the handler.
        activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) activity.getBridge().getWebView().evaluateJavascript("window.flightTaskFileEvent && window.flightTaskFileEvent(" + payload + ")", null); });
    }

    /**
     * Holds the cached file, its cleaned display name and the MIME type used by both the save and
     * share intents.
     */
    private static final class ExportFile { final File file; final String name; final String mime; ExportFile(File file, String name, String mime) { this.file = file; this.name = name; this.mime = mime; } }
}
