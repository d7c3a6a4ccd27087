package com.velmevex.videoringer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.velmevex.videoringer.provider.ContactsInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Test stand-in for the phone's contacts app (the host's): rows of _id, display_name, number,
 * answering the contacts list, the phone lookup and (with no photo) the photo query. Also reads
 * the app's own ContactsInfo rows.
 */
public class PhoneContacts extends ContentProvider {

	private static final List<String> COLUMNS = Arrays.asList("_id", "display_name", "number");
	private static Object[][] rows;

	static void install(Object[]... contacts) {
		rows = contacts;
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** The video label and path of the app's row for that name, or null. */
	static String[] videoOf(String name) {
		Cursor cur = RuntimeEnvironment.getApplication().getContentResolver().query(
				ContactsInfo.Contacts.CONTENT_URI, new String[] {"video", "videopath"}, "name = ?",
				new String[] {name}, null);
		String[] video = cur.moveToFirst() ? new String[] {cur.getString(0), cur.getString(1)} : null;
		cur.close();
		return video;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor cursor = new MatrixCursor(projection);
		boolean lookup = uri.getPathSegments().contains("phone_lookup");
		for (Object[] row : rows) {
			if (uri.getPath().endsWith("photo")
					|| lookup && !row[2].equals(uri.getLastPathSegment())) {
				continue;
			}
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row[COLUMNS.indexOf(projection[i])];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
