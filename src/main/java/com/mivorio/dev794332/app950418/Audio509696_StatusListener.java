package com.mivorio.dev794332.app950418;

final class Audio509696_StatusListener implements FetchCallback.DownloadListener {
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
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message. Any other failure leaves lastBadHtml as
        // it was.
        if (errorCode == -3 || errorCode == -1) this.audio.lastBadHtml = message;
    }
}
