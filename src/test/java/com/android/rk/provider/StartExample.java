package com.android.rk.provider;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.rk.bookspath.Paths;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: plays the system's part for storage that is mounted with the books of a folder, then
 * prints the rows of content://android/books and the cached covers.
 * mvn -q test -Dtest=StartExample -Dbooks=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void mountBooks() throws Exception {
		File storage = new File(Paths.ScannBookPath[0]);
		storage.mkdirs();
		// -Dbooks must name an existing folder, or listFiles returns null here.
		for (File book : new File(System.getProperty("books")).listFiles()) {
			// Only top-level files are copied; subfolders are skipped.
			if (book.isFile()) {
				// REPLACE_EXISTING lets a rerun copy over books left in storage by an earlier run.
				Files.copy(book.toPath(), new File(storage, book.getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Context context = RuntimeEnvironment.getApplication();
		new BookScannerReceiver().onReceive(context,
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage)));
		runStartedServices();

		Cursor cursor = context.getContentResolver().query(BooksStore.Book.CONTENT_URI, null, null,
				null, null);
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder("book:");
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Null columns are skipped, so each line lists only the values the scan set.
				if (!cursor.isNull(i)) {
					row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
				}
			}
			System.out.println(row);
		}
		cursor.close();
		// list returns null when no cover was ever cached.
		String[] covers = new File(Paths.coverDirectory()).list();
		for (String cover : covers == null ? new String[0] : covers) {
			System.out.println("cover: " + Paths.coverDirectory() + cover);
		}
	}

	/**
	 * Runs each BookScannService start that was asked for, as the system would, and waits for its
	 * scan to end.
	 */
	public static void runStartedServices() throws InterruptedException {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Takes queued starts one at a time until none are left.
		while ((intent = application.getNextStartedService()) != null) {
			ServiceController<BookScannService> controller = Robolectric
					.buildService(BookScannService.class, intent).create().startCommand(0, 1);
			// Polls every 10 ms up to 3000 times, about 30 s per service, for the IntentService
			// worker to stop itself.
			for (int i = 0; i < 3000 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
				Thread.sleep(10);
			}
			// Destroyed whether or not the scan finished in time.
			controller.destroy();
		}
	}
}
