package com.mivorio.dev794332.app950418;

final class Audio509696$18 implements Runnable {
    final AudioItem item;
    final Audio509696 audio;

    Audio509696$18(Audio509696 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    /**
     * Has the same result as receiving null track details: the metadata is cleared, the title and
     * source come from item, and dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio509696.access$4500(this.audio);
        Audio509696.access$4700(this.audio);
        this.audio.trackName = this.item.title;
        this.audio.album = "";
        this.audio.artist = "";
        this.audio.genre = "";
        this.audio.extra = "";
        this.audio.source = this.item.source;
        Audio509696.access$4300(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
