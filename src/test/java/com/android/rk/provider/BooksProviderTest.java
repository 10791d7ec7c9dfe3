/*
 * Robolectric tests of BooksProvider through a ContentResolver. insert adds rows with only a
 * title, and titles reads them back in the default order. Id URIs are expected to narrow update,
 * query and delete to a single row.
 */
package com.android.rk.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.rk.provider.BooksStore.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BooksProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri insert(String title) {
		ContentValues values = new ContentValues();
		values.put(Book.TITLE, title);
		// Returns the new row's URI, which the id-based tests pass back to the provider.
		return resolver.insert(Book.CONTENT_URI, values);
	}

	private String titles() {
		StringBuilder titles = new StringBuilder();
		// A null sort order makes the provider use its default order.
		try (Cursor cursor = resolver.query(Book.CONTENT_URI, null, null, null, null)) {
			while (cursor.moveToNext()) {
				titles.append(cursor.getString(cursor.getColumnIndex(Book.TITLE))).append(' ');
			}
		}
		return titles.toString().trim();
	}

	@Test
	public void booksComeInTitleOrderWhateverTheCase() {
		insert("b");
		insert("A");
		insert("c");
		// The expected order ignores case.
		assertEquals("A b c", titles());
	}

	@Test
	public void oneBookIsUpdatedAndDeletedByItsUri() {
		Uri first = insert("first");
		insert("second");
		ContentValues values = new ContentValues();
		values.put(Book.AUTHORS, "Ann");
		// Two rows exist, and a count of 1 shows the URI's id restricted the update.
		assertEquals(1, resolver.update(first, values, null, null));
		try (Cursor cursor = resolver.query(first, new String[] { Book.AUTHORS }, null, null, null)) {
			cursor.moveToFirst();
			assertEquals("Ann", cursor.getString(0));
			// The query by id URI returns only that book.
			assertEquals(1, cursor.getCount());
		}
		assertEquals(1, resolver.delete(first, null, null));
		// Only the second row remains after deleting the first by its URI.
		assertEquals("second", titles());
	}
}
