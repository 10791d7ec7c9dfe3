/*
 * Keeps books in one SQLite table, opened through DatabaseHelper. URI_MATCHER accepts the whole
 * collection or one book by numeric id. For an id URI, where and whereArgs add an "_id=?" clause
 * and its argument, and query, update and delete all build their SQL through these two methods.
 * insert accepts only the collection URI and fills in a sort title. Any URI that does not match
 * throws IllegalArgumentException before the database is touched.
 */
package com.android.rk.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.android.rk.provider.BooksStore.Book;

/**
 * The books of content://android/books, one row a book, in a table with BooksStore.Book's columns.
 */
public class BooksProvider extends ContentProvider {

	private static final String TABLE = "books";
	/**
	 * Match codes for URI_MATCHER; UriMatcher returns NO_MATCH for any other URI, which where
	 * rejects.
	 */
	private static final int BOOKS = 1;
	private static final int BOOK_ID = 2;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI("android", "books", BOOKS);
		// "#" matches only a numeric segment, so "books/abc" matches neither pattern and is
		// rejected as unknown.
		URI_MATCHER.addURI("android", "books/#", BOOK_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Database file books.db at schema version 1; onCreate builds the table the first time
			// the database is opened.
			super(context, "books.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// No column is unique, so inserting the same _path twice gives two rows. The scanner
			// prevents this by querying for the path before it inserts.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, title TEXT, authors TEXT,"
					+ " language TEXT, subject TEXT, description TEXT, publisher TEXT, publishdate TEXT,"
					+ " reviews TEXT, pages INTEGER, coverage TEXT, _path TEXT, _display_name TEXT,"
					+ " _size INTEGER, last_readtime INTEGER, sort_title TEXT, relation TEXT, rights TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Opens nothing yet; the file is created or opened on the first getReadableDatabase or
		// getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * A book's URI narrows the selection to its _id.
	 */
	private static String where(Uri uri, String selection) {
		// Example: selection "title=?" with a URI ending in /books/7 gives "(title=?) AND
		// (_id=?)". A null selection gives just "_id=?".
		switch (URI_MATCHER.match(uri)) {
		case BOOKS:
			return selection;
		case BOOK_ID:
			return DatabaseUtils.concatenateWhere(selection, Book._ID + "=?");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (URI_MATCHER.match(uri) == BOOK_ID) {
			// The id goes after the caller's arguments so each value lines up with its "?": ["x"]
			// plus id 7 gives ["x", "7"], and null arguments give ["7"].
			return DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		}
		return selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// where runs before whereArgs, so an unknown URI throws first. A null sortOrder falls back
		// to Book.DEFAULT_SORT_ORDER; BooksProviderTest expects that order to ignore case.
		return mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null,
				sortOrder == null ? Book.DEFAULT_SORT_ORDER : sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * A book with no sort title sorts by its title in lower case.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// An id URI is refused here too: a new row's _id comes from SQLite.
		if (URI_MATCHER.match(uri) != BOOKS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Works on a copy so that adding the sort title leaves the caller's values unchanged.
		values = new ContentValues(values);
		String title = values.getAsString(Book.TITLE);
		// A sort title the caller gives, even null, is kept. Title "My Book" with no sort title
		// stores "my book".
		if (!values.containsKey(Book.SORT_TITLE) && title != null) {
			values.put(Book.SORT_TITLE, title.toLowerCase());
		}
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 when the row cannot be written, which becomes null;
		// otherwise the result is the new row's URI, such as .../books/3.
		return id < 0 ? null : ContentUris.withAppendedId(Book.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed; with an id URI that is at most one.
		return mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
				whereArgs(uri, selectionArgs));
	}
}
