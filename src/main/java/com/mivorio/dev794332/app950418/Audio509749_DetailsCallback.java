/*
 * Callback that Audio509749 creates per item to apply a track-detail result. It ends the lookup
 * task and writes every trackInfo field, taking only artist, album and year from the result. It
 * then clears the pending item and opens dialog 2.
 */
package com.mivorio.dev794332.app950418;

	final class Audio509749_DetailsCallback implements TrackInfoCallback {
		private Audio509749 audio;
		private AudioItem item;
		
		Audio509749_DetailsCallback(Audio509749 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		/**
		 * Null details give empty artist, album and year rather than null. Dialog 3 is removed
		 * before dialog 2 opens, and showingTrackInfo is set before showDialog(2).
		 */
		public final void onTrackDetails(TrackDetails details) {
			// Process track information
			audio.removeDialog(3);

			// Prepare dialog fields
			audio.clearTrackInfoTask();
			audio.trackInfoTitle = item.title;
			if (details != null) {
				audio.trackInfoArtist = details.artist;
				audio.trackInfoAlbum = details.album;
				audio.trackInfoYear = details.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// Always blank for a track-detail result.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.scrollTrackInfoToTop();

			// Open dialog
			audio.showingTrackInfo = true;
			audio.clearPendingTrackItem();
			audio.showDialog(2);
		}
	}
