/*
 * Audio509749 makes one per item. Results go to showTrackInfo with that item, and the listener
 * holds nothing beyond the page and item given at construction.
 */
package com.mivorio.dev794332.app950418;

	final class Audio509749_StatusListener implements ShoutcastStatusTask.StatusListener {
		private Audio509749 audio;
		private AudioItem item;
		
		Audio509749_StatusListener(Audio509749 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onResult(TrackInfo result) {
			audio.showTrackInfo(item, result);
		}
		
		@Override
		public final void onError(String url, int code) {
			// Only error codes -3 and -1 record their url on audio.lastBadStatusUrl; any other
			// code is ignored.
			if (code == -3 ||
				code == -1) {
				audio.lastBadStatusUrl = url;
			}
		}	
	}
