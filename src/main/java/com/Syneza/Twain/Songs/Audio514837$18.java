package com.Syneza.Twain.Songs;

final class Audio514837$18 implements Runnable {
    final Audio514837 audio;
    final AudioItem item;

    Audio514837$18 (Audio514837 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio514837.access$5000(this.audio);
        Audio514837.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoExtra = "";
        this.audio.infoDescription = this.item.description;
        Audio514837.access$4700(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}
