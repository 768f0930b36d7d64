/*
 * Robolectric tests for the playlist manager service. Each test sends action intents through
 * Host.start, drains the work with Host.run, and then checks the newest local broadcast together
 * with the status and current playlist that the manager exposes statically. The receiver is
 * registered in a field initializer, so it is listening before any test method runs. Host.stop in
 * @After unregisters it and resets the static playlist and cache state shared between tests.
 */
package com.Syneza.Twain.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are PREFIX + "action." + name and broadcast names are PREFIX + "broadcast." +
     * name; every extra key is EXTRA + name.
     */
    private static final String PREFIX = "com.Syneza.Twain.Songs.Audio514837.PlaylistManager.";
    private static final String EXTRA = "com.Syneza.Twain.Songs.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Listens to all five outcome broadcasts, so last() returns the newest result whatever its
     * kind.
     */
    private final List<Intent> heard = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets Host.start find the service class by name.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio514837_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent() {
        // Expands into built-in.dat, asks for a save afterwards, and passes the resource ids of
        // the four parallel arrays.
        return intent("EXPAND", "built-in.dat").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.files).putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private Intent last() {
        // Fails with an index error if nothing has been heard yet.
        return heard.get(heard.size() - 1);
    }

    private PlaylistStatus status() {
        return Audio514837_PlaylistManager.getStatus(host.app);
    }

    private static Playlist header(String id) {
        // Every header field is set, so the round-trip test can compare each one after loading.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Road songs");
        expander.description = "For the road";
        expander.category = "folk";
        expander.creator = "Sam";
        expander.version = 3;
        return expander.expand(new String[] {"http://127.0.0.1/a.wav"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).toPlaylist();
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
        Audio514837_PlaylistManager.setCurrentPlaylist(header("road"));
        host.start(intent("SAVE", "road.dat"));
        // Drains the worker and the main looper, so the broadcast has been delivered before the
        // asserts run.
        host.run();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Audio514837_PlaylistManager.isSaving(host.app));

        // Cleared so that the load is the only source of the playlist checked below.
        Audio514837_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audio514837_PlaylistManager.createLoadIntent(host.app, "road.dat"));
        host.run();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("road.dat", last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("road", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A freshly loaded playlist reports FRESH, where the save above left SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audio514837_PlaylistManager.isLoading(host.app));
        Playlist loaded = Audio514837_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(new Object[] {"road", "Road songs", "For the road", "folk", "Sam", 3},
                new Object[] {loaded.id, loaded.title, loaded.description, loaded.category, loaded.creator, loaded.version});
        AudioItem item = loaded.items.get(0);
        assertArrayEquals(new String[] {"http://127.0.0.1/a.wav", "A", "first", "audio"}, new String[] {item.url, item.title, item.description, item.type});
    }

    @Test
    public void loadReportsMissingStaleForeignAndUnnamedFiles() throws Exception {
        // A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        host.start(intent("LOAD", "missing.dat"));
        host.run();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        Audio514837_PlaylistManager.setCurrentPlaylist(header("old"));
        host.start(intent("SAVE", "old.dat"));
        host.run();
        // The 20 ms pause makes the saved file older than the 10 ms maximum age passed next: saved
        // at t and loaded after t+20, past t+10, so STALE.
        Thread.sleep(20);
        host.start(intent("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        host.run();
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        Audio514837_PlaylistManager.setCurrentPlaylist(null);
        // A readable file holding plain text instead of a playlist must not load, and the current
        // playlist stays null.
        try (FileOutputStream out = host.app.openFileOutput("notes.dat", 0)) {
            out.write("these are notes, not a playlist".getBytes("UTF-8"));
        }
        host.start(intent("LOAD", "notes.dat"));
        host.run();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertNull(Audio514837_PlaylistManager.getCurrentPlaylist());

        try (FileOutputStream out = host.app.openFileOutput("cut.dat", 0)) {
            // A file of only two bytes is expected to give ERROR_LOADING rather than NOT_FOUND.
            out.write(new byte[] {0x54, 0x57});
        }
        host.start(intent("LOAD", "cut.dat"));
        host.run();
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

        // An empty filename yields the general ERROR broadcast and leaves the status at
        // ERROR_LOADING.
        host.start(intent("LOAD", ""));
        host.run();
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandTakesTheItemsFromTheResourcesAndSaves() throws Exception {
        Audio514837_PlaylistManager.setCurrentPlaylist(header("road"));
        host.start(expandIntent());
        host.run();
        // SAVE_AFTER_EXPANDING makes EXPANDED arrive first and SAVED second, hence indexes 0 and
        // 1.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertEquals("road", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", heard.get(1).getAction());
        Playlist expanded = Audio514837_PlaylistManager.getCurrentPlaylist();
        // The manager and AudioService are expected to share the very same playlist object.
        assertSame(expanded, AudioService.playlist);
        assertEquals("Sam", expanded.creator);
        // The expected count and the third item's title and type come from the resource arrays
        // passed in expandIntent().
        assertEquals(3, expanded.items.size());
        assertEquals("More Songs", expanded.items.get(2).title);
        assertEquals("playlist", expanded.items.get(2).type);
        assertTrue(host.app.getFileStreamPath("built-in.dat").exists());
    }

    @Test
    public void expandAndSaveFailWithoutACurrentPlaylist() throws Exception {
        // No current playlist is set here; the previous test's stop() cleared it.
        host.start(expandIntent());
        host.run();
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

        host.start(intent("SAVE", "none.dat"));
        host.run();
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        // A failed save must leave no file behind.
        assertFalse(host.app.getFileStreamPath("none.dat").exists());
    }

    /** CANCEL is acted on when it arrives, while the worker still holds the LOAD or EXPAND. */
    private void cancelWhileRunning(Intent work) throws Exception {
        // Created first so that its worker looper exists and can be found below.
        host.service(Audio514837_PlaylistManager.class);
        ShadowLooper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // IntentService names its worker thread "IntentService[" plus the name given to it; if
            // no looper matches, worker stays null and pause() throws.
            if (looper.getThread().getName().equals("IntentService[Audio514837_PlaylistManager]")) {
                worker = shadowOf(looper);
            }
        }
        // Pausing holds the work in the worker's queue, so the CANCEL intent below arrives before
        // the work is processed.
        worker.pause();
        host.start(work);
        host.start(intent("CANCEL", null));
        worker.unPause();
        host.run();
    }

    @Test
    public void cancelEndsARunningLoad() throws Exception {
        Audio514837_PlaylistManager.setCurrentPlaylist(header("road"));
        // Saves first so the file exists; the load then ends as CANCELLED_LOADING rather than as
        // NOT_FOUND.
        host.start(intent("SAVE", "road.dat"));
        host.run();
        cancelWhileRunning(intent("LOAD", "road.dat"));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void cancelEndsARunningExpand() throws Exception {
        Audio514837_PlaylistManager.setCurrentPlaylist(header("road"));
        cancelWhileRunning(expandIntent());
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("road", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expand leaves the header playlist in place as the current playlist.
        assertEquals("road", Audio514837_PlaylistManager.getCurrentPlaylist().id);
    }
}
