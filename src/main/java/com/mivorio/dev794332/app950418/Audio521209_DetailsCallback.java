/*
 * Audio521209 creates one callback per item through newDetailsCallback. When a result arrives, the
 * callback closes dialog 3, drops the lookup task, writes every trackInfo field and opens dialog
 * 2. The title and description always come from the item, and the result supplies only artist,
 * album and year.
 */
package com.mivorio.dev794332.app950418;

/**
 * Fills in the track info dialog from the received track details and shows it
 */
final class Audio521209_DetailsCallback implements TrackInfoCallback {
	final Audio521209 audio;
	final AudioItem item;

    Audio521209_DetailsCallback(final Audio521209 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Completes and displays the track info dialog
     * @param trackDetails Details of the track, or null if none
     */
    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        this.audio.removeDialog(3);
        // The lookup task is cleared whether or not details arrived.
        this.audio.clearTrackInfoTask();
        this.audio.trackInfoTitle = this.item.title;
        // Missing details give empty strings, so values from an earlier track are never left on
        // screen.
        if (trackDetails != null) {
            this.audio.trackInfoArtist = trackDetails.artist;
            this.audio.trackInfoAlbum = trackDetails.album;
            this.audio.trackInfoYear = trackDetails.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a track item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.scrollTrackInfoToTop();
        // The flag is set and the pending item cleared after all fields are written, so dialog 2
        // opens last.
        this.audio.showingTrackInfo = true;
        this.audio.clearPendingTrackItem();
        this.audio.showDialog(2);
    }

}
