package com.mivorio.dev794332.app950418;

/**
 * Runnable that completes and displays the track info dialog without track details
 */
class Audio521209$18 implements Runnable {
	final Audio521209 audio;
	final AudioItem item;
	Audio521209$18(final Audio521209 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // This fills the dialog as Audio521209$17 does with null details. Only title and
        // description come from the item, and every other field is emptied.
        this.audio.removeDialog(3);
        Audio521209.access$4500(this.audio);
        Audio521209.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio521209.access$4300(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
