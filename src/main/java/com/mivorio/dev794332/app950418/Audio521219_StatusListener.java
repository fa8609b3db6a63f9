/*
 * Relays one status task's outcome for a single item to Audio521219. The result is shown together
 * with that item, and some error codes leave the failing url on the activity.
 */
package com.mivorio.dev794332.app950418;

final class Audio521219_StatusListener
    implements ShoutcastStatusTask.StatusListener {

    final AudioItem item;
    final Audio521219 activity;

    Audio521219_StatusListener(Audio521219 audio, AudioItem audioitem) {
        super();
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only the codes -3 and -1 keep the url on the activity.
        if (code == -3 || code == -1) {
            activity.lastBadStatusUrl = url;
        }
    }

    @Override
    public final void onResult(TrackInfo info) {
        // The result is passed straight to the activity for display.
        activity.showTrackInfo(item, info);
    }
}
