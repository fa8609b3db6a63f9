/*
 * Connects a status task to Audio521218 for one item. A result is shown through showTrackInfo with
 * that item, and an error may leave its url in lastBadStatusUrl.
 */
package com.mivorio.dev794332.app950418;

final class Audio521218_StatusListener implements ShoutcastStatusTask.StatusListener {
    final Audio521218 audio;
    final AudioItem item;

    Audio521218_StatusListener(Audio521218 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url. All other errors are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadStatusUrl = url;
        }
    }
}
