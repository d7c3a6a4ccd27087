/*
 * Drives ContactsList under Robolectric, with a test contacts provider holding Ann and Bob and one
 * installed video app. The first test assigns an app video, an SD file and then the default. It
 * checks both the labels shown and the video VideoActivity plays for each number. The second
 * checks that reopening the screen adds no duplicate rows and that a cancelled SD pick leaves a
 * row alone. setUp seeds the default video preferences before any screen opens, because rows copy
 * them on insert.
 */
package com.velmevex.videoringer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(TelephonyTestRunner.class)
public class ContactsListTest {

	private static final String APP_VIDEO = "android.resource://com.example.videos/raw/video";
	private static final String DEFAULT = "android.resource://com.example.default/raw/video";
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the activities opened right after see these values.
		prefs.edit().putString("videoPath", DEFAULT).putString("videoName", "Rain").commit();
		SettingsTest.installVideoApp();
		// Each row is _id, display name and number; playedFor looks contacts up by these numbers.
		PhoneContacts.install(new Object[] {1L, "Ann", "5551111"}, new Object[] {2L, "Bob", "5552222"});
	}

	private static ContactsList open() {
		return Robolectric.setupActivity(ContactsList.class);
	}

	private static String label(ContactsList screen, int position) {
		ListView list = screen.getListView();
		// text2 holds the video column, the label under the name.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text2))
				.getText().toString();
	}

	private static void pick(ContactsList screen, int position, int item) {
		shadowOf(screen.getListView()).performItemClick(position);
		ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Confirms the dialog's layout: 0 is Default, 1 the SD picker and 2 the first installed
		// app.
		assertEquals("Default", choices.getItems()[0].toString());
		choices.clickOnItem(item);
	}

	private static String playedFor(String number) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Builds VideoActivity directly with the number extra, without going through CallReceiver.
		Intent ringing = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("number", number);
		VideoActivity call = Robolectric.buildActivity(VideoActivity.class, ringing).setup().get();
		VideoView video = call.findViewById(R.id.surface_view);
		String path = shadowOf(video).getVideoPath();
		// The shadow records a file path and a URI separately, so whichever one is set is
		// returned: SD files arrive as paths, app resources as URIs.
		return path != null ? path : shadowOf(video).getVideoURIString();
	}

	@Test
	public void eachContactGetsItsOwnVideoOrFollowsTheDefault() {
		ContactsList screen = open();
		assertEquals(2, screen.getListView().getAdapter().getCount());
		assertEquals("Default (Rain)", label(screen, 0));
		assertEquals("Default (Rain)", label(screen, 1));

		// The installed app shows the fallback label Video Name.
		pick(screen, 0, 2);
		assertEquals("Video Name", label(screen, 0));
		pick(screen, 1, 1);
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SdVideosList.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(screen).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent()
				.putExtra("videoPath", "/sdcard/bob.mp4").putExtra("videoName", "bob.mp4"));
		assertEquals("SD: bob.mp4", label(screen, 1));

		// 5559999 matches no contact, so the stored default path is played.
		assertEquals(APP_VIDEO, playedFor("5551111"));
		assertEquals("/sdcard/bob.mp4", playedFor("5552222"));
		assertEquals(DEFAULT, playedFor("5559999"));

		// Back to the default, Ann follows a later change of it in Settings
		pick(screen, 0, 0);
		assertEquals("Default (Rain)", label(screen, 0));
		// With first_launch false, Settings is opened without the welcome dialog.
		prefs.edit().putBoolean("first_launch", false).commit();
		Settings settings = Robolectric.setupActivity(Settings.class);
		Preference list = settings.findPreference("videoPackageName");
		list.getOnPreferenceChangeListener().onPreferenceChange(list, APP_VIDEO);
		// Ann's row follows the new default in both label and path, while Bob keeps his own SD
		// choice.
		assertArrayEquals(new String[] {"Default (Video Name)", APP_VIDEO}, PhoneContacts.videoOf("Ann"));
		assertArrayEquals(new String[] {"SD: bob.mp4", "/sdcard/bob.mp4"}, PhoneContacts.videoOf("Bob"));
	}

	@Test
	public void reopeningAddsNoRowTwiceAndACancelledPickChangesNothing() {
		// The first open already adds Ann and Bob; the second must find both and add nothing,
		// leaving two rows.
		open();
		ContactsList screen = open();
		assertEquals(2, screen.getListView().getAdapter().getCount());
		pick(screen, 0, 1);
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, new Intent());
		// Ann still holds the values copied at insert: the Rain label and the default path.
		assertArrayEquals(new String[] {"Default (Rain)", DEFAULT}, PhoneContacts.videoOf("Ann"));
	}
}
