/*
 * Audio521211 creates one per item through newStatusListener. onResult hands that item and the
 * result to showTrackInfo, and the listener holds only the page and item given at construction.
 */
package com.mivorio.dev794332.app950418;

final class Audio521211_StatusListener
	implements ShoutcastStatusTask.StatusListener
{
	final Audio521211 activity;
	final AudioItem item;
	
	Audio521211_StatusListener(Audio521211 outer, AudioItem audioItem)
	{
		super();
		activity = outer;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only result codes -3 and -1 keep the url; any other code leaves lastBadStatusUrl
		// unchanged.
		if ((code == -3) || (code == -1)) {
			activity.lastBadStatusUrl = url;
		}
	}

}
