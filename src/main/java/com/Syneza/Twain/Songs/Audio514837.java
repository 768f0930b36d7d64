/*
 * Shows the current playlist's titles in a ListView, downloads tapped songs through the bound
 * AudioCacheService and loads tapped remote playlists in place. onCreate registers for playlist
 * broadcasts, binds the cache service and asks Audio514837_PlaylistManager to load PLAYLIST_FILE.
 * The answer either seeds the built-in list or redraws the rows through showPlaylist. shownItems
 * and the adapter rows are kept in the same order, so a tapped position indexes the item. A long
 * tap shows dialog 3 and reads metadata on a worker thread; then one of three UI-thread runnables
 * fills the info fields and shows dialog 2 or a toast.
 */
package com.Syneza.Twain.Songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The main screen: the current playlist's titles. A tap on a song downloads it into the cache, a
 * tap on a remote playlist loads it in its place, and a long tap shows the item's track info
 * (dialog 3 while it is looked up, then dialog 2).
 */
public class Audio514837 extends Activity {
    /**
     * Name under which the playlist is loaded at start and saved after the built-in list is
     * expanded.
     */
    static final String PLAYLIST_FILE = "playlist.dat";
    /**
     * Cache file handed to the service's switchFile each time the service connects.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Set by RemotePlaylistListener.onError, possibly off the UI thread, and read and cleared on
     * the UI thread after a remote load, hence volatile.
     */
    volatile String errorMessage;
    /**
     * The info fields are filled on the UI thread by TrackInfoDisplay or UncachedTrackInfoDisplay.
     * composeTrackInfoText then turns them into trackInfoText before dialog 2 is built.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoDescription;
    /**
     * onCreateDialog builds dialog 2 only once this is true; it is set after the first finished
     * lookup and never cleared here.
     */
    boolean showTrackInfo;
    private String trackInfoText = "";
    /**
     * Written by the lookup thread and cleared by releaseRetriever from either thread, hence
     * volatile.
     */
    private volatile MediaMetadataRetriever retriever;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every user checks
     * for null first.
     */
    private volatile AudioCacheService cacheService;
    private ArrayAdapter<String> adapter;
    /**
     * Same order as the adapter's rows, so a click position indexes it directly; empty until a
     * playlist is shown.
     */
    private List<AudioItem> shownItems = Collections.emptyList();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on the binder being a ServiceBinder of AudioCacheService; any other
            // binder throws ClassCastException here.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.switchFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only PLAYLIST_NOT_LOADED needs work of its own; LOADED and EXPANDED both just redraw
            // the list from the current playlist.
            if ("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                // The first run: the built-in list becomes the playlist, and is saved.
                Audio514837_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistStore(), Audio514837.this));
                // The four resource arrays give the built-in entries. SAVE_AFTER_EXPANDING with
                // PLAYLIST_FILE asks the manager to write the result under the same name that is
                // loaded at start.
                Intent expand = new Intent("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.action.EXPAND", null, Audio514837.this, Audio514837_PlaylistManager.class);
                expand.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILES_RES_ID", R.array.files);
                expand.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.TITLES_RES_ID", R.array.titles);
                expand.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.descriptions);
                expand.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                expand.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // LocalBroadcastManager delivers on the main thread, so the adapter can be touched
                // directly.
                showPlaylist.run();
            }
        }
    };

    private final Runnable showPlaylist = new Runnable() {
        @Override
        public void run() {
            Playlist playlist = Audio514837_PlaylistManager.getCurrentPlaylist();
            // With no current playlist the list is emptied instead of left stale.
            shownItems = playlist != null ? playlist.items : Collections.<AudioItem>emptyList();
            // Clearing before re-adding keeps the rows and shownItems equal in order and count.
            adapter.clear();
            for (AudioItem item : shownItems) {
                adapter.add(item.title);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the receiver is registered, since showPlaylist uses it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(shownItems.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                lookUpTrackInfo(shownItems.get(position));
                return true;
            }
        });
        setContentView(list);

        // LOADED, EXPANDED and NOT_LOADED are the three answers the receiver handles.
        IntentFilter filter = new IntentFilter("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Started after the receiver is registered, so an answer sent quickly cannot be missed.
        startService(Audio514837_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding, so neither outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void open(final AudioItem item) {
        // PlaylistLoader.load runs on a new thread, off the UI thread, with a listener that keeps
        // the tapped item.
        if ("playlist".equals(item.type)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PlaylistLoader.load(item.url, new RemotePlaylistListener(Audio514837.this, item));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked only after load returns. A message stored by onError by then
                            // is shown once and cleared; one stored later stays until the next
                            // check.
                            if (errorMessage != null) {
                                Toast.makeText(Audio514837.this, errorMessage, Toast.LENGTH_LONG).show();
                                errorMessage = null;
                            }
                        }
                    });
                }
            }).start();
        } else if ("audio".equals(item.type) && cacheService != null) {
            // Reached only for audio items while the service is bound. An audio tap before the
            // service connects, or an item of any other type, does nothing.
            cacheService.downloadFile(item.url);
        }
    }

    private void lookUpTrackInfo(final AudioItem item) {
        // Dialog 3 is removed on every path: by UncachedTrackInfoDisplay, by TrackInfoDisplay or
        // by TrackInfoFailureToast.
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read once into a local, so the connection dropping mid-lookup cannot turn
                    // the field null between the check and the calls.
                    AudioCacheService cache = cacheService;
                    // Without a bound service or a cached file there is nothing to read, so only
                    // the title and description are shown.
                    if (cache == null || !cache.isCached(item.url)) {
                        runOnUiThread(new UncachedTrackInfoDisplay(Audio514837.this, item));
                        return;
                    }
                    MediaMetadataRetriever lookup = new MediaMetadataRetriever();
                    // Kept in the field so releaseRetriever can release it from the success
                    // callback or from the catch block.
                    retriever = lookup;
                    lookup.setDataSource(cache.getFilePath(item.url));
                    String artist = lookup.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = lookup.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = lookup.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // Example: artist "X" with album and genre null gives a TrackInfo holding two
                    // nulls, which composeTrackInfoText later skips. All three null gives a null
                    // info, which TrackInfoDisplay blanks.
                    final TrackInfo info = (artist == null && album == null && genre == null) ? null : new TrackInfo(artist, album, genre);
                    // Created on the worker thread but invoked only on the UI thread.
                    final TrackInfoCallback callback = new TrackInfoDisplay(Audio514837.this, item);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // Failures from setDataSource or extraction land here; the retriever is
                    // released at once, and no dialog 2 follows.
                    releaseRetriever(Audio514837.this);
                    runOnUiThread(new TrackInfoFailureToast(Audio514837.this));
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate wait shown during a lookup.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // Before any lookup has finished, id 2 falls through to the superclass.
        if (id == 2 && showTrackInfo) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Makes the loaded remote playlist the current one, and the list shows it.
     */
    static void showLoadedPlaylist(Audio514837 activity, AudioItem item, PlaylistLoadResult result) {
        // Expands the loaded URLs, titles, descriptions and types under the tapped item's URL and
        // title. The listener may call in off the UI thread, so the redraw is posted to it.
        Audio514837_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(item.url, item.title).expand(result.urls, result.titles, result.descriptions, result.types).toPlaylist());
        activity.runOnUiThread(activity.showPlaylist);
    }

    /**
     * Composes dialog 2's text from the info fields, one line each, empty ones left out.
     */
    static void composeTrackInfoText(Audio514837 activity) {
        // Example: artist "A", album "", genre null, extra "" and description "D" give the artist
        // label formatted with "A", a newline, then "D".
        String[] fields = {activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoExtra, activity.infoDescription};
        // Only the first three fields have labels; infoExtra and infoDescription are appended as
        // they are.
        int[] labels = {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            // Null and empty fields are skipped, and a newline goes only between kept lines, so
            // the text never starts or ends with one.
            if (fields[i] != null && fields[i].length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(i < labels.length ? activity.getString(labels[i], fields[i]) : fields[i]);
            }
        }
        activity.trackInfoText = text.toString();
    }

    /**
     * Releases the MediaMetadataRetriever that the track info lookup holds.
     */
    static void releaseRetriever(Audio514837 activity) {
        // The field is cleared before release, so a second call finds null and does nothing.
        MediaMetadataRetriever held = activity.retriever;
        activity.retriever = null;
        if (held != null) {
            try {
                held.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops an earlier dialog 2, so that showDialog(2) builds it from the new fields.
     */
    static void removeTrackInfoDialog(Audio514837 activity) {
        activity.removeDialog(2);
    }

    /**
     * Keeps the item that started the load so the result is passed on with it.
     */
    static final class RemotePlaylistListener implements PlaylistLoader.PlaylistLoadListener {
        final Audio514837 audio;
        final AudioItem item;

        RemotePlaylistListener(Audio514837 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(PlaylistLoadResult result) {
            showLoadedPlaylist(this.audio, this.item, result);
        }

        @Override
        public final void onError(String message, int responseCode) {
            // Only codes -3 and -1 store the message; any other code leaves errorMessage unchanged.
            if (responseCode == -3 || responseCode == -1) {
                this.audio.errorMessage = message;
            }
        }
    }

    /**
     * Runs on the UI thread with the looked-up info, or null when the file had none, and shows the
     * result as dialog 2.
     */
    static final class TrackInfoDisplay implements TrackInfoCallback {
        final Audio514837 audio;
        final AudioItem item;

        TrackInfoDisplay(Audio514837 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The lookup is over, so the wait dialog goes and the retriever is released before the
            // fields change.
            this.audio.removeDialog(3);
            releaseRetriever(this.audio);
            this.audio.infoTitle = this.item.title;
            // A null info blanks artist, album and genre, so no values from an earlier track remain.
            if (info != null) {
                this.audio.infoArtist = info.artist;
                this.audio.infoAlbum = info.album;
                this.audio.infoGenre = info.genre;
            } else {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoGenre = "";
            }
            // infoExtra is cleared for every track, and every field is set before showDialog(2) runs.
            this.audio.infoExtra = "";
            this.audio.infoDescription = this.item.description;
            composeTrackInfoText(this.audio);
            this.audio.showTrackInfo = true;
            // Must come before showDialog(2); otherwise the dialog built for the previous track
            // would be shown again with its old text.
            removeTrackInfoDialog(this.audio);
            this.audio.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description, for an item that is not cached or
     * when the service is not bound.
     */
    static final class UncachedTrackInfoDisplay implements Runnable {
        final Audio514837 audio;
        final AudioItem item;

        UncachedTrackInfoDisplay(Audio514837 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            releaseRetriever(this.audio);
            removeTrackInfoDialog(this.audio);
            this.audio.infoTitle = this.item.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
            this.audio.infoExtra = "";
            this.audio.infoDescription = this.item.description;
            composeTrackInfoText(this.audio);
            this.audio.showTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Leaves the info fields and any earlier dialog 2 as they were.
     */
    static final class TrackInfoFailureToast implements Runnable {
        final Audio514837 audio;

        TrackInfoFailureToast(Audio514837 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and reports the failure with a long toast.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
