package com.mivorio.dev794332.app950418;

	final class Audio509749_StatusListener implements FetchCallback.DownloadListener {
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
		public final void onError(String errorstr, int errorcode) {
			// Only error codes -3 and -1 record their message on audio.lastBadHtml; any other
			// code is ignored.
			if (errorcode == -3 ||
				errorcode == -1) {
				audio.lastBadHtml = errorstr;
			}
		}	
	}
