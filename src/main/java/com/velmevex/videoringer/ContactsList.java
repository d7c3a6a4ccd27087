/*
 * Keeps the app's contact table in step with the phone's contacts and lets the user pick a video
 * for each row. onCreate first inserts a row for each phone display name not yet stored, then
 * shows the table sorted by name, with each row's video label under its name. A tap remembers the
 * row id and offers Default, the SD picker and each app answering the video action. Every choice
 * goes through updatePicked, which updates that row and requeries the list. SD picks come back
 * through onActivityResult, so pickedId must still hold the tapped row at that point.
 */
package com.velmevex.videoringer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.velmevex.videoringer.provider.ContactsInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists every contact with its video; a tap gives the contact its own video or sets it back to
 * the default.
 */
public class ContactsList extends ListActivity {

	/**
	 * Request code for the SD picker; onActivityResult ignores results that carry any other code.
	 */
	public static final int VIDEO_PICKER_ID = 0;
	private SharedPreferences prefs;
	private Cursor contacts;
	/**
	 * Set before the dialog opens, so both a dialog choice and a later picker result update the
	 * same row.
	 */
	private long pickedId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs before the query, so newly added phone contacts appear in the list at once.
		addPhoneContacts();

		contacts = managedQuery(ContactsInfo.Contacts.CONTENT_URI, new String[] {"_id", "name", "video"},
				null, null, "name ASC");
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, contacts,
				new String[] {"name", "video"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	/**
	 * Adds each phone contact that has no row yet, following the default video.
	 */
	private void addPhoneContacts() {
		Set<String> known = new HashSet<String>();
		Cursor cur = getContentResolver().query(ContactsInfo.Contacts.CONTENT_URI, new String[] {"name"},
				null, null, null);
		while (cur.moveToNext()) {
			known.add(cur.getString(0));
		}
		cur.close();

		Cursor phone = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
		// ContentResolver.query returns null when it cannot reach the provider; then no rows are
		// added.
		if (phone == null) {
			return;
		}
		while (phone.moveToNext()) {
			String name = phone.getString(0);
			// Set.add returns false for a name already stored or already seen in this pass, so
			// duplicate display names give one row and reopening the screen adds none.
			if (known.add(name)) {
				ContentValues cv = defaultVideo();
				cv.put("name", name);
				getContentResolver().insert(ContactsInfo.Contacts.CONTENT_URI, cv);
			}
		}
		phone.close();
	}

	private ContentValues defaultVideo() {
		ContentValues cv = new ContentValues();
		// The label takes the default's name at insert time: videoName Rain gives Default (Rain),
		// and an unset name gives Default ().
		cv.put("video", "Default (" + prefs.getString("videoName", "") + ")");
		cv.put("videopath", prefs.getString("videoPath", VideoActivity.VIDEO_DEFAULT_PATH));
		return cv;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		pickedId = id;

		// Default, sdcard, then every installed video app
		Intent i = new Intent("com.inc.videotones.VIDEOS");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(i, 0);
		// The two fixed entries come first, so app x sits at index x + 2. With one app both arrays
		// have length 3, and values[0] and values[1] stay null; the dialog handles items 0 and 1
		// without reading them.
		final String[] entries = new String[apps.size() + 2];
		final String[] values = new String[apps.size() + 2];
		entries[0] = "Default";
		entries[1] = "From sdcard...";
		for (int x = 0; x < apps.size(); x++) {
			String packageName = apps.get(x).activityInfo.packageName;
			// Fallback label, kept when the app has no video_title string or its resources cannot
			// be loaded.
			entries[x + 2] = "Video Name";
			try {
				Resources pr = pm.getResourcesForApplication(packageName);
				int titleId = pr.getIdentifier("video_title", "string", packageName);
				if (titleId > 0) {
					entries[x + 2] = pr.getString(titleId);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			// The path points at the app's raw resource named video.
			values[x + 2] = "android.resource://" + packageName + "/raw/video";
		}

		new AlertDialog.Builder(this).setTitle("Video").setItems(entries, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					updatePicked(defaultVideo());
				} else if (item == 1) {
					startActivityForResult(new Intent(ContactsList.this, SdVideosList.class), VIDEO_PICKER_ID);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("video", entries[item]);
					cv.put("videopath", values[item]);
					updatePicked(cv);
				}
			}
		}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick changes nothing
		if (requestCode == VIDEO_PICKER_ID && resultCode == RESULT_OK) {
			ContentValues cv = new ContentValues();
			// The SD: prefix marks picker choices, so bob.mp4 is shown as SD: bob.mp4.
			cv.put("video", "SD: " + data.getStringExtra("videoName"));
			cv.put("videopath", data.getStringExtra("videoPath"));
			updatePicked(cv);
		}
	}

	private void updatePicked(ContentValues cv) {
		// The provider's update takes the row id from this URI's last path segment.
		getContentResolver().update(ContentUris.withAppendedId(ContactsInfo.Contacts.CONTENT_URI, pickedId),
				cv, null, null);
		// Refreshes the managed cursor so the adapter shows the new label.
		contacts.requery();
	}
}
