/*
 * A book format: acceptsFile picks files, readMetaInfo gives a book's row values, DecodingCover
 * makes its cover.
 */
package org.geometerplus.fbreader.formats;

import android.content.ContentValues;

import com.android.rk.filesystem.ZLFile;

public abstract class FormatPlugin {

	public abstract boolean acceptsFile(ZLFile file);

	public abstract ContentValues readMetaInfo(ZLFile file);

	public abstract String DecodingCover(ZLFile book);
}
