/*
 * Names the columns, default sort order and content URI of the books table, so providers and
 * queries share the same strings.
 */
package com.android.rk.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class BooksStore {
	
	static final String LOG_TAG = "BooksStore";
	
	/**
	 * Extends BaseColumns, yet declares its own _ID with the same "_id" value.
	 */
	public static class Book implements BaseColumns {
		
		public static final String _ID = "_id";
		public static final String TITLE = "title";
		public static final String AUTHORS = "authors";
		public static final String LANGUAGE = "language";
		public static final String SUBJECT = "subject";
		public static final String DESCRIPTION = "description";
		public static final String PUBLISHER = "publisher";
		public static final String PUBLISHDATE = "publishdate";
		public static final String REVIEWS = "reviews";
		public static final String PAGES = "pages";
		public static final String COVERAGEPATH = "coverage";
		public static final String PATH = "_path";
		public static final String DISPLAY_NAME = "_display_name";
		public static final String SIZE = "_size";
	    public static final String LAST_READTIME = "last_readtime";
		public static final String SORT_TITLE = "sort_title";
		public static final String RELATION = "relation";
		public static final String RIGHTS = "rights";
		
		/**
		 * Sorts rows by the sort_title column, in ascending order.
		 */
		public static final String DEFAULT_SORT_ORDER = "sort_title ASC";
		
		/**
		 * The same URI string that BookScannerReceiver passes as the scan "volume".
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://android/books");
	
	}
}
