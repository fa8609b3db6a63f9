/*
 * Audio521209 builds one per item through newAssetFailedRunnable. Running it closes dialog 3, ends
 * the lookup, clears the pending item, writes every trackInfo field from the item or as blank, and
 * opens dialog 2.
 */
package com.mivorio.dev794332.app950418;

/**
 * Runnable that completes and displays the track info dialog without track details
 */
class Audio521209_AssetFailedRunnable implements Runnable {
	final Audio521209 audio;
	final AudioItem item;
	Audio521209_AssetFailedRunnable(final Audio521209 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // This fills the dialog as Audio521209_DetailsCallback does with null details. Only title and
        // description come from the item, and every other field is emptied.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        // Cleared before the fields are set, whereas Audio521209_DetailsCallback clears it only
        // just before showDialog(2).
        this.audio.clearPendingTrackItem();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.scrollTrackInfoToTop();
        // Set before showDialog(2), so the flag is already true when dialog 2 opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
