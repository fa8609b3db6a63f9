/*
 * Fills the activity's track-info fields for one item with no looked-up details, then opens dialog
 * 2. Title and description come from the item and every other field is blanked. Before that,
 * dialog 3 is removed and the activity's track-info task and pending item are cleared.
 */
package com.mivorio.dev794332.app950418;

final class Audio521214_AssetFailedRunnable implements Runnable {

	final private AudioItem item;
	final private Audio521214 activity;
	
	Audio521214_AssetFailedRunnable(Audio521214 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Like Audio521214_DetailsCallback but with no track details: artist, album, year and shoutcast are
		// always blank.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearPendingTrackItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollTrackInfoToTop();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
