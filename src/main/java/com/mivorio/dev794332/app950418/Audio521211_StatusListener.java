package com.mivorio.dev794332.app950418;

final class Audio521211_StatusListener
	implements FetchCallback.DownloadListener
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
	public final void onError(String badHtml, int resultCode)
	{
		// Only result codes -3 and -1 keep the page text; any other code leaves lastBadHtml
		// unchanged.
		if ((resultCode == -3) || (resultCode == -1)) {
			activity.lastBadHtml = badHtml;
		}
	}

}
