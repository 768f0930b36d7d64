/*
 * Fetches the text with one GET and walks it line by line into four parallel lists, which go to
 * the listener as a PlaylistLoadResult. Every outcome reaches the listener through a single
 * onLoaded or onError call, and the finally disconnects the connection on every path.
 */
package com.Syneza.Twain.Songs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an M3U playlist over HTTP, on the caller's thread. "#EXTINF:&lt;secs&gt;,&lt;title&gt;"
 * gives the next entry's title, other "#" lines are skipped, and a relative entry is taken against
 * the playlist's URL. Errors: the HTTP code, -1 for an I/O error, -3 when the text holds no entry.
 */
final class PlaylistLoader {

    interface PlaylistLoadListener {
        void onLoaded(PlaylistLoadResult result);

        void onError(String message, int responseCode);
    }

    static void load(String playlistUrl, PlaylistLoadListener listener) {
        HttpURLConnection connection = null;
        try {
            URL base = new URL(playlistUrl);
            connection = (HttpURLConnection) base.openConnection();
            // getResponseCode sends the request; anything but 200, even another 2xx such as 204,
            // goes to onError with that code, and no body is read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                listener.onError(playlistUrl + ": HTTP " + code + " " + connection.getResponseMessage(), code);
                return;
            }
            List<String> urls = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            List<String> descriptions = new ArrayList<>();
            List<String> types = new ArrayList<>();
            String title = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Only the text after the first comma is kept, so "#EXTINF:123,Third Song"
                    // gives "Third Song"; a line with no comma falls to the next test and is
                    // skipped like any other "#" line.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A bare file name replaces the last path segment of the playlist's URL,
                        // and an absolute URL stays as it is; a malformed line throws
                        // MalformedURLException, an IOException, so the whole load ends with -1.
                        String url = new URL(base, line).toString();
                        urls.add(url);
                        // With no preceding EXTINF title, the last path segment serves as the
                        // title, for example "song3.wav".
                        titles.add(title != null ? title : url.substring(url.lastIndexOf('/') + 1));
                        descriptions.add("");
                        types.add("audio");
                        // Reset so that an EXTINF title applies to one entry only; a title with no
                        // entry after it, as at the end of the text, is dropped.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
            if (urls.isEmpty()) {
                listener.onError(playlistUrl + " holds no entry", -3);
                return;
            }
            listener.onLoaded(new PlaylistLoadResult(urls, titles, descriptions, types));
        } catch (IOException e) {
            listener.onError(playlistUrl + ": " + e, -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
