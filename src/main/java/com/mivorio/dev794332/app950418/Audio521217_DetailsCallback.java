/*
 * Shows one item's looked-up track details in Audio521217's dialog 2. Whatever details arrive, the
 * title and description come from the item it was built with.
 */
package com.mivorio.dev794332.app950418;

final class Audio521217_DetailsCallback implements TrackInfoCallback {
	final Audio521217 audio;
	final AudioItem item;
	
	Audio521217_DetailsCallback(Audio521217 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
    	// Closes dialog 3 and cancels the timeout before filling in the fields and showing dialog
    	// 2.
    	this.audio.removeDialog(3);
		this.audio.clearTrackInfoTask();
		this.audio.trackInfoTitle = item.title;
		// Null details blank artist, album and year, so values from an earlier item never remain
		// in the dialog.
		if (trackDetails != null) {
			this.audio.trackInfoArtist = trackDetails.artist;
			this.audio.trackInfoAlbum = trackDetails.album;
			this.audio.trackInfoYear = trackDetails.year;
		} else {
	     	this.audio.trackInfoArtist = "";
	     	this.audio.trackInfoAlbum = "";
	     	this.audio.trackInfoYear = "";
		}
		// The shoutcast field is blanked in both branches.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.scrollTrackInfoToTop();
		this.audio.showingTrackInfo = true;
    	this.audio.clearPendingTrackItem();
    	this.audio.showDialog(2);
	}
}
