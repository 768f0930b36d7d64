/*
 * Exercises AudioCacheService over a local HTTP server that serves a temporary folder. Requests go
 * in as bound calls or intents, and results are read back from the broadcasts a listener records,
 * from the service's own queries and from cache files on disk. Before each test the service is
 * switched to cache.dat and run until idle, and the recorded broadcasts are cleared, so each test
 * sees only its own. host.run or host.runUntil must follow each request before its results are
 * checked.
 */
package com.Syneza.Twain.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and broadcasts are named PREFIX plus "action." or "broadcast." and a name; extras
     * are EXTRA plus a name.
     */
    private static final String PREFIX = "com.Syneza.Twain.Songs.AudioCache.";
    private static final String EXTRA = "com.Syneza.Twain.Songs.extra.";
    /**
     * Every served song holds these bytes, so a download can be checked byte for byte.
     */
    private static final byte[] SONG = "RIFF a short song".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    /**
     * Records every broadcast with one of these actions, in arrival order, for last to search.
     */
    private final List<Intent> heard = host.listen(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE",
            PREFIX + "broadcast.ERROR", PREFIX + "broadcast.DELETED", PREFIX + "broadcast.LOADED", PREFIX + "broadcast.SAVED",
            PREFIX + "broadcast.STATUS_CHANGE");
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        Files.write(folder.newFile("song.wav").toPath(), SONG);
        // A second song.wav in a subfolder shares the last path segment with the first, which the
        // file-name clash below relies on.
        Files.write(new File(folder.newFolder("more"), "song.wav").toPath(), SONG);
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        // Port 0 lets the server take any free port, and base is built from the port it actually
        // got.
        server = Host.serve(folder.getRoot(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        cache = host.bindCache();
        cache.switchFile("cache.dat", false);
        host.run();
        heard.clear();
    }

    @After
    public void stop() throws Exception {
        host.stop();
        server.stop(0);
    }

    /**
     * Scans every recorded intent and keeps the latest one with that broadcast name, or null when
     * none arrived.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    private Intent action(String action, String fromUri) {
        return new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", fromUri);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSavesTheCache() throws Exception {
        String url = base + "song.wav";
        // True means the request was taken; the file arrives only once host.run lets the service
        // work.
        assertTrue(cache.downloadFile(url));
        host.run();

        Intent downloaded = last("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(cache.getFilePath(url), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        // After the download the service has left the foreground and removed its download
        // notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService("notification");
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The map on disk, read back fresh, already records the URL, so a finished download also
        // saves the cache file.
        assertTrue(AudioCacheMap.read(host.app, "cache.dat").isDownloaded(url));

        assertTrue(cache.downloadFile(url));
        host.run();
        // A second download of a cached URL sends ALREADY_IN_CACHE with the same path and shows no
        // notification.
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Another URI with the same last segment gets a file of its own; AUTOPLAY sends the caller's intent.
        String other = base + "more/song.wav";
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD", other).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.run();
        // The clash is settled by a numbered name: song.wav is taken, so the second file gets
        // song-1.wav.
        assertTrue(cache.getFilePath(other).endsWith("song-1.wav"));
        assertTrue(cache.isCached(other));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the request is refused at once and no notification appears.
        assertFalse(cache.downloadFile(base + "page.html"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void anHttpErrorOrAnHtmlAnswerFailsTheDownloadAndLeavesNoFile() throws Exception {
        // One URL the server does not have and one that answers HTML; each must end in ERROR with
        // no file left at its path.
        for (String url : new String[] {base + "missing.wav", base + "page.html"}) {
            heard.clear();
            cache.downloadFile(url);
            host.run();
            assertNotNull(last("ERROR"));
            assertNull(last("DOWNLOADED"));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsThatItCannot() throws Exception {
        String url = base + "song.wav";
        cache.downloadFile(url);
        host.run();
        final String path = cache.getFilePath(url);
        host.start(action("DELETE", url));
        // Deletion happens later, so the test runs until DELETED arrives; the item stays known but
        // returns to READY.
        host.runUntil(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);

        // A folder that is not empty can't be deleted as a file.
        String stuck = base + "stuck";
        // Names the cached file "stuck" and marks it downloaded without any download, so a folder
        // can take the file's place.
        cache.currentMap.setFileName(stuck, "stuck");
        cache.setDownloaded(stuck, true);
        File folder = new File(cache.getFilePath(stuck));
        assertTrue(new File(folder, "inside").mkdirs());
        // True only means the delete was taken; the failure comes later as an ERROR broadcast
        // naming the path, and the URL stays cached.
        assertTrue(cache.deleteCachedFile(stuck));
        host.runUntil(() -> last("ERROR") != null);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isCached(stuck));
    }

    @Test
    public void aSavedCacheIsLoadedBackWithTheItemsGatheredMeanwhile() throws Exception {
        cache.setDownloaded("http://songs/a.wav", true);
        cache.setStatus("http://songs/a.wav", CacheItem.Status.READY);
        host.start(new Intent(PREFIX + "action.SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        host.run();
        assertEquals("saved.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService.registerMap("saved.dat", null);
        cache.switchFile("saved.dat", false);
        cache.setDownloaded("http://songs/b.wav", true);
        // Right after the switch a.wav is not yet known, because saved.dat isn't loaded until the
        // host runs; b.wav, set in between, is still there after the load.
        assertFalse(cache.isCached("http://songs/a.wav"));
        host.run();
        assertEquals("saved.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://songs/a.wav"));
        assertTrue(cache.isCached("http://songs/b.wav"));

        heard.clear();
        // Loading a file that doesn't exist sends ERROR and never LOADED.
        host.start(new Intent(PREFIX + "action.LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "absent.dat"));
        host.run();
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderCacheFileIntoTheCurrentOne() throws Exception {
        // The older map has one URL only it knows, and one URL both maps know under a different
        // file name.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setDownloaded("http://songs/old.wav", true);
        older.setFileName("http://songs/both.wav", "both-old.wav");
        older.setDownloaded("http://songs/both.wav", true);
        older.write(host.app, "older.dat");
        cache.currentMap.setFileName("http://songs/both.wav", "both.wav");
        cache.setDownloaded("http://songs/both.wav", true);
        File mine = new File(cache.getFilePath("http://songs/both.wav"));
        // Creates the current map's file for both.wav, parent folder first, so the merge has a
        // real file to delete.
        assertTrue(mine.getParentFile().mkdirs() && mine.createNewFile());

        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "older.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // The loader deletes older.dat when it is done, which marks the end of the merge.
        host.runUntil(() -> !host.app.getFileStreamPath("older.dat").exists());
        assertEquals("older.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://songs/old.wav"));
        // For a URL that both maps hold, the older file name wins, and the current file is deleted
        // with a DELETED broadcast for its path.
        assertTrue(cache.getFilePath("http://songs/both.wav").endsWith("both-old.wav"));
        assertEquals(mine.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(mine.exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "older.dat"));
        // The map for cache.dat is still the same object after the merge, compared by identity.
        assertTrue(AudioCacheService.findCache("cache.dat") == cache.currentMap);
    }

    @Test
    public void boundCallsActOnTheCurrentMapAndBroadcastEachStatus() throws Exception {
        String url = base + "song.wav";
        assertFalse(cache.hasItem(url));
        // Setting a status on an unknown URL creates its item and broadcasts STATUS_CHANGE with
        // the status name and the URL.
        cache.setStatus(url, CacheItem.Status.QUEUED);
        cache.setProgress(url, 40);
        host.run();
        Intent change = last("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
        assertTrue(cache.hasItem(url));
        assertEquals(40, cache.getItem(url).progress);
        // An item with no file name reports an empty path and is not cached.
        assertEquals("", cache.getFilePath(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String url = base + "song.wav";
        cache.downloadFile(url);
        // The download is queued against cache.dat before the switch to next.dat; its result is
        // written to cache.dat's file on disk, not to the current map.
        cache.switchFile("next.dat", false);
        host.run();
        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.isCached(url));
        AudioCacheMap stored = AudioCacheMap.read(host.app, "cache.dat");
        assertTrue(stored.isDownloaded(url));
        assertEquals(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"), stored.getFilePath(url));
    }
}
