/*
 * Created by Audio509749.newNoTrackRunnable. Unlike the other helpers, it writes no trackInfo
 * field and leaves showingTrackInfo and the pending item unchanged.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

	final class Audio509749_NoTrackRunnable implements Runnable {
		private Audio509749 audio;
		
		Audio509749_NoTrackRunnable(Audio509749 audio) {
			this.audio = audio;
		}
		
		/**
		 * Closes dialog 3 and shows a long toast in place of the track info dialog.
		 */
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
