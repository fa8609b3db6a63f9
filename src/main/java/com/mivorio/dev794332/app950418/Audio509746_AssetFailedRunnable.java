/*
 * Audio509746 makes one of these per item through newAssetFailedRunnable. Running it ends the
 * lookup, drops the pending item and opens dialog 2 from the item alone.
 */
package com.mivorio.dev794332.app950418;

/*
* Shows the track info dialog with only the item's own title
* and description.
*/
final class Audio509746_AssetFailedRunnable implements Runnable {
  final Audio509746 activity;
  final AudioItem item;

  Audio509746_AssetFailedRunnable(Audio509746 act, AudioItem item) {
    activity = act;
    this.item = item;
  }

  /**
   * Same result as Audio509746_DetailsCallback with null details: the item's title and description,
   * everything else blank.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfoTask();
    // Cleared before the fields are filled, unlike in the details callback.
    activity.clearPendingTrackItem();

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.scrollTrackInfoToTop();
    // Set before showDialog(2), so the flag is already true when the dialog opens.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
