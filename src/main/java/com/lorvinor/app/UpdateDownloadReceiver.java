/*
 * Handles download-complete broadcasts for the update download whose id MainActivity stored in
 * shared preferences. It queries DownloadManager for that download's status. On success it shows a
 * toast. On failure it also clears the stored id and file name, so a new tap can start a fresh
 * download.
 */
package com.lorvinor.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

public class UpdateDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.UPDATE_PREFS, Context.MODE_PRIVATE);
        long activeDownloadId = prefs.getLong(MainActivity.UPDATE_DOWNLOAD_ID, -1);
        long completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Broadcasts for other downloads are ignored, and -1 means no update download is recorded.
        if (activeDownloadId < 0 || activeDownloadId != completedDownloadId) {
            return;
        }

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return;
        }
        // Starts as failed, so a missing row (for example, a removed download) counts as a
        // failure.
        int status = DownloadManager.STATUS_FAILED;
        try (Cursor cursor = manager.query(
            new DownloadManager.Query().setFilterById(completedDownloadId)
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                status = cursor.getInt(column);
            }
        }

        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Toast.makeText(context, "更新包下载失败，请重新点击更新", Toast.LENGTH_LONG).show();
            // The keys are cleared only on failure; after a success they are kept.
            prefs.edit()
                .remove(MainActivity.UPDATE_DOWNLOAD_ID)
                .remove(MainActivity.UPDATE_FILE_NAME)
                .apply();
            return;
        }

        Toast.makeText(context, "更新包下载完成", Toast.LENGTH_LONG).show();
    }
}
