package com.android.rk.provider;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.rk.bookspath.Paths;
import com.android.rk.filesystem.ZLFile;

import java.io.File;

import org.geometerplus.fbreader.formats.FormatPlugin;
import org.geometerplus.fbreader.formats.pdf.PdfPlugin;

/**
 * Scans the book folders into the book provider on its own worker thread and stops itself when
 * done: a "volume" extra scans every folder of Paths.ScannBookPath, a "filepath" extra one file
 * or folder.
 */
public class BookScannService extends IntentService {
	private static final String TAG = "BookScannService";

	private final FormatPlugin mPlugin = new PdfPlugin();

	public BookScannService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String volume = intent.getStringExtra("volume");
		// A "volume" extra is parsed as the content URI to write to, e.g.
		// BooksStore.Book.CONTENT_URI.
		if (volume != null) {
			Uri uri = Uri.parse(volume);
			for (String path : Paths.ScannBookPath) {
				scanFolder(uri, new File(path));
			}
			// The prune runs after every folder is scanned and has no path limit, so it drops any
			// row whose file is gone, e.g. /mnt/usb/gone.pdf after an eject.
			deleteMissing(uri, null);
		} else {
			// Without a "volume" extra, "filepath" is required: new File(null) throws
			// NullPointerException.
			File file = new File(intent.getStringExtra("filepath"));
			if (file.isDirectory()) {
				scanFolder(BooksStore.Book.CONTENT_URI, file);
			} else if (file.exists()) {
				// A single file is always read again, so a known book's row is refreshed from its
				// current metadata.
				scanBook(BooksStore.Book.CONTENT_URI, file, true);
			}
			// Only rows for this file or folder are pruned.
			deleteMissing(BooksStore.Book.CONTENT_URI, file.getPath());
		}
	}

	private void scanFolder(Uri uri, File folder) {
		File[] files = folder.listFiles();
		// listFiles returns null for a folder that can't be read or isn't a directory.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				scanFolder(uri, file);
			} else {
				scanBook(uri, file, false);
			}
		}
	}

	/**
	 * A book with a row is read again only when asked to, so what a reader wrote to its row stays.
	 */
	private void scanBook(Uri uri, File file, boolean again) {
		ZLFile book = ZLFile.createFileByPath(file.getPath());
		if (!mPlugin.acceptsFile(book)) {
			return;
		}
		String[] args = { book.getPath() };
		Cursor cursor = getContentResolver().query(uri, new String[] { BooksStore.Book._ID },
				BooksStore.Book.PATH + "=?", args, null);
		boolean known = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		if (known && !again) {
			return;
		}
		ContentValues values = mPlugin.readMetaInfo(book);
		// A file the plugin can't read gets no row, so the next scan tries it again.
		if (values == null) {
			Log.w(TAG, "can't read " + file);
		} else if (known) {
			// Only the columns in values change; the rest of the row, such as last_readtime, keeps
			// its contents.
			getContentResolver().update(uri, values, BooksStore.Book.PATH + "=?", args);
		} else {
			getContentResolver().insert(uri, values);
		}
	}

	/**
	 * Drops the rows, under a path or all, whose file no longer exists.
	 */
	private void deleteMissing(Uri uri, String under) {
		Cursor cursor = getContentResolver().query(uri, new String[] { BooksStore.Book.PATH },
				null, null, null);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			if (path != null && !new File(path).exists()
					&& (under == null || path.equals(under) || path.startsWith(under + "/"))) {
				getContentResolver().delete(uri, BooksStore.Book.PATH + "=?", new String[] { path });
			}
		}
		cursor.close();
	}
}
