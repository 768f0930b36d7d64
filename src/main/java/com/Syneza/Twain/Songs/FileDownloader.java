/*
 * Downloads one file per request on the IntentService worker thread and reports each stage as a
 * local broadcast named by the stage. reply copies all request extras, so receivers match a
 * broadcast to its request. onDestroy sets stopped, which the copy loop checks between buffers.
 * The connection is disconnected in finally on every path, early returns included.
 */
package com.Syneza.Twain.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH: DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED;
 * ERROR with ERROR_MESSAGE on an HTTP or I/O error or an unacceptable content type, CANCELLED when
 * stopped first. No file is left behind on failure. Every reply carries the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile, since onDestroy writes it on a different thread from the loop that reads it.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // Sent before connecting, so receivers hear of the request even if it fails at once.
        broadcaster.sendBroadcast(reply(intent, "DOWNLOADING"));
        File file = new File(intent.getStringExtra("com.Syneza.Twain.Songs.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // MalformedURLException is an IOException, so a bad FROM_URI ends in the catch as
            // ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.Syneza.Twain.Songs.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.Syneza.Twain.Songs.extra.ACCEPT_HEADER");
            if (accept != null) {
                // Without ACCEPT_HEADER, no Accept header is set.
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts. Any other code, 204 or 206 included, becomes ERROR "HTTP <code>
            // <message>" before any file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                replyError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.Syneza.Twain.Songs.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is cut at ';', trimmed and lowercased, so "Audio/MPEG; charset=x" is
            // matched as "audio/mpeg" and list entries must be lowercase to match. A missing type
            // or list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                replyError(intent, "Unacceptable content type " + type);
                return;
            }
            // -1 when the length is unknown, and TOTAL_BYTES then carries -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Both streams are closed before the cancel or error handling deletes the file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a stop drops the buffer just read and leaves the
                    // loop.
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS broadcast per read of up to 8192 bytes, carrying the running
                    // total.
                    Intent progress = reply(intent, "PROGRESS");
                    progress.putExtra("com.Syneza.Twain.Songs.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.Syneza.Twain.Songs.extra.TOTAL_BYTES", totalBytes);
                    broadcaster.sendBroadcast(progress);
                }
            }
            // A stopped download loses its partial file and answers CANCELLED, never DOWNLOADED.
            if (stopped) {
                file.delete();
                broadcaster.sendBroadcast(reply(intent, "CANCELLED"));
                return;
            }
            broadcaster.sendBroadcast(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Deletes whatever part was written; when the failure came before the file was opened,
            // there may be no file to delete.
            file.delete();
            // The message is the exception's toString, class name included.
            replyError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(Intent request, String result) {
        Intent reply = new Intent("com.Syneza.Twain.Songs.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void replyError(Intent request, String message) {
        Intent error = reply(request, "ERROR");
        error.putExtra("com.Syneza.Twain.Songs.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
