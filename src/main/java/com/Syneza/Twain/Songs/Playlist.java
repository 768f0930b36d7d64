/*
 * Carries a playlist through three forms. PlaylistExpander.expand turns four parallel arrays into
 * items, and toPlaylist wraps them in a PlaylistStore and builds an immutable Playlist.
 * PlaylistStore(Playlist) turns a playlist back into a store, whose write puts it out as a binary
 * record that load reads back field for field. The store and the expander each keep a volatile
 * state; once it reads CANCELLED, their item loops stop before the next item and keep the items
 * gathered so far.
 */
package com.Syneza.Twain.Songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its items. It is built only from a PlaylistStore, the form that is
 * stored in the app's files and that PlaylistExpander fills.
 */
public class Playlist {
    final String id;
    final String title;
    final String description;
    final String category;
    final String creator;
    final int version;
    final List<AudioItem> items;

    Playlist(PlaylistStore store, Context context) {
        this.id = store.id;
        this.title = store.title;
        this.description = store.description;
        this.category = store.category;
        this.creator = store.creator;
        this.version = store.version;
        // Copies the store's list and wraps the copy, so later changes to the store's or the
        // expander's list never reach this playlist, and callers can't add or remove items.
        this.items = Collections.unmodifiableList(new ArrayList<>(store.items));
    }

    /**
     * The stored form of a playlist. The file starts with MAGIC and FORMAT; a file that does not
     * ends the load FAILED, while one cut short throws an IOException.
     */
    static class PlaylistStore {
        enum StoreState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * These two ints open every record that write produces. load compares them before reading
         * anything else, so a file written under another FORMAT ends FAILED rather than being
         * misread.
         */
        private static final int MAGIC = 0x54575350;
        private static final int FORMAT = 1;

        /**
         * Volatile so that CANCELLED, once set from another thread, is seen by the item loop in
         * load; load moves the state to RUNNING and then to DONE only while it is not CANCELLED.
         */
        volatile StoreState state = StoreState.PENDING;
        long timestamp;
        String id = "";
        String title = "";
        String description = "";
        String category = "";
        String creator = "";
        int version;
        List<AudioItem> items = new ArrayList<>();

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.id = playlist.id;
            this.title = playlist.title;
            this.description = playlist.description;
            this.category = playlist.category;
            this.creator = playlist.creator;
            this.version = playlist.version;
            this.items = new ArrayList<>(playlist.items);
            this.timestamp = System.currentTimeMillis();
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            // Opened before the try, so a missing file throws from openFileInput with nothing yet
            // to close; once the stream is open, the finally closes it on every path, early
            // returns included.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (!isCancelled()) {
                    state = StoreState.RUNNING;
                }
                // The || stops at the first mismatch, so FORMAT is read only when MAGIC matched,
                // and no field is touched on a mismatch.
                if (in.readInt() != MAGIC || in.readInt() != FORMAT) {
                    state = StoreState.FAILED;
                    return;
                }
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                description = in.readUTF();
                category = in.readUTF();
                creator = in.readUTF();
                version = in.readInt();
                int count = in.readInt();
                items = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    // Java evaluates the four reads left to right, so they take the strings in the
                    // url, title, description, type order that write uses.
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (!isCancelled()) {
                    state = StoreState.DONE;
                }
            } finally {
                in.close();
            }
        }

        /**
         * Writes the fields in exactly the order load reads them, so a change on one side needs
         * the same change on the other; flushing and closing the stream stay with the caller.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            out.writeInt(FORMAT);
            out.writeLong(timestamp);
            writeText(out, id);
            writeText(out, title);
            writeText(out, description);
            writeText(out, category);
            writeText(out, creator);
            out.writeInt(version);
            out.writeInt(items.size());
            for (AudioItem item : items) {
                writeText(out, item.url);
                writeText(out, item.title);
                writeText(out, item.description);
                writeText(out, item.type);
            }
        }

        /**
         * Null becomes an empty string, so a store still writes when its description, category or
         * creator was left null by toPlaylist. writeUTF throws UTFDataFormatException if a
         * string's encoding passes 65535 bytes.
         */
        private static void writeText(DataOutputStream out, String text) throws IOException {
            out.writeUTF(text != null ? text : "");
        }
    }

    /**
     * Builds a playlist from four parallel arrays, one AudioItem per url; cancel() stops it.
     */
    static class PlaylistExpander {
        enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final String title;
        String description;
        String category;
        String creator;
        int version;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Every other array must be at least as long as urls, or indexing throws
         * ArrayIndexOutOfBoundsException, and any extra elements are ignored. Items are added to
         * those already gathered, and returning this lets a call chain straight into toPlaylist.
         */
        PlaylistExpander expand(String[] urls, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < urls.length; i++) {
                // Checked before each item: a cancel after two of five urls returns with two items
                // and the state left CANCELLED.
                if (isCancelled()) {
                    return this;
                }
                items.add(new AudioItem(urls[i], titles[i], descriptions[i], types[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        Playlist toPlaylist() {
            PlaylistStore store = new PlaylistStore();
            store.id = id;
            store.title = title;
            store.description = description;
            store.category = category;
            store.creator = creator;
            store.version = version;
            // The store shares this list, but the Playlist constructor copies it, so items that
            // expand adds later don't change the playlist returned.
            store.items = items;
            store.timestamp = System.currentTimeMillis();
            return new Playlist(store, null);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
