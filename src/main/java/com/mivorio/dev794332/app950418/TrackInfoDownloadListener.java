package com.mivorio.dev794332.app950418;

/**
 * Receives the result of a track info download.
 */
final class TrackInfoDownloadListener implements FetchCallback.DownloadListener {
	final AudioItem item;
	final Audio521209 audio;

    TrackInfoDownloadListener(final Audio521209 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int error_code) {
        // Only error codes -3 and -1 keep the returned HTML on the player. Other failures are
        // dropped without any record.
        if (error_code == -3 || error_code == -1) {
            this.audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        Audio521209.access$2900(this.audio, this.item, trackInfo);
    }

}
