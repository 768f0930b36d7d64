package com.Syneza.Twain.Songs;

final class Audio514837$17 implements TrackInfoCallback {
    final Audio514837 audio;
    final AudioItem item;

    Audio514837$17 (Audio514837 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio514837.access$5000(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null info blanks artist, album and genre, so no values from an earlier track remain.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // infoExtra is cleared for every track, and every field is set before showDialog(2) runs.
        this.audio.infoExtra = "";
        this.audio.infoDescription = this.item.description;
        Audio514837.access$4700(this.audio);
        this.audio.showTrackInfo = true;
        Audio514837.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
