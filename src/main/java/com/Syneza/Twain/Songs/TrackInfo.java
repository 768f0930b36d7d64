/*
 * Holds artist, album and genre, fixed in the constructor; none of them is checked, so any may be
 * null.
 */
package com.Syneza.Twain.Songs;

/**
 * What a cached song's file tells of itself.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
