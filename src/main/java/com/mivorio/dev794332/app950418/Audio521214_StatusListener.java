/*
 * Passes one item's status-task outcome to the activity. A result goes to showTrackInfo together
 * with the item this listener was built for, and an error may record the failing url.
 */
package com.mivorio.dev794332.app950418;

final class Audio521214_StatusListener implements ShoutcastStatusTask.StatusListener {

	final private AudioItem item;
	final private Audio521214 activity;
	
	Audio521214_StatusListener(Audio521214 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the url; any other code leaves lastBadStatusUrl
		// unchanged.
		if (code == -3 || code == -1) {
			activity.lastBadStatusUrl = url;
		}
	}
	
}
