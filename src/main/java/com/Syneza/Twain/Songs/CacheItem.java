/*
 * Holds one cache entry's mutable state under the owning AudioCacheMap's lock; only fileName and
 * downloaded reach the cache file.
 */
package com.Syneza.Twain.Songs;

/**
 * One cached URI: the name of its file in the cache folder, whether that file is downloaded, and
 * where its download stands.
 */
public class CacheItem {
    enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    String fileName = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
