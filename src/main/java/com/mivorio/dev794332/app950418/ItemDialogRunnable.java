package com.mivorio.dev794332.app950418;

final class ItemDialogRunnable implements Runnable {

	final private AudioItem item;
	final private Audio521214 activity;
	
	ItemDialogRunnable(Audio521214 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Like ItemInfoCallback but with no track details: artist, album, genre and comment are
		// always blank.
		activity.removeDialog(3);
		activity.synchronizeFromService();
		activity.synchronizeSlider();
		activity.itemTitle = item.title;
		activity.itemArtist = "";
		activity.itemAlbum = "";
		activity.itemGenre = "";
		activity.itemComment = "";
		activity.itemDescription = item.description;
		activity.synchronizeDrawables();
		activity.itemDialogRequested = true;
		activity.showDialog(2);
	}

}
