/*
 * Runnable that Audio509749 creates for one item. It fills the trackInfo fields from that item
 * alone and opens dialog 2, which is the same screen that a null-details result gives.
 */
package com.mivorio.dev794332.app950418;

	final class Audio509749_AssetFailedRunnable implements Runnable {
		private Audio509749 audio;
		private AudioItem item;
		
		Audio509749_AssetFailedRunnable(Audio509749 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		/**
		 * Same steps as Audio509749_DetailsCallback with no details: every field but title and
		 * description is empty. Here clearPendingTrackItem runs before the fields are filled.
		 */
		public final void run() {
			// Process track information
			audio.removeDialog(3);

			// Prepare dialog fields
			audio.clearTrackInfoTask();
			audio.clearPendingTrackItem();
			audio.trackInfoTitle = item.title;
			// Empty strings rather than null, so no earlier track's values remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.scrollTrackInfoToTop();

			// Open dialog
			audio.showingTrackInfo = true;
			// showingTrackInfo is already true when this runs.
			audio.showDialog(2);
		}
	}
