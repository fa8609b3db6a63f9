/*
 * Shows one item in Audio521219's track-info dialog with no looked-up details. The get-track-info
 * dialog is removed, the task and pending item are cleared, and only the title and description are
 * filled.
 */
package com.mivorio.dev794332.app950418;

final class Audio521219_AssetFailedRunnable
    implements Runnable {

    final Audio521219 activity;
    final AudioItem item;

    Audio521219_AssetFailedRunnable(Audio521219 audio, AudioItem audioitem) {
        super();
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This has the same outcome as null details in the listener, except that the pending
        // item is cleared before the fields are filled.
        activity.removeDialog(Audio521219.GET_TRACK_INFO_DIALOG_ID);
        activity.clearTrackInfoTask();
        activity.clearPendingTrackItem();
        activity.trackInfoTitle = item.title;
        // Blanked so values from an earlier track are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // The shoutcast field is blanked as well, and the description always comes from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.scrollTrackInfoToTop();
        // showingTrackInfo is set before the dialog is requested.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio521219.TRACK_INFO_DIALOG_ID);
    }
}
