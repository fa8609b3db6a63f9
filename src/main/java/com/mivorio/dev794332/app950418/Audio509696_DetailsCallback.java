/*
 * Applies one item's track-detail result to Audio509696's trackInfo fields and then opens dialog
 * 2. Audio509696.newDetailsCallback makes one callback per item, so the title and description
 * always come from that item. Only album, artist and year come from the result.
 */
package com.mivorio.dev794332.app950418;

final class Audio509696_DetailsCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio509696 audio;

    Audio509696_DetailsCallback(Audio509696 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is dismissed before dialog 2 is shown at the end.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        this.audio.trackInfoTitle = this.item.title;

        // Missing details set album, artist and year to empty strings, so values from a previous
        // track are not kept.
        if (trackDetails != null) {
            this.audio.trackInfoAlbum = trackDetails.album;
            this.audio.trackInfoArtist = trackDetails.artist;
            this.audio.trackInfoYear = trackDetails.year;
        } else {
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoYear = "";
        }

        // Always blanked for a track-detail result.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.scrollTrackInfoToTop();

        // showingTrackInfo is set before dialog 2 opens.
        this.audio.showingTrackInfo = true;
        // Cleared only once every field is written, as the last step before dialog 2 opens.
        this.audio.clearPendingTrackItem();
        this.audio.showDialog(2);
    }
}
