/*
 * Audio509746 gets this through newNoTrackRunnable. Of its three helpers that close dialog 3, it
 * is the only one that does not open dialog 2 and does not clear the lookup task or the pending
 * item.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

/*
* Shows a toast when the track info could not be fetched.
*/
final class Audio509746_NoTrackRunnable implements Runnable {
  final Audio509746 activity;

  Audio509746_NoTrackRunnable(Audio509746 act) {
    activity = act;
  }

  /**
   * Removes dialog 3 and shows a toast. The track info fields and showingTrackInfo are left
   * unchanged.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
  }
}
