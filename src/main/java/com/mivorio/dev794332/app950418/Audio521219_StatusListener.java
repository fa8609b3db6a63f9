package com.mivorio.dev794332.app950418;

final class Audio521219_StatusListener
    implements FetchCallback.DownloadListener {

    final AudioItem item;
    final Audio521219 activity;

    Audio521219_StatusListener(Audio521219 audio, AudioItem audioitem) {
        super();
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only the codes -3 and -1 keep the returned text on the activity.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(TrackInfo downloadresult) {
        // The result is passed straight to the activity for display.
        activity.showTrackInfo(item, downloadresult);
    }
}
