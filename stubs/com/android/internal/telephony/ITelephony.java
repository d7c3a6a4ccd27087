package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stand-in for the phone's hidden telephony interface, with just the three methods that
 * VideoActivity calls (SDK 35's copy has none of them). The phone hands in the real one.
 */
public interface ITelephony {

	void silenceRinger() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	void endCall() throws RemoteException;
}
