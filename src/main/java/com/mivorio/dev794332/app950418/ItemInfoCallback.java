package com.mivorio.dev794332.app950418;

final class ItemInfoCallback implements TrackInfoCallback {

	final private AudioItem item;
	final private Audio521214 activity;
	
	ItemInfoCallback(Audio521214 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		activity.removeDialog(3);
		activity.synchronizeFromService();
		activity.itemTitle = item.title;
		// Null details still overwrite artist, album and genre with empty strings, so values from
		// an earlier item never show.
		if (trackDetails != null) {
			activity.itemArtist = trackDetails.artist;
			activity.itemAlbum = trackDetails.album;
			activity.itemGenre = trackDetails.year;
		} else {
			activity.itemArtist = "";
			activity.itemAlbum = "";
			activity.itemGenre = "";
			
		}
		// Comment is always blanked; the description comes from the item.
		activity.itemComment = "";
		activity.itemDescription = item.description;
		activity.synchronizeDrawables();
		activity.itemDialogRequested = true;
		activity.synchronizeSlider();
		activity.showDialog(2);
	}
	
}
