/*
 * Runnable that Audio509696 creates for one item through newAssetFailedRunnable. When it runs, it
 * swaps dialog 3 for dialog 2, filled only from that item.
 */
package com.mivorio.dev794332.app950418;

final class Audio509696_AssetFailedRunnable implements Runnable {
    final AudioItem item;
    final Audio509696 audio;

    Audio509696_AssetFailedRunnable(Audio509696 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    /**
     * Has the same result as receiving null track details: the metadata is cleared, the title and
     * description come from item, and dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        // The pending item is cleared before the fields are set, while the details callback clears
        // it just before showDialog(2).
        this.audio.clearPendingTrackItem();
        this.audio.trackInfoTitle = this.item.title;
        // Empty strings rather than null, so no earlier track's values remain.
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.scrollTrackInfoToTop();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
