/*
 * Turns a phone-state broadcast into the call screen. The state extra must equal the ringing
 * constant and the use_all preference, read as false when unset, must be true; the incoming number
 * is copied across as the number extra.
 */
package com.velmevex.videoringer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

/**
 * Opens VideoActivity for a ringing call while the switch in Settings (use_all) is on.
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_all", false)) {
			Intent video = new Intent(context, VideoActivity.class);
			// A receiver's context is not an activity, so starting an activity from it needs a new
			// task.
			video.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			video.putExtra("number", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			context.startActivity(video);
		}
	}
}
