package com.mivorio.dev794332.app950418;

final class Audio521218_StatusListener implements FetchCallback.DownloadListener {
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
    public final void onError(String html, int errorId) {
        // Only error ids -3 and -1 keep the returned HTML. All other errors are ignored.
        if (errorId == -3 || errorId == -1) {
            audio.lastBad7Html = html;
        }
    }
}
