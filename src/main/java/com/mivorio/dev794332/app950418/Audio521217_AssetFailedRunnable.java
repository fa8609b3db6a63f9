/*
 * Holds one item and the activity so the track-info display can be filled later without any lookup
 * result.
 */
package com.mivorio.dev794332.app950418;

/**
 * Shows dialog 2 with only the item's title and description, and clears the artist, album and year
 * left from an earlier track.
 */
final class Audio521217_AssetFailedRunnable implements Runnable {
	final Audio521217 audio;
	final AudioItem item;
	
	Audio521217_AssetFailedRunnable(Audio521217 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	// Dialog 3 goes first, then the activity's track-info task and pending item are cleared,
    	// all before any field is written.
    	this.audio.removeDialog(3);
    	this.audio.clearTrackInfoTask();
    	this.audio.clearPendingTrackItem();
		this.audio.trackInfoTitle = this.item.title; 
     	this.audio.trackInfoArtist = "";
     	this.audio.trackInfoAlbum = "";
     	this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The scroll is reset and showingTrackInfo set before dialog 2 opens, so the dialog shows
		// the new text from the top.
		this.audio.scrollTrackInfoToTop();
		this.audio.showingTrackInfo = true;
    	this.audio.showDialog(2);
	}
}
