/*
 * Receives the outcome of a track-details lookup for one item and turns it into Audio521218's
 * track-info fields, then switches from dialog 3 to dialog 2.
 */
package com.mivorio.dev794332.app950418;

final class Audio521218_DetailsCallback implements TrackInfoCallback {
    final Audio521218 audio;
    final AudioItem item;

    Audio521218_DetailsCallback(Audio521218 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item. Null details leave artist, album and year empty.
        audio.removeDialog(3);
        // The track-info task is cleared once its result has arrived.
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;

        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The shoutcast field is always blanked, whether or not details arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields must be set before the views are refreshed.
        audio.scrollTrackInfoToTop();
        audio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set, just before dialog 2 opens.
        audio.clearPendingTrackItem();
        audio.showDialog(2);
    }
}
