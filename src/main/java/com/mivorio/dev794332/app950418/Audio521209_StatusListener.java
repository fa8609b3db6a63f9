/*
 * Listener that Audio521209 makes per item through newStatusListener. onResult passes that item
 * with the result to showTrackInfo, and onError can only update lastBadStatusUrl.
 */
package com.mivorio.dev794332.app950418;

/**
 * Receives the result of a track info download.
 */
final class Audio521209_StatusListener implements ShoutcastStatusTask.StatusListener {
	final AudioItem item;
	final Audio521209 audio;

    Audio521209_StatusListener(final Audio521209 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -3 and -1 keep the url on the player. Other failures are
        // dropped without any record.
        if (code == -3 || code == -1) {
            this.audio.lastBadStatusUrl = url;
        }
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        // The item given at construction is passed along with the result, so a result always
        // reaches the item it was created for.
        this.audio.showTrackInfo(this.item, trackInfo);
    }

}
