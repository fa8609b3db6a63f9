/*
 * Callback that Audio521211 creates per item to apply a track-detail result. It closes dialog 3,
 * clears the lookup task, fills the trackInfo fields from the item and the result, and opens
 * dialog 2.
 */
package com.mivorio.dev794332.app950418;

final class Audio521211_DetailsCallback
	implements TrackInfoCallback
{
	final Audio521211 activity;
	final AudioItem item;
	
	Audio521211_DetailsCallback(Audio521211 outer, AudioItem audioItem)
	{
		super();
		activity = outer;
		item = audioItem;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		activity.removeDialog(3);
		// Cleared on every result, including a null one.
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// Every trackInfo field is set before showDialog(2), so the dialog never shows values from
		// an earlier track. Null details leave artist, album and year empty rather than null.
		if (details != null)
		{
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank for a track-detail result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollTrackInfoToTop();
		activity.showingTrackInfo = true;
		// The pending item is cleared last, right before dialog 2 opens.
		activity.clearPendingTrackItem();
		activity.showDialog(2);
	}
}
