package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151801ReloadTask implements Runnable {
    final Audio151801 activity;
    final AudioItem item;

    Audio151801ReloadTask(Audio151801 audio151801, AudioItem audioItem) {
        this.activity = audio151801;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback with no info at all, except that refreshTracks runs
        // before the fields are filled and before trackInfoLoaded is set.
        this.activity.removeDialog(3);
        this.activity.resetInfo();
        this.activity.refreshTracks();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.path;
        this.activity.applyTrackInfo();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
