/*
 * Declares what a bound client can ask of the download cache: look up, mark and track items, start
 * downloads and delete cached files. StatusListener reports status changes.
 */
package com.Syneza.Twain.Songs;

import android.app.PendingIntent;

/**
 * The download cache's calls, as AudioCacheService offers them to a bound client.
 */
public interface AudioCache {

    /**
     * AudioCacheMap.setStatus calls this after storing the new status, outside its lock.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    CacheItem getItem(String filename);

    boolean hasItem(String filename);

    boolean isCached(String filename);

    String getFilePath(String filename);

    void setDownloaded(String filename, boolean downloaded);

    void setStatus(String filename, CacheItem.Status status);

    void setProgress(String filename, int progress);

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean isAutoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String filename);
}
