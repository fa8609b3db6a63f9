package com.mivorio.dev794332.app950418;

/*
* A {@link TrackInfoCallback} for track details fetching.
* Receives the fetched track details, combines them with the item
* metadata, updates the fields used by the track info dialog,
* and shows the dialog.
*/
final class Audio509746_DetailsCallback implements TrackInfoCallback {
  final Audio509746 trackStyleActivity;
  final AudioItem item;

  Audio509746_DetailsCallback(Audio509746 act, AudioItem item) {
    trackStyleActivity = act;
    this.item = item;
  }

  /**
   * Fills the track info fields from the item and the fetched details, then shows dialog 2. Dialog
   * 3 is removed and the fields are reset first, so values from an earlier track do not carry
   * over.
   */
  @Override
  public final void onTrackDetails(TrackDetails details) {
    trackStyleActivity.removeDialog(3);
    trackStyleActivity.clearTrackInfoTask();

    trackStyleActivity.trackInfoTitle = item.title;

    // Null details leave artist, album and year blank instead of keeping earlier values.
    if (details != null) {
      trackStyleActivity.trackInfoArtist = details.artist;
      trackStyleActivity.trackInfoAlbum = details.album;
      trackStyleActivity.trackInfoYear = details.year;
    } else {
      trackStyleActivity.trackInfoArtist = "";
      trackStyleActivity.trackInfoAlbum = "";
      trackStyleActivity.trackInfoYear = "";
    }

    trackStyleActivity.trackInfoShoutcast = "";

    trackStyleActivity.trackInfoDescription = item.description;
    trackStyleActivity.scrollTrackInfoToTop();

    trackStyleActivity.showingTrackInfo = true;
    // Called after the fields are set here, while Audio509746_AssetFailedRunnable calls it before
    // setting them.
    trackStyleActivity.clearPendingTrackItem();
    trackStyleActivity.showDialog(2);
  }
}
