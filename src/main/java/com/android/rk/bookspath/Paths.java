package com.android.rk.bookspath;

import android.os.Environment;

/**
 * Changing the first scan folder also moves the cover cache, since coverDirectory() is built from
 * [0] on every call.
 */
public class Paths {

	/**
	 * The folders that the book scanner walks; [0] is the primary storage.
	 */
	public static final String[] ScannBookPath = {
			Environment.getExternalStorageDirectory().getPath() };

	/**
	 * Epub covers are cached here; callers append a file name.
	 */
	public static String coverDirectory() {
		return ScannBookPath[0] + "/covers/";
	}
}
