/*
 * Holds one immutable playlist entry. Audio514837.open branches on type, and any type other than
 * "audio" or "playlist" does nothing there.
 */
package com.Syneza.Twain.Songs;

/**
 * One entry of a playlist: a song ("audio") or a remote playlist ("playlist") that PlaylistLoader
 * reads.
 */
public class AudioItem {
    final String url;
    final String title;
    final String description;
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
