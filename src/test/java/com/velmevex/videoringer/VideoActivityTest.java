/*
 * Tests the incoming-call path: CallReceiver starting the call screen, what VideoActivity shows
 * and plays, how it answers, ignores or reacts to call-state changes, and the volumes it sets and
 * restores. setUp swaps in a telephony binder that records each call by name. It also installs the
 * contact Ann with number 5551234, sets music volume to 3 and ring volume to 5, and puts the phone
 * in the ringing state. Each test then compares the recorded calls, started activities and
 * services, and stream volumes with expected values.
 */
package com.velmevex.videoringer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.telephony.ITelephony;
import com.velmevex.videoringer.provider.ContactsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(TelephonyTestRunner.class)
public class VideoActivityTest {

	/**
	 * Names of the ITelephony methods, in the order the call screen invoked them.
	 */
	private final List<String> calls = new ArrayList<String>();
	private Application app;
	private AudioManager am;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TelephonyManager.setupITelephonyForTest(new ITelephony() {
			public void silenceRinger() {
				calls.add("silenceRinger");
			}

			public void answerRingingCall() {
				calls.add("answerRingingCall");
			}

			public void endCall() {
				calls.add("endCall");
			}
		});
		PhoneContacts.install(new Object[] {7L, "Ann", "5551234"});
		am = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Music starts at 3 and ring at 5, so the tests can check both the volume scaled during
		// the call and the restore afterwards.
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Ringing is set before any screen starts, so every test begins during an incoming call.
		callState(TelephonyManager.CALL_STATE_RINGING);
	}

	private ActivityController<VideoActivity> ringing(String number) {
		Intent intent = new Intent(app, VideoActivity.class).putExtra("number", number);
		return Robolectric.buildActivity(VideoActivity.class, intent).setup();
	}

	private VideoActivity ring(String number) {
		return ringing(number).get();
	}

	private static String text(VideoActivity call, int id) {
		return ((TextView) call.findViewById(id)).getText().toString();
	}

	private void callState(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setCallState(state);
		// Idling the main looper delivers the state change to listeners registered on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ringingOpensTheCallScreenOnlyWhileTheSwitchIsOn() {
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234");
		app.sendBroadcast(ringing);
		shadowOf(Looper.getMainLooper()).idle();
		// With use_all unset, the ringing broadcast starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_all", true).commit();
		app.sendBroadcast(new Intent(ringing).putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_IDLE));
		shadowOf(Looper.getMainLooper()).idle();
		// With the switch on, an idle state still starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(ringing);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("5551234", started.getStringExtra("number"));
		// The receiver must add the new-task flag, because it starts the activity from a
		// non-activity context.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void callScreenShowsTheCallerAndPlaysTheirVideoAtTheRingVolume() {
		ContentValues cv = new ContentValues();
		cv.put("name", "Ann");
		cv.put("video", "Clip");
		cv.put("videopath", "android.resource://com.example.videos/raw/video");
		// Ann's row holds a resource URI, so the screen plays it by URI.
		app.getContentResolver().insert(ContactsInfo.Contacts.CONTENT_URI, cv);

		VideoActivity call = ring("5551234");
		assertEquals("Ann", text(call, R.id.caller_name));
		assertEquals("5551234", text(call, R.id.caller_number));
		VideoView video = call.findViewById(R.id.surface_view);
		assertEquals("android.resource://com.example.videos/raw/video", shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		ImageView photo = (ImageView) ((FrameLayout) call.findViewById(R.id.caller_photo)).getChildAt(0);
		// The photo query returns no rows, so the default_photo drawable is shown.
		assertEquals(R.drawable.default_photo, shadowOf(photo.getBackground()).getCreatedFromResId());

		// Media follows the ring volume: 15 * 5 / 7
		assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The volume-up key is expected to mute the video, dropping music from 10 to 0.
		call.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		am.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
		call.finish();
		// Ring is set to 7 before finishing, yet both streams return to the 3 and 5 present at the
		// start, so the screen restores saved values rather than the current ones.
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void unknownCallerGetsTheRawNumberAndTheDefaultSdcardVideo() {
		// An unknown number falls back to the default; with the SDCARD value, the file in
		// sdVideoPath is played as a path.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("videoPath", Settings.SDCARD)
				.putString("sdVideoPath", "/sdcard/clip.mp4").commit();
		VideoActivity call = ring("5550000");
		// No phone_lookup row matches 5550000, so the name shows Unknown.
		assertEquals("Unknown", text(call, R.id.caller_name));
		assertEquals("5550000", text(call, R.id.caller_number));
		assertEquals("/sdcard/clip.mp4", shadowOf((VideoView) call.findViewById(R.id.surface_view)).getVideoPath());
	}

	@Test
	public void answerAnswersAndOffHookHandsOverToThePhonesInCallScreen() {
		VideoActivity call = ring("5551234");
		call.findViewById(R.id.answer_button).performClick();
		assertFalse(call.isFinishing());
		// Answer silences the ringer before answering and keeps the screen open until the phone
		// goes off hook.
		assertArrayEquals(new Object[] {"silenceRinger", "answerRingingCall"}, calls.toArray());

		// Going off hook finishes the screen and starts InCallService, which is then run by hand
		// to check that it stops itself.
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(call.isFinishing());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(InCallService.class.getName(), service.getComponent().getClassName());
		ServiceController<InCallService> inCall = Robolectric.buildService(InCallService.class, service);
		// One start command runs onStartCommand once.
		inCall.create().startCommand(0, 1);
		assertTrue(shadowOf(inCall.get()).isStoppedBySelf());
	}

	@Test
	public void ignoreEndsTheCallAndClosesTheScreen() {
		VideoActivity call = ring("5551234");
		call.findViewById(R.id.ignore_button).performClick();
		// Ignore silences the ringer, then ends the call.
		assertArrayEquals(new Object[] {"silenceRinger", "endCall"}, calls.toArray());
		assertTrue(call.isFinishing());
	}

	@Test
	public void aCallEndedElsewhereClosesTheScreen() {
		ActivityController<VideoActivity> screen = ringing("5551234");
		VideoActivity call = screen.get();
		assertFalse(call.isFinishing());
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(call.isFinishing());
		// A call ended elsewhere finishes the screen without any telephony call.
		assertTrue(calls.isEmpty());

		// Once the screen is gone, a later call answered elsewhere no longer reaches it
		screen.pause().stop().destroy();
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void noTelephonyServiceClosesTheScreenAndRestoresTheVolume() {
		// With a null binder, the screen finishes during setup and music returns to its starting
		// 3.
		TelephonyManager.setupITelephonyForTest(null);
		VideoActivity call = ring("5551234");
		assertTrue(call.isFinishing());
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
