/*
 * Audio521211 uses this through newNoTrackRunnable. It changes no trackInfo field and leaves the
 * lookup task and the pending item as they were.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

final class Audio521211_NoTrackRunnable
	implements Runnable
{
	final Audio521211 activity;
	
	Audio521211_NoTrackRunnable(Audio521211 outer)
	{
		super();
		activity = outer;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is dropped and a long toast is shown instead of the info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
