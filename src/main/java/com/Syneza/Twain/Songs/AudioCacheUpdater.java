/*
 * Records a finished download in a cache file. On SET_DOWNLOADED it stores PATH's file name under
 * KEY, marks the item downloaded and writes the whole map back. It works on AudioCacheService's
 * registered map when there is one, so the in-memory cache sees the change; otherwise it works on
 * a copy read from the file. Like AudioCacheSaver, it runs in the foreground and handles one
 * request at a time.
 */
package com.Syneza.Twain.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file as stored) and writes that file. The reply, SAVED, ERROR or
 * CANCELLED, carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(getString(R.string.app_name)).setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are dropped without any reply.
        if (intent == null || !"com.Syneza.Twain.Songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFile = intent.getStringExtra("com.Syneza.Twain.Songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Syneza.Twain.Songs.extra.KEY");
        String path = intent.getStringExtra("com.Syneza.Twain.Songs.extra.PATH");
        String action = "com.Syneza.Twain.Songs.AudioCacheUpdater.broadcast.ERROR";
        if (stopped) {
            action = "com.Syneza.Twain.Songs.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                // With no registered map and no file, read throws FileNotFoundException and the
                // request ends as ERROR.
                AudioCacheMap map = AudioCacheService.findCache(cacheFile);
                if (map == null) {
                    map = AudioCacheMap.read(this, cacheFile);
                }
                // Only the last name is stored. Example: a PATH ending in "cache/song-1.mp3"
                // stores "song-1.mp3", which getFilePath joins back with the cache folder.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.write(this, cacheFile);
                action = "com.Syneza.Twain.Songs.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, go into the reply, so a receiver can tell
        // which download it concerns.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
