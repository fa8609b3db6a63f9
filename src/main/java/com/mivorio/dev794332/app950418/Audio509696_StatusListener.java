/*
 * Listener that Audio509696 creates for one item. A result goes to showTrackInfo together with
 * that item, so a late result still reaches the item it was made for. An error can only update
 * lastBadStatusUrl.
 */
package com.mivorio.dev794332.app950418;

final class Audio509696_StatusListener implements ShoutcastStatusTask.StatusListener {
    final AudioItem item;
    final Audio509696 audio;

    Audio509696_StatusListener(Audio509696 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 store the url. Any other failure leaves lastBadStatusUrl
        // as it was.
        if (code == -3 || code == -1) this.audio.lastBadStatusUrl = url;
    }
}
