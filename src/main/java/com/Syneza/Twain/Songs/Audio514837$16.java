package com.Syneza.Twain.Songs;

/**
 * Keeps the item that started the load so the result is passed on with it.
 */
final class Audio514837$16 implements PlaylistLoader.PlaylistLoadListener {
    final Audio514837 audio;
    final AudioItem item;

    Audio514837$16(Audio514837 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(PlaylistLoadResult result) {
        Audio514837.access$3200(this.audio, this.item, result);
    }

    @Override
    public final void onError(String message, int responseCode) {
        // Only codes -3 and -1 store the message; any other code leaves errorMessage unchanged.
        if (responseCode == -3 || responseCode == -1) {
            this.audio.errorMessage = message;
        }
    }
}
