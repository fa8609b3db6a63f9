/*
 * Callback for one item's track-detail lookup on Audio509743. The result can supply only artist,
 * album and year, and every other trackInfo field is taken from the item or blanked.
 */
package com.mivorio.dev794332.app950418;

/**
 * Fills the owner's track-info fields from a lookup result and replaces dialog 3 with dialog 2.
 */
final class Audio509743_DetailsCallback implements TrackInfoCallback {

	final Audio509743 owner;
	final AudioItem item;
	
	Audio509743_DetailsCallback(Audio509743 audio, AudioItem itm) {
		owner = audio;
		item = itm;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails track) {
        owner.removeDialog(3);
		// The page's lookup task is cleared on every result, null or not.
		owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (track != null) {
        	owner.trackInfoArtist = track.artist;
        	owner.trackInfoAlbum = track.album;
        	owner.trackInfoYear = track.year;
        }
        else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        }
        // Always blank for a track-detail result.
        owner.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the lookup.
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;
        // The pending item is cleared only after all fields are set, right before dialog 2 opens.
        owner.clearPendingTrackItem();
        owner.showDialog(2);
	}

}
