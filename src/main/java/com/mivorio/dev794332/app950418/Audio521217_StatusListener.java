/*
 * One listener is built per item, so the result handed to showTrackInfo always pairs with the item
 * the status request was made for.
 */
package com.mivorio.dev794332.app950418;

/**
 * Sends one track's download outcome to the activity. Only a completed result reaches
 * showTrackInfo.
 */
final class Audio521217_StatusListener implements ShoutcastStatusTask.StatusListener {
	final Audio521217 audio;
	final AudioItem item;
	
	Audio521217_StatusListener(Audio521217 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo result) {
		this.audio.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case -3:
			case -1:
				// keep the url for these result codes
				this.audio.lastBadStatusUrl = url; 
				break;
			// Any other error code is ignored, and lastBadStatusUrl keeps its previous value.
			default:
				break;
		}
	}
}
