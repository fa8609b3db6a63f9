/*
 * Takes the result of a track-details lookup for one item and shows it in dialog 2 in place of
 * dialog 3. The item gives the title and description; the details give artist, album and year.
 */
package com.mivorio.dev794332.app950418;

final class Audio521214_DetailsCallback implements TrackInfoCallback {

	final private AudioItem item;
	final private Audio521214 activity;
	
	Audio521214_DetailsCallback(Audio521214 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// Null details still overwrite artist, album and year with empty strings, so values from
		// an earlier item never show.
		if (trackDetails != null) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			
		}
		// The shoutcast status is always blanked; the description comes from the item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollTrackInfoToTop();
		activity.showingTrackInfo = true;
		// Unlike the asset-failure runnable, the pending item is cleared only after the fields are
		// filled.
		activity.clearPendingTrackItem();
		activity.showDialog(2);
	}
	
}
