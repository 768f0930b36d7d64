/*
 * An IntentService that loads, expands and saves playlists on its worker thread, persists each
 * step's status in private SharedPreferences and reports outcomes through local broadcasts.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE. LOAD reads a PlaylistStore from a private file,
 * EXPAND builds a new playlist from string-array resources with a PlaylistExpander seeded from the
 * current playlist, and SAVE writes the current playlist out. The static currentPlaylist links
 * them: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so both need a prior successful
 * LOAD or a setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main thread, which
 * is why the store, expander and flag it touches are volatile.
 */
package com.Syneza.Twain.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Syneza.Twain.Songs.Playlist.PlaylistExpander;
import com.Syneza.Twain.Songs.Playlist.PlaylistStore;
import com.Syneza.Twain.Songs.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the worker thread, so load, expand and save never overlap
 * each other; only onStartCommand and onDestroy run alongside them on the main thread.
 */
public class Audio514837_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts read it, so
	 * each one carries the status that was just set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save so that the main-thread cancel paths can reach whichever
	 * store is in use.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only CANCEL sets this and nothing here clears it, so afterwards every LOAD on this instance
	 * reports CANCELLED_LOADING and every EXPAND reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by all instances and is still there after the service is destroyed.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;


	public Audio514837_PlaylistManager() {
        super("Audio514837_PlaylistManager");
    }


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.action.LOAD", null, context, Audio514837_PlaylistManager.class);

		intent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	
	/**
	 * Returns null on cancel, store failure, staleness, a missing file or an I/O error, and the
	 * status tells these cases apart. On cancel or FAILED it returns without setting a status, so
	 * the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistStore();

		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long currentTimeMillis = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (playlistStore.isCancelled() || (playlistStore.state == PlaylistStore.StoreState.FAILED)) {
					return playlist;
				}

				// Example: timestamp 1000 and now 5000 give 4000 ms, which passes under the
				// one-day limit. A timestamp in the future makes the value negative, and that also
				// counts as stale.
				long timeSinceLastUpdate = currentTimeMillis - playlistStore.timestamp;

				if (maxAgeMillisecs > 0 && ( timeSinceLastUpdate < 0 || timeSinceLastUpdate > maxAgeMillisecs )) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
					return playlist;
				}
				else
					playlist = new Playlist(playlistStore, this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService receives the playlist before onHandleIntent stores it as
				// currentPlaylist and broadcasts it.
				AudioService.playlistLoaded(playlist);
			}
			catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Runs before the intent is queued, so CANCEL acts while an earlier intent is still being
	 * handled. The CANCEL intent is still passed to super and queued, where onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if ("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistStore != null)
					playlistStore.state = PlaylistStore.StoreState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Reads the persisted value, so it reflects the last setStatus from any instance, or UNKNOWN
	 * if none was ever written. A stored string that is not an enum name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPreferences = contextWrapper.getSharedPreferences("com.Syneza.Twain.Songs.Audio514837.PlaylistManager", Context.MODE_PRIVATE);
		
		if (statusPreferences != null) {
			if (statusPreferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	public static String getActionPrefix() {
		return ("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio514837_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * Writes the playlist through a new PlaylistStore to an app-private file, replacing any
	 * earlier contents. A null playlist or a null or empty filename ends in ERROR_SAVING and an
	 * error broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		DataOutputStream playlistOutputStream = null;
		PlaylistStore savePlaylistStore;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new PlaylistStore(playlist);

		if (playlistStore == null)
			return;

		try {
			savePlaylistStore = playlistStore;
			savePlaylistStore.state = StoreState.RUNNING;

			try {
				playlistOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

				savePlaylistStore.write(playlistOutputStream);
				savePlaylistStore.state = StoreState.DONE;
			}
			catch (IOException ioException) {
				// The store is marked FAILED before the exception is rethrown to the outer catch,
				// which sets ERROR_SAVING and broadcasts the error.
				savePlaylistStore.state = StoreState.FAILED;
				throw ioException;
			}
			finally {
				// The nested finally makes close run even if flush throws. An exception from
				// either reaches the outer catch and replaces any earlier write exception.
				try {
					if (playlistOutputStream != null) {
						try {
							playlistOutputStream.flush();
						}
						finally {
							playlistOutputStream.close();
						}
					}
				}
				catch (IOException flushCloseIoException) {
					throw flushCloseIoException;
				}
			}
		}
		catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		
		Intent intent = new Intent();
		intent.setAction("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * commit writes synchronously, so a getStatus call made after a following broadcast already
	 * sees this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences statusPreferences = getSharedPreferences("com.Syneza.Twain.Songs.Audio514837.PlaylistManager", Context.MODE_PRIVATE);

		if (statusPreferences != null) {
			SharedPreferences.Editor preferencesEditor = statusPreferences.edit();

			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}


	/**
	 * The status extra is always taken from this.status, so callers must call setStatus before
	 * this method. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null)
			errorBroadcastIntent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			errorBroadcastIntent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		this.broadcaster.sendBroadcast(errorBroadcastIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); // Consider it "loading" if it is being expanded, too...
	}


	/**
	 * During EXPANDING this and isLoading both return true, even when no save follows the
	 * expansion.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); // Consider it "saving" if it is being expanded, too...
	}


	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    // Must be set before any intent is handled, because every outcome path sends through it.
	    this.broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled here. Only a store that is pending or running
		// is moved to CANCELLED.
		if (this.status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == StoreState.PENDING || playlistStore.state == StoreState.RUNNING))
			playlistStore.state = StoreState.CANCELLED;

		if (playlistExpander != null
				&& (playlistExpander.state == PlaylistExpander.ExpanderState.PENDING
						|| playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING))
			playlistExpander.cancel();

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {		
		String action, filename;
		Intent broadcastIntent;
		Playlist playlist = null, oldPlaylist;
		Resources r;
		long maxAgeMillisecs;

		if (intent != null) {
			action = intent.getAction();

			if ("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day (24 × 60 × 60 × 1000 ms).
				maxAgeMillisecs = intent.getLongExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked after the load and takes precedence, so a playlist that
				// was loaded before the cancel arrived is dropped.
				if (this.cancelled || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						broadcastIntent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else if (playlist == null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Without a current playlist, EXPAND ends in ERROR_EXPANDING with no id in the
				// broadcast.
				oldPlaylist = Audio514837_PlaylistManager.currentPlaylist;

				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;

					// A missing resource id extra is 0, which Resources.getStringArray rejects by
					// throwing Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks saving here. A null filename passes this
					// check, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null && ( (r = getResources()) != null) ) {
						playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

						if (playlistExpander != null) {
							String[] urls = r.getStringArray(filesResId);
							String[] names = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] types = r.getStringArray(trackTypesResId);

							// Copies the old playlist's metadata so the expanded playlist keeps
							// it.
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.category = oldPlaylist.category;
							playlistExpander.creator = oldPlaylist.creator;
							playlistExpander.version = oldPlaylist.version;

							playlist = playlistExpander.expand(urls, names, descriptions, types).toPlaylist();
						}
					}

					// A cancelled expander overrides any result it produced.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.playlistExpanded(playlist);

						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save runs in the same handler call, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.action.SAVE".equals(action)) {
				// If currentPlaylist is null, savePlaylist replaces this status with ERROR_SAVING
				// and broadcasts an error.
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra("com.Syneza.Twain.Songs.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.Syneza.Twain.Songs.Audio514837.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here...
			}
		}
	}
}
