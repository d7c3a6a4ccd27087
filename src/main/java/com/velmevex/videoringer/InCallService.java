package com.velmevex.videoringer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telecom.TelecomManager;

/**
 * Started by VideoActivity once the call is answered: brings the phone's own in-call screen to
 * the front, then stops.
 */
public class InCallService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		((TelecomManager) getSystemService(TELECOM_SERVICE)).showInCallScreen(false);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
