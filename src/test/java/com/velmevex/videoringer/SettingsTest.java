/*
 * Exercises the Settings screen and the SD picker under Robolectric, mostly by calling preference
 * listeners directly rather than clicking views. Tests cover the welcome dialog on first launch,
 * the about dialog, choosing the default from an installed app or from the SD card, and backing
 * out of the picker. They also cover the preview, turning use_all on with no default, and the link
 * to the store. Rows added through addContact show which contacts follow the default: labels
 * starting with Default ( get rewritten and repointed, while others keep the path old. Robolectric
 * gives each test fresh preferences and storage, so each test seeds only what it needs.
 */
package com.velmevex.videoringer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velmevex.videoringer.provider.ContactsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(TelephonyTestRunner.class)
public class SettingsTest {

	private static final String APP_VIDEO = "android.resource://com.example.videos/raw/video";
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private Settings open() {
		return Robolectric.setupActivity(Settings.class);
	}

	private void addContact(String name, String video) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("video", video);
		// The path old shows whether Settings rewrote a row: a row that still holds it was left
		// alone.
		cv.put("videopath", "old");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsInfo.Contacts.CONTENT_URI, cv);
	}

	private static void click(Activity settings, String key) {
		Preference p = ((Settings) settings).findPreference(key);
		// Calls the click listener directly, so the preference's view is never needed.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	private static void change(Settings settings, String key, Object value) {
		Preference p = settings.findPreference(key);
		// Calling the change listener directly does not persist the value; only what the listener
		// itself saves is stored.
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	@Test
	public void launcherOpensSettingsWithWelcomeOnFirstLaunchOnly() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velmevex.videoringer");
		// The package's launcher entry must resolve to Settings.
		assertEquals(Settings.class.getName(), launch.getComponent().getClassName());
		Settings settings = Robolectric.buildActivity(Settings.class, launch).setup().get();
		for (String key : new String[] {"videoPackageName", "videoPreview", "edit_contacts", "use_all",
				"getVideosPref", "about"}) {
			assertTrue(key, settings.findPreference(key) != null);
		}
		// On first launch the welcome dialog shows; its OK button dismisses it and stores
		// first_launch as false.
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		welcome.findViewById(R.id.about_ok).performClick();
		assertFalse(welcome.isShowing());
		assertFalse(prefs.getBoolean("first_launch", true));

		// Clears the recorded dialogs, so the null check sees only what the second open shows.
		ShadowDialog.reset();
		open();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aboutShowsTheAboutTextAndKeepsTheWelcomeFlag() {
		Settings settings = open();
		// Dismisses the welcome dialog the first open shows, so the latest dialog afterwards is
		// the about dialog.
		ShadowDialog.getLatestDialog().dismiss();
		click(settings, "about");
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		assertTrue(text.startsWith("VideoTones plays a video"));
		about.findViewById(R.id.about_ok).performClick();
		// first_launch is still unset and reads as the default true, so the about OK does not
		// count as the welcome.
		assertTrue(prefs.getBoolean("first_launch", true));
	}

	/** An installed video app: an activity answering the video-app action. */
	static void installVideoApp() throws Exception {
		ComponentName app = new ComponentName("com.example.videos", "com.example.videos.Video");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter("com.inc.videotones.VIDEOS");
		// ContactsList queries with the default category added, so the filter must carry it as
		// well to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	@Test
	public void choosingAnInstalledVideoAppStoresItAndRelabelsDefaultFollowers() throws Exception {
		installVideoApp();
		addContact("Ann", "Default (None)");
		addContact("Bob", "SD: own.mp4");

		Settings settings = open();
		ListPreference list = (ListPreference) settings.findPreference("videoPackageName");
		// The list begins with the SD entry, followed by each app; with one app that gives the SD
		// label and the fallback app label.
		assertArrayEquals(new CharSequence[] {"From sdcard...", "Video Name"}, list.getEntries());
		assertArrayEquals(new CharSequence[] {Settings.SDCARD, APP_VIDEO}, list.getEntryValues());
		change(settings, "videoPackageName", APP_VIDEO);

		// Choosing an app stores its resource URI as videoPath and its label as videoName.
		assertEquals(APP_VIDEO, prefs.getString("videoPath", null));
		assertEquals("Video Name", prefs.getString("videoName", null));
		// Ann's label began with Default (, so it moves from None to the new name and path; Bob's
		// SD label keeps the path old.
		assertArrayEquals(new String[] {"Default (Video Name)", APP_VIDEO}, PhoneContacts.videoOf("Ann"));
		assertArrayEquals(new String[] {"SD: own.mp4", "old"}, PhoneContacts.videoOf("Bob"));
	}

	private IntentForResult pickFromSdcard(Settings settings) {
		// The SDCARD value is not stored at once: Settings first starts the SD picker for a
		// result.
		change(settings, "videoPackageName", Settings.SDCARD);
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SdVideosList.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** Opens the SD picker that Settings started, backs out of it and hands its result back. */
	private static void backOutOfThePicker(Settings settings, IntentForResult started) {
		SdVideosList picker = Robolectric.buildActivity(SdVideosList.class, started.intent).setup().get();
		// onBackPressed finishes with the RESULT_CANCELED that the picker set in onCreate, which
		// still carries first_selection.
		picker.onBackPressed();
		shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	@Test
	public void sdcardPickReturnsTheFileAndRelabels() throws Exception {
		// Creates Movies/clip.mp4 and notes.txt under external storage. The picker scans
		// recursively and keeps only .mp4 and .3gp names, so its list holds one entry.
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Movies");
		dir.mkdirs();
		File clip = new File(dir, "clip.mp4");
		new FileOutputStream(clip).close();
		new FileOutputStream(new File(dir, "notes.txt")).close();
		addContact("Ann", "Default (None)");

		Settings settings = open();
		IntentForResult started = pickFromSdcard(settings);
		SdVideosList picker = Robolectric.buildActivity(SdVideosList.class, started.intent).setup().get();
		ListView videos = picker.getListView();
		assertEquals(1, videos.getAdapter().getCount());
		shadowOf(videos).performItemClick(0);
		// A tap sets RESULT_OK with the file's path and name, then finishes the picker.
		assertTrue(picker.isFinishing());
		// The two activities were built separately, so the recorded result is handed back to
		// Settings by hand.
		shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());

		// An SD pick keeps the file in sdVideoPath while videoPath holds the SDCARD value. Default
		// rows therefore point at SDCARD, and their label gets the SD: prefix.
		assertEquals(clip.getAbsolutePath(), prefs.getString("sdVideoPath", null));
		assertEquals(Settings.SDCARD, prefs.getString("videoPath", null));
		assertEquals("clip.mp4", prefs.getString("videoName", null));
		assertArrayEquals(new String[] {"Default (SD: clip.mp4)", Settings.SDCARD}, PhoneContacts.videoOf("Ann"));
	}

	@Test
	public void backingOutOfTheSdcardPickRestoresTheList() {
		// Starts with an app as the previous default, so a restore can be seen.
		prefs.edit().putString("videoPath", APP_VIDEO).commit();
		Settings settings = open();
		IntentForResult started = pickFromSdcard(settings);
		backOutOfThePicker(settings, started);
		// Backing out puts the list back to the previous app value and leaves videoPath unchanged.
		assertEquals(APP_VIDEO, ((ListPreference) settings.findPreference("videoPackageName")).getValue());
		assertEquals(APP_VIDEO, prefs.getString("videoPath", null));

		// A cancelled result can also come back with no Intent at all
		shadowOf(settings).receiveResult(pickFromSdcard(settings).intent, Activity.RESULT_CANCELED, null);
		// Even with no result Intent, the list keeps the app value.
		assertEquals(APP_VIDEO, ((ListPreference) settings.findPreference("videoPackageName")).getValue());
	}

	@Test
	public void previewPlaysTheStoredVideoAndATapPausesIt() {
		// The file is stored only in sdVideoPath; the list and videoPath hold the SDCARD value.
		prefs.edit().putString("videoPackageName", Settings.SDCARD).putString("videoPath", Settings.SDCARD)
				.putString("sdVideoPath", "/sdcard/clip.mp4").commit();
		Settings settings = open();
		click(settings, "videoPreview");
		Intent started = shadowOf(settings).getNextStartedActivity();
		VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, started).setup().get();
		VideoView video = preview.findViewById(R.id.previewVid);
		// The preview resolves the SDCARD value to the stored file path.
		assertEquals("/sdcard/clip.mp4", shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		// An ACTION_UP touch on the video pauses playback.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(video.isPlaying());
	}

	@Test
	public void previewWithNoDefaultAsksForOneInstead() {
		Settings settings = open();
		click(settings, "videoPreview");
		// No activity starts; an alert asks for a default instead.
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("You have not selected a default video"));
	}

	@Test
	public void switchingOnWithNoDefaultAsksAndCancelTurnsItOff() {
		Settings settings = open();
		change(settings, "use_all", true);
		CheckBoxPreference enable = (CheckBoxPreference) settings.findPreference("use_all");
		// The box is checked at once, and the alert asking for a default is shown on top of it.
		assertTrue(enable.isChecked());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.cancel();
		// Dialog.cancel posts its work to the main looper, so the looper must be idled before
		// checking that the box was cleared.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(enable.isChecked());
		assertFalse(prefs.getBoolean("use_all", true));
		// After the cancel, the list is expected to hold None.
		assertEquals("None", ((ListPreference) settings.findPreference("videoPackageName")).getValue());
	}

	private ShadowAlertDialog firstPickChooser(Settings settings) {
		change(settings, "use_all", true);
		// The positive button leads from the question to the chooser titled Default video, after
		// the looper runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Default video", chooser.getTitle().toString());
		return chooser;
	}

	@Test
	public void firstPickOfAnAppStoresItAndRelabelsDefaultFollowers() throws Exception {
		installVideoApp();
		addContact("Ann", "Default (None)");
		Settings settings = open();
		// Item 0 is the SD card, so item 1 is the first installed app.
		firstPickChooser(settings).clickOnItem(1);
		assertEquals(APP_VIDEO, prefs.getString("videoPath", null));
		assertEquals(APP_VIDEO, ((ListPreference) settings.findPreference("videoPackageName")).getValue());
		assertEquals(APP_VIDEO, PhoneContacts.videoOf("Ann")[1]);
		// Picking an app keeps the switch on.
		assertTrue(((CheckBoxPreference) settings.findPreference("use_all")).isChecked());
	}

	@Test
	public void firstPickFromSdcardBackedOutTurnsTheSwitchOff() {
		Settings settings = open();
		firstPickChooser(settings).clickOnItem(0);
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		// A first pick marks the picker's start with first_selection true, and the picker echoes
		// it back in its result.
		assertTrue(started.intent.getBooleanExtra("first_selection", false));
		backOutOfThePicker(settings, started);
		// Backing out of a first pick turns the switch off and leaves the list at None.
		assertFalse(((CheckBoxPreference) settings.findPreference("use_all")).isChecked());
		assertEquals("None", ((ListPreference) settings.findPreference("videoPackageName")).getValue());
	}

	@Test
	public void getVideosOpensTheStoreSearchInABrowser() {
		Settings settings = open();
		click(settings, "getVideosPref");
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Only the view action and the host of the opened link are checked.
		assertEquals("market.android.com", browser.getData().getHost());
	}
}
