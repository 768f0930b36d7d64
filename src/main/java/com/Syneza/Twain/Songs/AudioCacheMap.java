/*
 * Keeps each cached URI's file name, download flag, status and progress in insertion order, and
 * reads and writes the cache file as a header followed by one record per item. Setters create
 * missing items through itemFor, so any write for an unknown URI adds it. mergeFrom folds another
 * map in, keeping downloaded items, deleting the other map's duplicate files and reporting each
 * deletion to deleteListener. snapshot copies the items under the lock, so file writes and merges
 * work on stable values without holding it.
 */
package com.Syneza.Twain.Songs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items by URI, and the cache file they are read from and written to. The loader, the
 * saver and the updater use it on their own threads, so every access to the items is synchronized.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean result);
    }

    /**
     * Both header ints are written first and must match on read, or the file is rejected.
     */
    private static final int MAGIC = 0x54574143;
    private static final int FORMAT = 1;

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told the outcome of each duplicate-file deletion in mergeFrom; when null, nobody is told.
     */
    DeleteListener deleteListener;
    /**
     * Called from setStatus after the lock is released; when null, no call is made.
     */
    AudioCache.StatusListener statusListener;
    /**
     * LinkedHashMap keeps insertion order, so write stores items in the order they were first
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a fresh item that is not added to the map; changing it leaves the
        // map untouched.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    /**
     * The listener runs after the synchronized block, so the map is not locked while listener code
     * runs.
     */
    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            itemFor(uri).status = status;
        }
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    synchronized void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    /**
     * The item's file in the cache folder, or "" when the item has no file name.
     */
    synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // A new item's fileName is "", so an item created only by a status or progress update has
        // no path.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    String getDirectory() {
        // Fixed folder on external storage; nothing here creates the directory.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Syneza.Twain.Songs/cache").getPath();
    }

    /**
     * The URI's last path segment, numbered before its extension when another item uses it.
     */
    synchronized String createFileName(String uri) {
        // Example: segment "song.mp3" in use by another URI becomes "song-1.mp3", or "song-2.mp3"
        // if that is taken too. A null or empty segment starts from "audio".
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = (segment == null || segment.length() == 0) ? "audio" : segment;
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so the name ".mp3" numbers as ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // The URI's own item is skipped, so asking again for a URI returns the name it already
        // holds.
        for (int n = 1; isFileNameUsed(candidate, uri); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isFileNameUsed(String fileName, String exceptUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptUri) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the other map's items that this one lacks. Where both hold a URI, a downloaded item
     * wins; where both are downloaded to different files, this map's file stays and the other's
     * file is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        // Snapshotting other before locking this means the two maps' locks are never held
        // together.
        Map<String, CacheItem> theirs = other.snapshot();
        List<String> duplicateUris = new ArrayList<>();
        List<String> duplicatePaths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                // A new URI, or a downloaded item over an undownloaded one, replaces the entry.
                // The snapshot's copies go in, so the two maps share no CacheItem.
                if (mine == null || (their.downloaded && !mine.downloaded)) {
                    items.put(entry.getKey(), their);
                } else if (their.downloaded && !mine.fileName.equals(their.fileName)) {
                    duplicateUris.add(entry.getKey());
                    duplicatePaths.add(new File(other.getDirectory(), their.fileName).getPath());
                }
            }
        }
        // Deletions and listener calls happen after the lock is released.
        for (int i = 0; i < duplicateUris.size(); i++) {
            boolean deleted = new File(duplicatePaths.get(i)).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(duplicateUris.get(i), duplicatePaths.get(i), deleted);
            }
        }
    }

    /**
     * Copies every field, including status and progress, which write leaves out.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = new CacheItem();
            item.fileName = entry.getValue().fileName;
            item.downloaded = entry.getValue().downloaded;
            item.status = entry.getValue().status;
            item.progress = entry.getValue().progress;
            copy.put(entry.getKey(), item);
        }
        return copy;
    }

    /**
     * Callers must hold the lock, except read, whose new map no other thread sees yet.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Reads the app's private cache file; a missing file throws FileNotFoundException, and one
     * that is not a cache file an IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // answers as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The || stops after a wrong first int, leaving the second unread.
            if (in.readInt() != MAGIC || in.readInt() != FORMAT) {
                throw new IOException(filename + " is not a cache file");
            }
            AudioCacheMap map = new AudioCacheMap(null);
            // Each record is a UTF URI, a UTF file name and a boolean. Status and progress are not
            // stored, so read items start READY with progress 0. A truncated file ends in
            // EOFException, an IOException.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.itemFor(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
            }
            return map;
        } finally {
            in.close();
        }
    }

    void write(Context context, String filename) throws IOException {
        Map<String, CacheItem> copy = snapshot();
        // MODE_PRIVATE without append replaces any earlier content of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(FORMAT);
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().downloaded);
            }
        } finally {
            out.close();
        }
    }
}
