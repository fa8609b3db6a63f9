/*
 * Audio509743 builds one per item. When it runs, it closes dialog 3, clears the lookup task and
 * the pending item, and opens dialog 2 from the item alone.
 */
package com.mivorio.dev794332.app950418;

/**
 * Shows track info built only from the item's title and description, with the other fields blank.
 */
final class Audio509743_AssetFailedRunnable implements Runnable {

	final Audio509743 owner;
	final AudioItem item;
	
	Audio509743_AssetFailedRunnable(Audio509743 audio, AudioItem itm) {
		owner = audio;
		item = itm;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        
        owner.clearTrackInfoTask();
        // The refresh runs before the fields are set here, whereas Audio509743_DetailsCallback
        // refreshes after setting them.
        owner.clearPendingTrackItem();
        owner.trackInfoTitle = item.title;
        // Empty strings rather than null, so values from a previous track never stay on screen.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        // Set before showDialog(2), so it is already true when dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
	
}
