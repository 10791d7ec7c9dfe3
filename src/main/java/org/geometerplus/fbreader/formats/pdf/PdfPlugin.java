/*
 * Format plugin that accepts a fixed set of extensions and hands metadata reading to
 * PdfDescriptionReader. DecodingCover only triggers epub cover extraction. PDFDocInfo supplies the
 * field indices the reader passes to getpdfinfo.
 */
package org.geometerplus.fbreader.formats.pdf;

import android.content.ContentValues;

import com.android.rk.bookspath.Paths;
import com.android.rk.filesystem.ZLFile;

import java.io.File;

import org.geometerplus.fbreader.formats.FormatPlugin;

public class PdfPlugin extends FormatPlugin {
	
	@Override
	public boolean acceptsFile(ZLFile file) {
		if (file != null) {
			// intern() lets the == tests below match the string literals; the match is
			// case-sensitive, so "PDF" is rejected here.
			final String extension = file.getExtension().intern();
			if (extension == "epub" || extension == "fb2" || extension == "txt" || extension == "rtf" || 
					extension == "pdb" || extension == "rpdf" || extension == "rtxt" || extension == "cepub" ||
					extension == "mobi" || extension == "pdf" ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ContentValues readMetaInfo(ZLFile file) {
		return new PdfDescriptionReader(file).readMetaInfo();
	}

	@Override
	public String DecodingCover(ZLFile book) {
		if (book.myExtension.equalsIgnoreCase("epub")) {
			File dir = new File(Paths.coverDirectory());
			if (!dir.exists()) {
				dir.mkdirs();
			}
		// Runs for its side effect; the method returns null for every file.
		DecodingCoverUtil.readEpubCover(book);
		}
		return null;
	}

	/**
	 * Indices given to PdfBookReader.getpdfinfo to choose which document info field is returned.
	 */
	public class PDFDocInfo {
		public static final int PDF_DOC_INFO_TITLE = 0;
		public static final int PDF_DOC_INFO_SUBJECT = 1;
		public static final int PDF_DOC_INFO_KEYWORDS = 2;
		public static final int PDF_DOC_INFO_AUTHOR = 3;
		public static final int PDF_DOC_INFO_CREATOR = 4;
		public static final int PDF_DOC_INFO_PRODUCER = 5;
		public static final int PDF_DOC_INFO_CREATIONDATE = 6;
		public static final int PDF_DOC_INFO_MODDATE = 7;
	}

}
