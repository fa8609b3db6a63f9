/*
 * Audio509743 creates one for each item. A success passes that item with the result to
 * showTrackInfo, and a failure can at most change lastBadStatusUrl.
 */
package com.mivorio.dev794332.app950418;

/**
 * Forwards download results for one item to its Audio509743 owner.
 */
final class Audio509743_StatusListener implements ShoutcastStatusTask.StatusListener {
	final Audio509743 owner;
	final AudioItem item;
	
	Audio509743_StatusListener(Audio509743 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
    public final void onResult(final TrackInfo targetInfo) {
		// The item fixed at construction is passed on, not read again from the page.
		owner.showTrackInfo(item, targetInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only failure codes -3 and -1 keep the url, in lastBadStatusUrl. Other failures are
		// ignored.
		if (code == -3 || code == -1) {
			owner.lastBadStatusUrl = url;
		}
	}
}
