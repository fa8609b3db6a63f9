/*
 * Fills Audio521218's track-info fields from one item without any details and opens dialog 2.
 * Before that, it closes dialog 3 and clears the activity's track-info task and pending item.
 */
package com.mivorio.dev794332.app950418;

final class Audio521218_AssetFailedRunnable implements Runnable {
    final Audio521218 audio;
    final AudioItem item;

    Audio521218_AssetFailedRunnable(Audio521218 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a details response with no details: only the item's title and description
        // are filled in.
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearPendingTrackItem();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item are not
        // shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.scrollTrackInfoToTop();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
