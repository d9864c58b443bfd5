/*
 * Handles download-complete broadcasts by querying the download's status and local file. On
 * success, AudioFiles.completePart renames the .part file. On any other status, the file is
 * deleted if it still ends in .part.
 */
package ma.achamel.audio;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * Wird vom DownloadManager geweckt, sobald ein Hintergrund-Download endet.
 * Erfolgreiche .part-Dateien werden umbenannt, fehlgeschlagene gelöscht.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        // A missing ID extra yields -1 and is ignored.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id < 0) return;

        DownloadManager dm = (DownloadManager)
                context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
            // The download may no longer be known to DownloadManager. An empty cursor means
            // nothing is done.
            if (c == null || !c.moveToFirst()) return;
            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            String localUri = c.getString(
                    c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            if (localUri == null) return;
            String path = Uri.parse(localUri).getPath();
            if (path == null) return;
            File part = new File(path);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                AudioFiles.completePart(part);
            } else if (part.getName().endsWith(".part")) {
                part.delete();
            }
        }
    }
}
