/*
 * Audio509746 creates one callback per item through newDetailsCallback. Each call rewrites all six
 * trackInfo fields: title and description from the item, artist, album and year from the result
 * when there is one, and an empty shoutcast field. It then opens dialog 2. Because the item is
 * fixed at construction, a result is always shown under the title of the item it was requested
 * for.
 */
package com.mivorio.dev794332.app950418;

/*
* A {@link TrackInfoCallback} for track details fetching.
* Receives the fetched track details, combines them with the item
* metadata, updates the fields used by the track info dialog,
* and shows the dialog.
*/
final class Audio509746_DetailsCallback implements TrackInfoCallback {
  final Audio509746 activity;
  final AudioItem item;

  Audio509746_DetailsCallback(Audio509746 act, AudioItem item) {
    activity = act;
    this.item = item;
  }

  /**
   * Fills the track info fields from the item and the fetched details, then shows dialog 2. Dialog
   * 3 is removed and the fields are reset first, so values from an earlier track do not carry
   * over.
   */
  @Override
  public final void onTrackDetails(TrackDetails details) {
    activity.removeDialog(3);
    // The page's lookup task is cleared whether the details arrived or not.
    activity.clearTrackInfoTask();

    activity.trackInfoTitle = item.title;

    // Null details leave artist, album and year blank instead of keeping earlier values.
    if (details != null) {
      activity.trackInfoArtist = details.artist;
      activity.trackInfoAlbum = details.album;
      activity.trackInfoYear = details.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    // Always blank for a track-detail result.
    activity.trackInfoShoutcast = "";

    activity.trackInfoDescription = item.description;
    activity.scrollTrackInfoToTop();

    activity.showingTrackInfo = true;
    // Called after the fields are set here, while Audio509746_AssetFailedRunnable calls it before
    // setting them.
    activity.clearPendingTrackItem();
    activity.showDialog(2);
  }
}
