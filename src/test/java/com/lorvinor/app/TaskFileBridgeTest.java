package com.lorvinor.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import taskhost.TaskHostServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TaskFileBridgeTest {
    private static final String PDF = "%PDF-1.7 task book";
    @Rule public TemporaryFolder served = new TemporaryFolder();
    private TaskHostServer server;
    private String token;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView page;
    private TaskFileBridge files;
    private String lastScript;
    private final Map<String, JSONObject> events = new HashMap<>();

    @Before
    public void launch() throws Exception {
        server = new TaskHostServer(served.getRoot(), new File(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray());
        token = server.issueToken();
        serve("book.pdf", PDF);
        controller = Start.launch();
        activity = controller.get();
        page = shadowOf(activity.getBridge().getWebView());
        files = (TaskFileBridge) page.getJavascriptInterface("FlightTaskFiles");
    }

    @After
    public void stop() {
        server.close();
    }

    private void serve(String name, String body) throws Exception {
        Files.write(new File(served.getRoot(), name).toPath(), body.getBytes(UTF_8));
    }

    private static String url(String token, String name) {
        return "https://app.taskhost.example/download/task-books/" + token + "/" + name;
    }

    private File[] cached() {
        File[] list = new File(activity.getCacheDir(), "task-exports").listFiles();
        return list == null ? new File[0] : list;
    }

    /** Runs the main looper, keeping every event the page hears, until one for requestId comes or the time is up. */
    private JSONObject await(String requestId, long millis) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + millis; !events.containsKey(requestId) && System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (boolean more = true; more; more = !looper.isIdle()) {
                looper.runOneTask();
                String script = page.getLastEvaluatedJavascript();
                if (script != lastScript && script.startsWith("window.flightTaskFileEvent")) {
                    lastScript = script;
                    JSONObject event = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                    events.put(event.getString("requestId"), event);
                }
            }
        }
        return events.get(requestId);
    }

    private String prepared(String requestId) throws Exception {
        files.prepare(url(token, "book.pdf"), "任务.pdf", requestId);
        return await(requestId, 20000).getString("id");
    }

    @Test
    public void prepareDownloadsAPdfOrZipIntoTheCacheAndReportsReady() throws Exception {
        serve("book.zip", "PK\u0003\u0004 tasks");
        String[][] cases = {{"book.pdf", "训练/任务.pdf", ".pdf", PDF}, {"book.zip", "任务.ZIP", ".zip", "PK\u0003\u0004 tasks"}};
        for (String[] item : cases) {
            files.prepare(url(token, item[0]), item[1], item[0]);
            JSONObject ready = await(item[0], 20000);
            assertEquals("ready/prepare", ready.getString("type") + "/" + ready.getString("action"));
            File file = new File(activity.getCacheDir(), "task-exports/" + ready.getString("id") + item[2]);
            assertEquals(item[3], new String(Files.readAllBytes(file.toPath()), UTF_8));
        }
    }

    @Test
    public void prepareRefusesUrlsOutsideTheExportServer() throws Exception {
        String path = "/download/task-books/" + token + "/book.pdf";
        String[] urls = {"https://other.example" + path, "http://app.taskhost.example" + path, "https://app.taskhost.example:8443" + path,
            "https://user@app.taskhost.example" + path, url(token.substring(1), "book.pdf")};
        for (int i = 0; i < urls.length; i++) {
            files.prepare(urls[i], "book.pdf", "u" + i);
            assertEquals(urls[i], "下载地址无效", await("u" + i, 20000).getString("message"));
        }
        assertEquals(0, cached().length);
    }

    @Test
    public void prepareRefusesFilesThatAreWrongMissingExpiredOrTooLarge() throws Exception {
        serve("fake.pdf", "PK\u0003\u0004");
        serve("fake.zip", PDF);
        serve("book.txt", PDF);
        try (RandomAccessFile big = new RandomAccessFile(new File(served.getRoot(), "big.zip"), "rw")) {
            big.setLength(100L * 1024 * 1024 + 1);
        }
        String failed = "文件下载失败，请检查网络后重试";
        String[][] cases = {{url(token, "fake.pdf"), failed}, {url(token, "fake.zip"), failed}, {url(token, "book.txt"), failed},
            {url("A".repeat(43), "book.pdf"), "下载链接已失效，请重试"}, {url(token, "none.pdf"), "下载失败，请重试"},
            {url(token, "big.zip"), "文件超过100MB，请减少批量份数"}};
        for (String[] item : cases) {
            files.prepare(item[0], item[0].substring(item[0].lastIndexOf('/') + 1), item[0]);
            JSONObject event = await(item[0], 20000);
            assertEquals(item[0], "error/" + item[1], event.getString("type") + "/" + event.getString("message"));
        }
        assertEquals(0, cached().length);
    }

    @Test
    public void newerPrepareSupersedesTheOlderAndCancelStopsOnlyTheCurrentOne() throws Exception {
        files.prepare(url(token, "book.pdf"), "a.pdf", "old");
        files.prepare(url(token, "book.pdf"), "b.pdf", "new");
        files.cancel("old");
        assertEquals("ready", await("new", 20000).getString("type"));
        files.prepare(url(token, "book.pdf"), "c.pdf", "cancelled");
        files.cancel("cancelled");
        assertNull(await("cancelled", 2000));
        assertFalse(events.containsKey("old"));
        assertEquals(1, cached().length);
    }

    @Test
    public void saveWritesTheFileWhereThePickerPoints() throws Exception {
        String id = prepared("p");
        files.save(id, "s1");
        files.save(id, "s2");
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT + " application/pdf 任务.pdf",
            picker.intent.getAction() + " " + picker.intent.getType() + " " + picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri out = Uri.parse("content://documents/task.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(out, written);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(out));
        assertEquals("saved", await("s1", 20000).getString("type"));
        assertArrayEquals(PDF.getBytes(UTF_8), written.toByteArray());
        assertFalse(events.containsKey("s2"));
    }

    @Test
    public void saveReportsACancelledPickerAndAnUnknownFile() throws Exception {
        files.save("unknown", "x");
        assertEquals("文件已失效，请重新下载", await("x", 20000).getString("message"));
        files.save(prepared("p"), "c");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", await("c", 20000).getString("type"));
    }

    @Test
    public void shareOffersTheFileThroughTheFileProviderWithAReadGrant() throws Exception {
        String id = prepared("p");
        files.share(id, "h");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND + " application/pdf", send.getAction() + " " + send.getType());
        assertEquals("content://com.lorvinor.app.fileprovider/task_exports/" + id + ".pdf", uri.buildUpon().clearQuery().build().toString());
        assertEquals("任务.pdf", uri.getQueryParameter("displayName"));
        assertTrue((send.getFlags() & chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("sharing", await("h", 20000).getString("type"));
    }

    @Test
    public void destroyingTheActivityCancelsTheRequestAndSilencesThePage() throws Exception {
        files.prepare(url(token, "book.pdf"), "a.pdf", "z");
        controller.pause().stop().destroy();
        assertNull(await("z", 2000));
        assertEquals(0, cached().length);
    }
}
