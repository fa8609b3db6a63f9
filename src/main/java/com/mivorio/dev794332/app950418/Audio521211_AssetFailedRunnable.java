/*
 * Runnable that Audio521211 creates for one item. Running it ends the lookup and shows dialog 2,
 * filled from the item alone.
 */
package com.mivorio.dev794332.app950418;

final class Audio521211_AssetFailedRunnable
	implements Runnable
{
	final Audio521211 activity;
	final AudioItem item;
	
	Audio521211_AssetFailedRunnable(Audio521211 outer, AudioItem audioItem)
	{
		super();
		activity = outer;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// This gives the same result as a null-details callback: only title and description from
		// the item, empty other fields, then dialog 2.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// The pending item is cleared before the fields are set; the details callback clears it
		// afterwards.
		activity.clearPendingTrackItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollTrackInfoToTop();
		// The flag is set before showDialog(2) is called.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
