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
    public final void onTrackDetails(TrackDetails trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null details blank the fields so values from an earlier track are not shown.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for items handled here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are filled before the panel is shown and dialog 2 opens, so they never show the
        // old values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
