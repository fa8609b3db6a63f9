package com.mivorio.dev794332.app950418;

/*
* Shows the track info dialog with only the item's own title
* and description.
*/
final class Audio509746_AssetFailedRunnable implements Runnable {
  final Audio509746 trackStyleActivity;
  final AudioItem item;

  Audio509746_AssetFailedRunnable(Audio509746 act, AudioItem item) {
    trackStyleActivity = act;
    this.item = item;
  }

  /**
   * Same result as Audio509746_DetailsCallback with null details: the item's title and description,
   * everything else blank.
   */
  @Override
  public final void run() {
    trackStyleActivity.removeDialog(3);
    trackStyleActivity.clearTrackInfoTask();
    trackStyleActivity.clearPendingTrackItem();

    trackStyleActivity.trackInfoTitle = item.title;
    trackStyleActivity.trackInfoArtist = "";
    trackStyleActivity.trackInfoAlbum = "";
    trackStyleActivity.trackInfoYear = "";
    trackStyleActivity.trackInfoShoutcast = "";
    trackStyleActivity.trackInfoDescription = item.description;
    trackStyleActivity.scrollTrackInfoToTop();
    trackStyleActivity.showingTrackInfo = true;
    trackStyleActivity.showDialog(2);
  }
}
