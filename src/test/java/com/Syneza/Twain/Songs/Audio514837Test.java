/*
 * Drives the screen through Host against a local HTTP server that serves a per-test copy of the
 * song folder, and checks what the user sees: rows, cache contents, dialogs and toasts. Each test
 * launches the screen and taps rows by index, passing true for a long tap. Between taps a test may
 * change the copied files or stop the server, and @After stops the host before the server.
 */
package com.Syneza.Twain.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio514837Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    /**
     * Addresses of the built-in rows in row order: index 1 is the second song and index 2 the
     * remote playlist, as the taps below rely on.
     */
    private final String[] files = host.app.getResources().getStringArray(R.array.files);
    private File songs;
    private HttpServer server;

    /** The song server's stand-in, copied so that a test can change it, at the built-in list's address. */
    @Before
    public void serve() throws Exception {
        songs = folder.newFolder("songs");
        for (File song : new File("stubs/songs").listFiles()) {
            Files.copy(song.toPath(), new File(songs, song.getName()).toPath());
        }
        // Bound to the port of files[0]'s URI, so the built-in addresses reach the copied folder.
        server = Host.serve(songs, URI.create(files[0]).getPort());
    }

    @After
    public void stop() throws Exception {
        host.stop();
        server.stop(0);
    }

    @Test
    public void theFirstStartShowsTheBuiltInListAndTheNextStartLoadsItBack() throws Exception {
        Audio514837 screen = host.launch();
        assertEquals(Arrays.asList("First Song", "Second Song", "More Songs"), Host.rows(screen));
        assertTrue(host.app.getFileStreamPath(Audio514837.PLAYLIST_FILE).exists());

        // Clearing the in-memory playlist makes the next launch read the file that the first
        // launch saved, which the FRESH status confirms.
        Audio514837_PlaylistManager.setCurrentPlaylist(null);
        Audio514837 next = host.launch();
        assertEquals(PlaylistStatus.FRESH, Audio514837_PlaylistManager.getStatus(host.app));
        assertEquals(Arrays.asList("First Song", "Second Song", "More Songs"), Host.rows(next));
    }

    @Test
    public void aTapOnASongDownloadsItIntoTheCache() throws Exception {
        Audio514837 screen = host.launch();
        host.tap(screen, 1, false);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(files[1]));
        // Equal lengths show that the whole file was stored, not just part of it.
        assertEquals(new File(songs, "song2.wav").length(), new File(cache.getFilePath(files[1])).length());
    }

    @Test
    public void aTapOnTheRemotePlaylistShowsItsEntries() throws Exception {
        Audio514837 screen = host.launch();
        host.tap(screen, 2, false);
        assertEquals(Arrays.asList("Third Song", "Fourth Song"), Host.rows(screen));
        // The relative entry was resolved against the playlist's URL, so song3.wav sits beside
        // more.m3u.
        assertEquals(files[2].replace("more.m3u", "song3.wav"), Audio514837_PlaylistManager.getCurrentPlaylist().items.get(0).url);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPlaylistThatFailsToLoadToastsOnlyForAnEmptyTextOrNoServer() throws Exception {
        Audio514837 screen = host.launch();
        // With more.m3u gone, the server answers with an HTTP error, and that case shows no toast.
        new File(songs, "more.m3u").delete();
        host.tap(screen, 2, false);
        assertNull(ShadowToast.getLatestToast());

        // An EXTINF line with no entry after it yields no URL, so the load fails with the no-entry
        // error, shown as a long toast.
        Files.write(new File(songs, "more.m3u").toPath(), "#EXTM3U\n#EXTINF:1,Nothing\n".getBytes());
        host.tap(screen, 2, false);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no entry"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        server.stop(0);
        host.tap(screen, 2, false);
        // The message is the playlist URL, a colon and the exception text, as PlaylistLoader
        // builds it for an I/O error.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(files[2] + ": java.net.ConnectException"));
        // The failed loads leave the three built-in rows on screen.
        assertEquals(3, Host.rows(screen).size());
    }

    @Test
    public void aLongTapShowsTheTrackInfo() throws Exception {
        Audio514837 screen = host.launch();
        // Both short taps cache their songs; metadata is registered only for the first file, so
        // the second reads as a file that tells nothing.
        host.tap(screen, 0, false);
        host.tap(screen, 1, false);
        String path = host.service(AudioCacheService.class).getFilePath(files[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");

        host.tap(screen, 0, true);
        // A progress dialog comes first, then an AlertDialog whose message lists the metadata
        // lines ahead of the description.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("First Song", shadowOf(info).getTitle());
        assertEquals("Artist: Ann\nAlbum: Tones\nGenre: Test\nA short tone in A", shadowOf(info).getMessage());

        // A cached file that tells nothing, then an item that is not cached: title and description only.
        host.tap(screen, 1, true);
        assertEquals("A short tone in E", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        host.tap(screen, 2, true);
        info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("More Songs", shadowOf(info).getTitle());
        assertEquals("A remote playlist of two more songs", shadowOf(info).getMessage());

        // Reading the first file now throws, so a toast reports it and no info AlertDialog follows
        // the progress dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        host.tap(screen, 0, true);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
