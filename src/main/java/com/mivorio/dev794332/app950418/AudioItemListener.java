package com.mivorio.dev794332.app950418;

/**
 * Forwards download results for one item to its Audio509743 owner.
 */
final class AudioItemListener implements FetchCallback.DownloadListener {
	final Audio509743 owner;
	final AudioItem item;
	
	AudioItemListener(Audio509743 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
    public final void onResult(final TrackInfo targetInfo) {
		owner.downloadFinished(item, targetInfo);
	}

	@Override
	public final void onError(String message, int failureCode) {
		// Only failure codes -3 and -1 keep the message, in lastBadHtml. Other failures are
		// ignored.
		if (failureCode == -3 || failureCode == -1) {
			owner.lastBadHtml = message;
		}
	}
}
