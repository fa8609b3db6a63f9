package com.mivorio.dev794332.app950418;

final class ItemCallback implements FetchCallback.DownloadListener {

	final private AudioItem item;
	final private Audio521214 activity;
	
	ItemCallback(Audio521214 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String filename, int status) {
		// Only codes -3 and -1 record the filename; any other code leaves lastBadHtml
		// unchanged.
		if (status == -3 || status == -1) {
			activity.lastBadHtml = filename;
		}
	}
	
}
