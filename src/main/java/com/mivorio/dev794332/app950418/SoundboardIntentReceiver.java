/*
 * Receives broadcasts and takes no action on any intent it is delivered.
 */
package com.mivorio.dev794332.app950418;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
