/*
 * Exposes one SQLite table through the ContentProvider calls the screens use. query and insert
 * work on the whole table, update changes a single row picked by the id at the end of the URI, and
 * delete is refused. The table is created when contactsinfo.db is first opened, at schema version
 * 1.
 */
package com.velmevex.videoringer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own contact rows: _id, name, video (the label shown) and videopath (what
 * VideoActivity plays for that contact), kept in SQLite.
 */
public class ContactsInfo extends ContentProvider {

	public static final String AUTHORITY = "com.velmevex.videoringer.provider.ContactsInfo";

	public static final class Contacts {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the database lazily on the first get call, so onCreate does no
		// disk work.
		helper = new SQLiteOpenHelper(getContext(), "contactsinfo.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "name TEXT, video TEXT, videopath TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The URI is not examined: every query reads the contacts table with the caller's
		// projection, selection and order.
		return helper.getReadableDatabase().query("contacts", projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert("contacts", null, values);
		// The returned URI ends in the new row's id, the form update expects.
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
	}

	/** Updates the one row at CONTENT_URI/<id>. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The caller's selection is ignored and the id comes from the URI, so .../contacts/3
		// updates row 3. Because _id is the primary key, the returned count is 0 or 1.
		return helper.getWritableDatabase().update("contacts", values, "_id = ?",
				new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
