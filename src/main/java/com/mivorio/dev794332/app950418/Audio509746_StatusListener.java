/*
 * Audio509746 creates one per item through newStatusListener. onResult hands that item with the
 * result to showTrackInfo, and onError records the url for only two codes.
 */
package com.mivorio.dev794332.app950418;

/**
 * Sends fetched track info to the activity for this item and keeps the url of some failed fetches.
 */
final class Audio509746_StatusListener implements ShoutcastStatusTask.StatusListener {
  final Audio509746 activity;
  final AudioItem item;

  Audio509746_StatusListener(Audio509746 act, AudioItem item) {
    activity = act;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo info) {
    // The item comes from construction, so each result is tied to the item it was made for.
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 store the url. Other codes are ignored.
    if (code == -3 || code == -1) {
      activity.lastBadStatusUrl = url;
    }
  }
}
