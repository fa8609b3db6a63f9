/*
 * Turns a track-details lookup result for one item into Audio521219's track-info fields, and
 * replaces the get-track-info dialog with the track-info dialog. Title and description always come
 * from the item, never from the details.
 */
package com.mivorio.dev794332.app950418;

final class Audio521219_DetailsCallback
    implements TrackInfoCallback {

    final AudioItem item;
    final Audio521219 activity;

    Audio521219_DetailsCallback(Audio521219 audio, AudioItem audioitem) {
        super();
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(Audio521219.GET_TRACK_INFO_DIALOG_ID);
        // The track-info task is cleared right after the waiting dialog goes, before any field is
        // written.
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // Null details blank the fields so values from an earlier track are not shown.
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for items handled here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The new values are shown from the top when dialog 2 opens.
        activity.scrollTrackInfoToTop();
        activity.showingTrackInfo = true;
        // The pending item is cleared last, after showingTrackInfo is set and just before the
        // track-info dialog is shown.
        activity.clearPendingTrackItem();
        activity.showDialog(Audio521219.TRACK_INFO_DIALOG_ID);
    }
}
