/*
 * Builds a ContentValues row of book metadata for one file, with path, display name, size and
 * title taken from the file itself. Files whose extension is outside a fixed list are opened with
 * PdfBookReader, which supplies author, creation date, producer and subject by PDFDocInfo index.
 * Epub files also get a cover from DecodingCoverUtil. The listed formats get only file facts and a
 * placeholder author. The result is null when the decoder cannot open the file, and the decoder is
 * closed after its fields are read.
 */
package org.geometerplus.fbreader.formats.pdf;

import android.content.ContentValues;
import android.util.Log;

import com.android.rk.bookspath.Paths;
import com.android.rk.filesystem.ZLFile;

import java.io.File;

public class PdfDescriptionReader {

	/**
	 * File being described, fixed at construction and read by every step of readMetaInfo.
	 */
	private final ZLFile myBookFile;
	private static final String TAG = "BooksProvider+" + "PdfDescriptionReader";

	public PdfDescriptionReader(ZLFile file) {
		myBookFile = file;
	}

	public ContentValues readMetaInfo() {
		ContentValues myline = new ContentValues();
		// Matching ignores case, so "book.FB2" takes the basic branch while "book.PDF" and
		// "book.epub" go to the decoder.
		if (!myBookFile.getExtension().equalsIgnoreCase("fb2")&&!myBookFile.getExtension().equalsIgnoreCase("txt")
				&&!myBookFile.getExtension().equalsIgnoreCase("pdb")&&!myBookFile.getExtension().equalsIgnoreCase("rtxt")
				&&!myBookFile.getExtension().equalsIgnoreCase("mobi")&&!myBookFile.getExtension().equalsIgnoreCase("cepub")
				&&!myBookFile.getExtension().equalsIgnoreCase("rtf")){
		PdfBookReader decoder = new PdfBookReader();
		String path = myBookFile.getPath();
		if (!decoder.open(path)) {
			Log.e("PdfDescriptionReader", "open ebook fail!" + path);
			// A null row is how the caller learns the open failed; PdfPlugin.readMetaInfo returns
			// it unchanged.
			myline = null;
		} else {
			String cover = null;
			// Makes sure the cover directory exists before any cover is decoded below.
			File dir = new File(Paths.coverDirectory());
			if (!dir.exists()) {
				dir.mkdirs();
				Log.e("PdfDescriptionReader", "mkdir  coverdir fail!"
						+ dir.isDirectory());
			}
		
			String author = decoder.getpdfinfo(PdfPlugin.PDFDocInfo.PDF_DOC_INFO_AUTHOR);
			String publish = decoder.getpdfinfo(PdfPlugin.PDFDocInfo.PDF_DOC_INFO_CREATIONDATE);
			String title = myBookFile.getName(false);
			String publisher = decoder.getpdfinfo(PdfPlugin.PDFDocInfo.PDF_DOC_INFO_PRODUCER);
			String subject = decoder.getpdfinfo(PdfPlugin.PDFDocInfo.PDF_DOC_INFO_SUBJECT);
			// A missing author is stored as "other", the same placeholder the basic branch uses.
			if(author == null)
				author = "other";
			if(title == null || " ".equals(title))
				title = myBookFile.getName(false);
			myline.put("authors", author);
			myline.put("_path", myBookFile.getPath());
			myline.put("title", title);
			myline.put("_display_name", myBookFile.getName(false));
			myline.put("publisher", publisher);
			myline.put("_size", myBookFile.size());
			myline.put("publishdate", publish);
			myline.put("subject", subject);
			// Only epub files get a cover value; every other decoded file stores a null
			// "coverage".
			if(myBookFile.getExtension().equalsIgnoreCase("epub")){
				cover = DecodingCoverUtil.readEpubCover(myBookFile);
			}
			myline.put("coverage", cover);
			// Closed only after all getpdfinfo calls, since they read from the open document.
			decoder.close();
		}
		}else{
			// formats listed above get only basic file information
			 myline.put("authors", "other");
			 myline.put("_path", myBookFile.getPath());
			 myline.put("_display_name", myBookFile.getName(false));
			 myline.put("title", myBookFile.getName(false));
			 myline.put("_size", myBookFile.size());
		}
		return myline;

	}


}
