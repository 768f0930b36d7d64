/*
 * Saves the map that AudioCacheService registered under FILENAME to the private file of that name,
 * one request at a time on the IntentService worker thread. It then broadcasts the outcome with
 * FILENAME attached.
 */
package com.Syneza.Twain.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and answers SAVED;
 * ERROR when there is no such map or the write fails, CANCELLED when stopped first.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy and read on the worker thread; a stop seen before the write skips it and
     * answers CANCELLED.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.Syneza.Twain.Songs.extra.FILENAME");
        // A filename with no registered map leaves the action at ERROR without touching the file.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String action = "com.Syneza.Twain.Songs.AudioCacheSaver.broadcast.ERROR";
        // The stop check comes before the map check, so a stopped saver answers CANCELLED even for
        // an unknown name.
        if (stopped) {
            action = "com.Syneza.Twain.Songs.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                action = "com.Syneza.Twain.Songs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // A failed write keeps the ERROR action set above.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Syneza.Twain.Songs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
