/*
 * Receives the TrackInfo read from a cached song's file.
 */
package com.Syneza.Twain.Songs;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
