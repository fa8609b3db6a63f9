package com.mivorio.dev794332.app950418;

final class Audio509696$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio509696 audio;

    Audio509696$17(Audio509696 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is dismissed before dialog 2 is shown at the end.
        this.audio.removeDialog(3);
        Audio509696.access$4500(this.audio);
        this.audio.trackName = this.item.title;

        // Missing details set album, artist and genre to empty strings, so values from a previous
        // track are not kept.
        if (trackDetails != null) {
            this.audio.album = trackDetails.album;
            this.audio.artist = trackDetails.artist;
            this.audio.genre = trackDetails.year;
        } else {
            this.audio.album = "";
            this.audio.artist = "";
            this.audio.genre = "";
        }

        this.audio.extra = "";
        this.audio.source = this.item.source;

        Audio509696.access$4300(this.audio);

        // infoReady is set before dialog 2 opens.
        this.audio.infoReady = true;
        Audio509696.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
