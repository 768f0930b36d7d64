/*
 * Runs a bound and started Android service that keeps one in-memory AudioCacheMap of audio items,
 * keyed by source URI, and hands the real work to other services: FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Requests arrive through onStartCommand
 * actions or through the public methods reached via the binder. Replies come back as local
 * broadcasts to four inner receivers, which update currentMap, a set of pending URIs and a count
 * of active downloads, then rebroadcast the outcome under AudioCache action names. A static table
 * of maps by cache filename lets switchFile and the merge path reuse maps already in memory. When
 * the active count falls to zero, the service saves the current map if it changed and leaves the
 * foreground.
 */
package com.Syneza.Twain.Songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Gets each status change after the STATUS_CHANGE broadcast has gone out; when it is null,
     * only the broadcast is sent.
     */
    private AudioCache.StatusListener externalListener;
    /**
     * Counts downloads started by download() that have not had a final reply yet. Each DOWNLOADED,
     * CANCELLED or ERROR reply for a tracked URI lowers it, and the value is clamped at zero.
     * Example: two downloads started gives 2; the first reply leaves 1 and the service stays in
     * the foreground; the second reaches 0, which saves the map and removes the notification.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that currentMap belongs to; switchFile sets it. Downloads are tagged
     * with it, so replies can tell whether they belong to this cache or must be forwarded to the
     * updater.
     */
    String currentFile = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the save in progress, or empty. startSaving refuses a second save of the same
     * name until a saver reply for that name clears this field.
     */
    private String savingFileName;
    /**
     * Filename of the load in progress, or empty. loadFile refuses to start the same load twice,
     * and loader replies for other names are ignored.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to end. Whichever saver reply ends that save starts the
     * load and clears this field.
     */
    private String queuedLoadFile = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Set on every status change and on every completed load; isChanged compares it with
     * lastSavedMillis.
     */
    private long lastActivityMillis;
    /**
     * Set only when a save for savingFileName succeeds. After a cancelled or failed save the map
     * still counts as changed, so the next saveCurrent tries again.
     */
    private long lastSavedMillis;
    /**
     * Given to every map the service adopts. It turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String filename, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(filename, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map that every getter, setter and download works on. switchFile and the merge path
     * replace it, and onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(this.deleteListener);
    /**
     * Attached as the statusListener of every adopted map. Stamping lastActivityMillis here is
     * what makes isChanged true, so any status change leads to a save at the next saveCurrent.
     */
    private AudioCache.StatusListener statusBroadcaster = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            AudioCacheService.this.lastActivityMillis = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.Syneza.Twain.Songs.extra.STATUS", status.name());
            i.putExtra("com.Syneza.Twain.Songs.extra.FILE", filename);
            AudioCacheService.this.broadcastManager.sendBroadcast(i);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and for
     * every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download this service started and has not yet seen end. It is null rather than
     * empty when nothing is pending: every removal that empties it sets it back to null, and
     * isPending treats null as "not pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Process-wide table from cache filename to map, shared by all instances. It is created on the
     * first registerMap call and stays null until then.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Handles AudioCacheLoader replies. Plain loads only count if they match the current or
     * loading file; merge-and-delete loads absorb another file into the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // A plain load is applied only while its file is still currentFile, so a late
                // reply for a file the service has since left changes nothing.
                if (!intent.getBooleanExtra("com.Syneza.Twain.Songs.extra.MERGE_AND_DELETE", false)) {
                    if (fileName.equals(AudioCacheService.this.currentFile)) {
                        // switchFile with mergeCurrent true adopts the map registered under
                        // fileName and merges the old current map into it when the two differ. If
                        // no map is registered, switchFile creates one. Its loadFile call then
                        // starts nothing, because loadingFileName still holds fileName at this
                        // point.
                        AudioCacheService.this.switchFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedLoadFile)) {
                            AudioCacheService.this.queuedLoadFile = "";
                        }
                        AudioCacheService.this.lastActivityMillis = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Cleared last, so that later requests for the same name can start a new
                        // load.
                        AudioCacheService.this.loadingFileName = "";
                    }
                } else if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFile)) {
                    // Merge the current cache into the loaded one, then drop the loaded file
                    AudioCacheMap loaded = AudioCacheService.findCache(fileName);
                    // If nothing is registered under fileName, the reply is dropped: no merge, no
                    // delete and no LOADED broadcast.
                    if (loaded != null) {
                        if (loaded != null) {
                            loaded.deleteListener = AudioCacheService.this.deleteListener;
                            loaded.statusListener = AudioCacheService.this.statusBroadcaster;
                            // Merging is skipped when the loaded map already is the current map,
                            // or when there is no current map to merge from.
                            if (!(loaded == AudioCacheService.this.currentMap || AudioCacheService.this.currentMap == null)) {
                                loaded.mergeFrom(AudioCacheService.this.currentMap);
                            }
                            // The merged map becomes current and is registered under currentFile.
                            // The loaded file's own entry is then removed from caches, so only the
                            // current name points to the merged content.
                            AudioCacheService.this.currentMap = loaded;
                            AudioCacheService.registerMap(AudioCacheService.this.currentFile, AudioCacheService.this.currentMap);
                        }
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The stored file is deleted in the background, and the result
                        // of the delete is not used.
                        File f = AudioCacheService.this.getFileStreamPath(fileName);
                        String path = f.getAbsolutePath();
                        if (f.exists()) {
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onDeleteFinished(boolean success) {
                                }
                            }).execute(path);
                        }
                        // Sets the preference flag, so isNotFound reports this name as gone from
                        // now on.
                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                        if (fileName.length() > 0 && AudioCacheService.caches != null) {
                            AudioCacheService.caches.remove(fileName);
                        }
                        AudioCacheService.this.lastActivityMillis = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                }
            } else if ("com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
                // A cancel is passed on only for the load in progress; cancels for any other name
                // are ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only flagged as not found. No
                // error is broadcast and loadingFileName is left as it is.
                if (intent.getBooleanExtra("com.Syneza.Twain.Songs.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
                // Errors from merge-and-delete loads are silent; only an error for the plain load
                // in progress is broadcast.
                if (!intent.getBooleanExtra("com.Syneza.Twain.Songs.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save in progress. Success, cancel and error each
     * clear savingFileName and then start the queued load, if there is one, so that load runs only
     * after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syneza.Twain.Songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a successful save moves lastSavedMillis forward, so isChanged becomes
                    // false only when activity is not newer than this save.
                    AudioCacheService.this.lastSavedMillis = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    // loadFile clears queuedLoadFile itself only when it starts the load. The
                    // clear after it also drops the entry when loadFile declines, for example
                    // because the same name is already loading.
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            } else if ("com.Syneza.Twain.Songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            } else if ("com.Syneza.Twain.Songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFile);
                        AudioCacheService.this.queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply belongs to this cache if its AUDIO_CACHE_FILENAME
     * equals currentFile, or if currentMap already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentCache = false;
            // download() puts currentFile into this extra, so a reply still matches after the
            // service has switched away only if it switches back.
            String fileName = intent.getStringExtra("com.Syneza.Twain.Songs.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.currentFile)) {
                currentCache = true;
            }
            if ("com.Syneza.Twain.Songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FROM_URI");
                // The URI is added to the pending set here as well as in download(); the set
                // ignores duplicates, so this also covers a download the service did not start
                // itself.
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.currentMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.Syneza.Twain.Songs.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.Syneza.Twain.Songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean shouldDecreaseActiveDownloads = false;
                    if (currentCache || AudioCacheService.this.currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.Syneza.Twain.Songs.extra.TO_PATH");
                        AudioCacheService.this.currentMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The PendingIntent that travelled with the download is fired here. If it
                        // has been cancelled, the exception is swallowed and processing goes on.
                        if (intent.getBooleanExtra("com.Syneza.Twain.Songs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Syneza.Twain.Songs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The count is lowered only for downloads this service tracks: replies
                        // tagged with the current file, or URIs in the pending set.
                        if (currentCache || AudioCacheService.this.isPending(fromUri)) {
                            shouldDecreaseActiveDownloads = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (shouldDecreaseActiveDownloads) {
                            AudioCacheService.this.activeDownloads--;
                            // Clamping to zero keeps extra replies from pushing the count
                            // negative. Example: count 0 and one more reply gives -1, which is
                            // reset to 0. Reaching zero saves the map if it changed and removes
                            // the foreground notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the reply was already applied to currentMap through
                    // hasItem, so a URI found in both places is recorded in both caches.
                    if (!currentCache) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.Syneza.Twain.Songs.extra.TO_PATH");
                        // All three of fileName, fromUri and toPath must be non-empty; otherwise
                        // the other cache file is not updated at all.
                        if (!(fileName == null || fileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())) {
                            // An explicit intent to AudioCacheUpdater. startForegroundService is
                            // used because the updater may be started while the app is in the
                            // background on Android O and later.
                            Intent i = new Intent("com.Syneza.Twain.Songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so the three puts below
                                // win over any values with the same keys. The AUTOPLAY extras come
                                // along too and reach the updater's SAVED reply.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.Syneza.Twain.Songs.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.Syneza.Twain.Songs.extra.KEY", fromUri);
                            i.putExtra("com.Syneza.Twain.Songs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }
            // Progress updates only change the notification; they do not touch the map or the
            // counters.
            if ("com.Syneza.Twain.Songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.currentMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.Syneza.Twain.Songs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Syneza.Twain.Songs.extra.TOTAL_BYTES", 0);
                    String message = "";
                    String source = intent.getStringExtra("com.Syneza.Twain.Songs.extra.TO_PATH");
                    // The text shown is the part of TO_PATH after the last '/', or after the last
                    // '\' if there is no '/'. Example: "/a/b/song.mp3" gives "song.mp3"; with no
                    // separator the whole string is shown.
                    if (source != null) {
                        message = source;
                        int slashIndex = source.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = source.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            message = source.substring(slashIndex + 1);
                        }
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(message).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Using the id passed to startForeground updates the foreground notification
                    // in place instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.Syneza.Twain.Songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.currentMap.hasItem(fromUri))) {
                    // The CANCELLED status is set for any matching URI, but the pending set and
                    // the count change only for tracked downloads.
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (currentCache || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.Syneza.Twain.Songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FROM_URI");
                // Worked out before the URI checks. isPending returns false for a null URI, so
                // only currentCache can make this true in that case.
                boolean shouldDecreaseActiveDownloads = currentCache || AudioCacheService.this.isPending(fromUri);
                if (fromUri != null && fromUri.length() > 0 && (currentCache || AudioCacheService.this.currentMap.hasItem(fromUri))) {
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.Syneza.Twain.Songs.extra.ERROR_MESSAGE");
                    if (message == null || message.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        // The one-argument overload carries the downloader's text in the FILE
                        // extra, not in ERROR_MESSAGE.
                        AudioCacheService.this.broadcastErrorMessage(message);
                    }
                    if (shouldDecreaseActiveDownloads) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another cache file. These
     * replies are matched by KEY against the pending set only, never against currentMap.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syneza.Twain.Songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Syneza.Twain.Songs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.Syneza.Twain.Songs.extra.PATH");
                    if (intent.getBooleanExtra("com.Syneza.Twain.Songs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Syneza.Twain.Songs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending URI ends its tracking here: it is removed, DOWNLOADED is
                    // broadcast, and the count is lowered. A URI that is not pending still gets
                    // the DOWNLOADED broadcast, but no counter change.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.Syneza.Twain.Songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Syneza.Twain.Songs.extra.KEY");
                // Cancels and errors only matter for URIs this service still tracks. Nothing is
                // broadcast for them; tracking just ends.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.Syneza.Twain.Songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Syneza.Twain.Songs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Adds or replaces the map under filename, or removes the entry when map is null. Empty or
     * null names are ignored and never create the table.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, or before any map has been registered.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Writes "notfound_" plus the filename as true in the private "AudioCacheService" preferences.
     * apply() writes to disk in the background, but later reads in this process already see the
     * value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, defaulting to false. filename must not be null,
     * because length() is called on it; an empty name always gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * broadcastManager must be set before the receivers are registered and before any status
     * broadcast. Each receiver is registered only when its field is null, so it is never
     * registered twice with the manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel's importance is low, and
        // lights, vibration and badges are off for progress updates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A new map replaces a null map or the shared EMPTY map, so setters never write into the
        // shared sentinel. The status broadcaster is then attached to whichever map is current.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(this.deleteListener);
        }
        this.currentMap.statusListener = this.statusBroadcaster;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Syneza.Twain.Songs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Syneza.Twain.Songs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Syneza.Twain.Songs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Syneza.Twain.Songs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Syneza.Twain.Songs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.Syneza.Twain.Songs.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.Syneza.Twain.Songs.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.Syneza.Twain.Songs.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
                // The in-progress save and load names start empty, so the first save and load of
                // any name are allowed.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.Syneza.Twain.Songs.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.Syneza.Twain.Songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.Syneza.Twain.Songs.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Callers that bind get this instance through ServiceBinder and can call the public cache
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so no reply arrives during teardown. Then the map is
     * saved if it changed. The listeners are detached from the map, since it may stay reachable
     * through the static caches table, and then currentMap is set to null.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrent();
        if (this.currentMap != null) {
            this.currentMap.statusListener = null;
            this.currentMap.deleteListener = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Created once, on the channel id registered in onCreate. Later calls return the same builder,
     * and each progress update changes its text and progress before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download_done).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Strictly greater: when activity and save time are equal, the map counts as saved. Example:
     * activity at 1000 and saved at 900 gives true.
     */
    private boolean isChanged() {
        return this.lastActivityMillis > this.lastSavedMillis;
    }

    /**
     * False when nothing is pending (the set is null) or when key is null.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Creates the set on first use, because removals set it back to null once it is empty.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Chooses the work by action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
     * FILENAME is given. START, SET_ITEM and unknown actions do nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Every action returns START_NOT_STICKY, so the platform does not restart the service
        // with these intents after it is killed.
        if (action.equals("com.Syneza.Twain.Songs.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.Syneza.Twain.Songs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // Without ONLY_IF_CHANGED the named file is always saved. With it, the save runs only
            // when isChanged is true.
            if (!intent.getBooleanExtra("com.Syneza.Twain.Songs.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveFile(filename);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.Syneza.Twain.Songs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // If neither the extra nor currentFile gives a name, loadFile receives an empty or
            // null name and starts nothing.
            loadFile(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.Syneza.Twain.Songs.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.Syneza.Twain.Songs.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.Syneza.Twain.Songs.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.Syneza.Twain.Songs.extra.AUTOPLAY", false);
                download(fromUri, overwrite, autoplay, intent.getParcelableExtra("com.Syneza.Twain.Songs.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            }
            if (action.equals("com.Syneza.Twain.Songs.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.Syneza.Twain.Songs.extra.FROM_URI"));
            }
            return START_NOT_STICKY;
        }
    }

    /**
     * Saves the current map under currentFile only when it changed; an empty currentFile makes
     * startSaving do nothing.
     */
    private void saveCurrent() {
        if (isChanged()) {
            startSaving(this.currentFile, this.currentMap);
        }
    }

    /**
     * A generic error broadcast with no details about the failure.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Syneza.Twain.Songs.extra.FILE", "");
        this.broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String message) {
        Intent i = new Intent();
        i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Syneza.Twain.Songs.extra.FILE", message);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * This overload carries the item name in FILE and the readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent i = new Intent();
        i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Syneza.Twain.Songs.extra.ERROR_MESSAGE", message);
        i.putExtra("com.Syneza.Twain.Songs.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Syneza.Twain.Songs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Syneza.Twain.Songs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Syneza.Twain.Songs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Syneza.Twain.Songs.extra.FROM_URI", fromUri);
        i.putExtra("com.Syneza.Twain.Songs.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys as the download broadcasts, holding the item key and
     * the deleted path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Syneza.Twain.Songs.extra.FROM_URI", fromUri);
        i.putExtra("com.Syneza.Twain.Songs.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Syneza.Twain.Songs.extra.FROM_URI", fromUri);
        i.putExtra("com.Syneza.Twain.Songs.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Makes filename the current cache. A map already registered under that name is adopted, and
     * the old map is merged into it when mergeCurrent is set and they differ. Otherwise a fresh
     * map is created, registered and filled by starting a load. currentFile is set last, so a
     * LOADED reply for this name matches it. If the registered map is still current when LOADED
     * arrives, the second switchFile call finds the same map and merges nothing.
     */
    final void switchFile(String filename, boolean mergeCurrent) {
        AudioCacheMap m = findCache(filename);
        if (m == null) {
            this.currentMap = new AudioCacheMap(this.deleteListener);
            this.currentMap.statusListener = this.statusBroadcaster;
            registerMap(filename, this.currentMap);
            loadFile(filename);
        } else {
            m.deleteListener = this.deleteListener;
            m.statusListener = this.statusBroadcaster;
            if (mergeCurrent && this.currentMap != null && m != this.currentMap) {
                m.mergeFrom(this.currentMap);
            }
            this.currentMap = m;
        }
        this.currentFile = filename;
    }

    final void loadFile(String filename) {
        // A request for the name already loading is dropped. loadingFileName is set before the
        // loader starts, so a duplicate request in the meantime is refused too.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.Syneza.Twain.Songs.extra.FILENAME", filename);
            this.loadingFileName = filename;
            startService(i);
            if (filename.equals(this.queuedLoadFile)) {
                this.queuedLoadFile = "";
            }
        }
    }

    /**
     * Saves the current map under any given name; startSaving also registers the map under that
     * name.
     */
    final void saveFile(String filename) {
        startSaving(filename, this.currentMap);
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Skips empty names, a null map, and a name already being saved. The map is registered
        // before the saver starts, so findCache can return it under that name.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, cache);
            i.putExtra("com.Syneza.Twain.Songs.extra.FILENAME", filename);
            this.savingFileName = filename;
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Returns true when storage is available and the item is marked downloaded. If its file
     * exists, the file is deleted in the background and the callback resets the item or reports an
     * error. If the file is already missing, the item is reset to not downloaded and READY at
     * once. If the path is empty, it returns true and changes nothing. Otherwise it returns false.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (this.currentMap != null && filename != null && filename.length() > 0 && StorageHelper.isAvailable() && this.currentMap.isDownloaded(filename)) {
            final String fullPath = this.currentMap.getFilePath(filename);
            if (fullPath != null && fullPath.length() > 0) {
                File f = new File(fullPath);
                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {
                            if (success) {
                                AudioCacheService.this.currentMap.setDownloaded(filename, false);
                                AudioCacheService.this.currentMap.setStatus(filename, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(filename, fullPath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, fullPath));
                        }
                    }).execute(fullPath);
                    return true;
                }
                this.currentMap.setDownloaded(filename, false);
                this.currentMap.setStatus(filename, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map it returns CacheItem.empty() instead of null; getFilePath likewise returns "".
     */
    public final CacheItem getItem(String filename) {
        if (this.currentMap != null) {
            return this.currentMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String filename) {
        return this.currentMap != null && this.currentMap.hasItem(filename);
    }

    public final boolean isCached(String filename) {
        return this.currentMap != null && this.currentMap.isDownloaded(filename);
    }

    public final String getFilePath(String filename) {
        return this.currentMap != null ? this.currentMap.getFilePath(filename) : "";
    }

    public final void setDownloaded(String filename, boolean downloaded) {
        if (this.currentMap != null) {
            this.currentMap.setDownloaded(filename, downloaded);
        }
    }

    public final void setStatus(String filename, CacheItem.Status status) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(filename, status);
        }
    }

    public final void setProgress(String filename, int progress) {
        if (this.currentMap != null) {
            this.currentMap.setProgress(filename, progress);
        }
    }

    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists (after
     * an ALREADY_IN_CACHE broadcast), or when a new download starts. It returns false for a null
     * map, an empty URI, or unavailable storage. overwrite skips the cache check. A download
     * marked as done whose file is missing is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean isAutoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.currentMap.isDownloaded(fromUri)) {
                String path = this.currentMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    this.currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent i = new Intent();
                    i.setAction("com.Syneza.Twain.Songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.Syneza.Twain.Songs.extra.FROM_URI", fromUri);
                    i.putExtra("com.Syneza.Twain.Songs.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(i);
                    return true;
                }
            }
            if (StorageHelper.isAvailable()) {
                // Only a download that is started raises the count and enters the foreground, so
                // each one is balanced by the downloader's single reply.
                Notification notification = getNotificationBuilder().setContentText("").build();
                this.activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // The item is set to QUEUED, its directory is created, and a file name is
                // generated and stored before TO_PATH is read, so getFilePath returns the target
                // path.
                this.currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                new File(this.currentMap.getDirectory()).mkdirs();
                String filename = this.currentMap.createFileName(fromUri);
                this.currentMap.setFileName(fromUri, filename);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.Syneza.Twain.Songs.extra.FROM_URI", fromUri);
                i.putExtra("com.Syneza.Twain.Songs.extra.TO_PATH", this.currentMap.getFilePath(fromUri));
                i.putExtra("com.Syneza.Twain.Songs.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.Syneza.Twain.Songs.extra.AUTOPLAY", isAutoplay);
                // Tags the download with the current cache file, so the reply can be matched to
                // this cache or forwarded to the updater.
                i.putExtra("com.Syneza.Twain.Songs.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                i.putExtra("com.Syneza.Twain.Songs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.Syneza.Twain.Songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                i.putExtra("com.Syneza.Twain.Songs.extra.OVERWRITE", false);
                // text/html is listed as a response type the downloader is told not to accept.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                i.putStringArrayListExtra("com.Syneza.Twain.Songs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(i);
                // Recorded as pending, so a second request for the same URI returns true at the
                // top of this method without starting another download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }
}
