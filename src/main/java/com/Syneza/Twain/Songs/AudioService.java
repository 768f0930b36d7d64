/*
 * Keeps the latest playlist in a static field; loading and expanding both overwrite it in the same
 * way.
 */
package com.Syneza.Twain.Songs;

/**
 * Playback is not part of this code; the playlist service only hands it the playlist to follow.
 */
final class AudioService {
    static Playlist playlist;

    static void playlistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void playlistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
