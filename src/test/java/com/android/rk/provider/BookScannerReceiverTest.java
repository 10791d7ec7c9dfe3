/*
 * Robolectric tests of how BookScannerReceiver reacts to storage, USB, boot and shutdown intents.
 * Each test empties the primary scan folder first. It then delivers an intent, either straight to
 * onReceive or as a broadcast. StartExample.runStartedServices runs every BookScannService start
 * that was queued, and the test checks the resulting provider rows by file name. Some tests also
 * check which services the receiver started or stopped.
 */
package com.android.rk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.android.rk.bookspath.Paths;
import com.android.rk.provider.BooksStore.Book;

import java.io.File;
import java.util.Collections;

import org.geometerplus.fbreader.formats.pdf.TestBooks;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class BookScannerReceiverTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * The first folder of Paths.ScannBookPath, the one a volume scan walks.
	 */
	private final File storage = new File(Paths.ScannBookPath[0]);

	/**
	 * Runs before each test, so files from an earlier test cannot add rows.
	 */
	@Before
	public void emptyStorage() {
		delete(storage);
		storage.mkdirs();
	}

	/**
	 * Children are removed first because File.delete fails on a folder that is not empty.
	 * listFiles gives null for a plain file or a missing path, hence the empty array.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			delete(child);
		}
		file.delete();
	}

	private void receive(String action, Uri data) {
		// Calls onReceive directly, with no registration or looper involved.
		new BookScannerReceiver().onReceive(context, new Intent(action, data));
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// Goes through the system, and idling the main looper lets each registered receiver run
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * File names of all rows, sorted by path and joined by spaces. Rows /x/a.pdf and /x/sub/b.txt
	 * give "a.pdf b.txt".
	 */
	private String paths() {
		StringBuilder paths = new StringBuilder();
		try (Cursor cursor = context.getContentResolver().query(Book.CONTENT_URI,
				new String[] { Book.PATH }, null, null, Book.PATH)) {
			while (cursor.moveToNext()) {
				paths.append(new File(cursor.getString(0)).getName()).append(' ');
			}
		}
		return paths.toString().trim();
	}

	@Test
	public void bootAndShutdownSetTheirFlags() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		broadcast(new Intent(Intent.ACTION_SHUTDOWN));
		SharedPreferences preferences = context.getSharedPreferences("EBOOK_MOUNT", 0);
		assertTrue(preferences.getBoolean("BOOT_COMPLETED", false));
		assertTrue(preferences.getBoolean("SHUTDOWN", false));
	}

	@Test
	public void mountedStorageIsScannedAndGoneBooksAreDropped() throws Exception {
		// The scan is expected to go into sub, and to skip c.doc because of its extension.
		File pdf = TestBooks.pdf(storage, "a.pdf", "/Author (Kim)");
		new File(storage, "sub").mkdirs();
		TestBooks.text(storage, "sub/b.txt", "text");
		TestBooks.text(storage, "c.doc", "not a book");
		receive(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage));
		StartExample.runStartedServices();
		assertEquals("a.pdf b.txt", paths());

		// Marks every row as read, deletes the pdf, then rescans. The pdf's row must go, while
		// b.txt keeps last_readtime 5 because a known book is not read again on a folder scan.
		ContentValues read = new ContentValues();
		read.put(Book.LAST_READTIME, 5);
		context.getContentResolver().update(Book.CONTENT_URI, read, null, null);
		pdf.delete();
		receive("android.hardware.usb.action.USB_STATE_ADD", Uri.fromFile(storage));
		StartExample.runStartedServices();
		assertEquals("b.txt", paths());
		try (Cursor cursor = context.getContentResolver().query(Book.CONTENT_URI,
				new String[] { Book.LAST_READTIME }, null, null, null)) {
			cursor.moveToFirst();
			assertEquals(5, cursor.getInt(0));
		}
	}

	@Test
	public void scanFileAddsItsBookAndNoPathStartsNothing() throws Exception {
		File txt = TestBooks.text(storage, "new.txt", "text");
		receive(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(txt));
		StartExample.runStartedServices();
		assertEquals("new.txt", paths());

		// A "file:" URI has no path, so no scan is expected to start.
		receive(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file:"));
		assertNull(application.getNextStartedService());
	}

	@Test
	public void usbStateScansOnlyForMtpOnMountedStorage() {
		// A USB connection is expected to start a volume scan only when the USB config includes
		// mtp and the storage is mounted. The start's "volume" extra is the books URI.
		Intent usb = new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true);
		ShadowSystemProperties.override("persist.sys.usb.config", "mtp,adb");
		broadcast(usb);
		assertNull(application.getNextStartedService());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		broadcast(usb);
		assertEquals(Book.CONTENT_URI.toString(),
				application.getNextStartedService().getStringExtra("volume"));

		// With mass_storage and no mtp, the same intent starts nothing.
		ShadowSystemProperties.override("persist.sys.usb.config", "mass_storage,adb");
		broadcast(usb);
		assertNull(application.getNextStartedService());
	}

	@Test
	public void ejectStopsTheScannerAndRescansExceptForMassStorageOfTheFirstPath() throws Exception {
		ContentValues values = new ContentValues();
		// A row whose file does not exist.
		values.put(Book.PATH, "/mnt/usb/gone.pdf");
		context.getContentResolver().insert(Book.CONTENT_URI, values);
		// Ejecting /mnt/usb should stop the running scanner and start a rescan, and that rescan
		// drops the orphan row.
		receive(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(new File("/mnt/usb")));
		assertEquals(BookScannService.class.getName(),
				application.getNextStoppedService().getComponent().getClassName());
		StartExample.runStartedServices();
		assertEquals("", paths());

		// Ejecting the first scan path while in mass_storage mode should neither stop nor start
		// the scanner.
		ShadowSystemProperties.override("persist.sys.usb.config", "mass_storage");
		receive(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(storage));
		assertNull(application.getNextStoppedService());
		assertNull(application.getNextStartedService());
	}

	@Test
	public void isWorkedFindsTheRunningScanner() {
		BookScannerReceiver receiver = new BookScannerReceiver();
		// isWorked is expected to find BookScannService by its component among ActivityManager's
		// running services.
		assertFalse(receiver.isWorked(context));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(context, BookScannService.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
		assertTrue(receiver.isWorked(context));
	}
}
