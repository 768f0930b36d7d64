/*
 * Loads a cache file on the IntentService worker thread, one request at a time. It registers the
 * resulting map with AudioCacheService and answers with a local broadcast carrying FILENAME.
 */
package com.Syneza.Twain.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService and answers
 * LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy, so a read that finishes after that answers CANCELLED and registers
     * nothing.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (stopped) {
                action = "com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                action = "com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the general IOException, so a missing file is
            // told apart from an unreadable one.
            action = "com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.Syneza.Twain.Songs.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Syneza.Twain.Songs.extra.FILENAME", filename);
        // Passed back only when the request set it true, so the receiver can tell such requests
        // apart.
        if (intent.getBooleanExtra("com.Syneza.Twain.Songs.extra.MERGE_AND_DELETE", false)) {
            reply.putExtra("com.Syneza.Twain.Songs.extra.MERGE_AND_DELETE", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
