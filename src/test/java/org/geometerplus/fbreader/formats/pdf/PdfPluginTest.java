/*
 * Robolectric tests of PdfPlugin on books built by TestBooks. They check which extensions it
 * accepts and which columns readMetaInfo fills for txt, PDF and epub files. They also check how
 * epub covers are found, scaled and cached under Paths.coverDirectory().
 */
package org.geometerplus.fbreader.formats.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.android.rk.bookspath.Paths;
import com.android.rk.filesystem.ZLFile;

import java.io.File;

import org.geometerplus.fbreader.formats.FormatPlugin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfPluginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final FormatPlugin plugin = new PdfPlugin();

	private ZLFile book(File file) {
		return ZLFile.createFileByPath(file.getPath());
	}

	@Test
	public void acceptsTheTenExtensionsInAnyCase() {
		for (String name : new String[] { "a.epub", "a.fb2", "a.txt", "a.rtf", "a.pdb", "a.rpdf",
				"a.rtxt", "a.cepub", "a.mobi", "B.PDF" }) {
			assertTrue(name, plugin.acceptsFile(ZLFile.createFileByPath("/books/" + name)));
		}
		assertFalse(plugin.acceptsFile(ZLFile.createFileByPath("/books/a.doc")));
		assertFalse(plugin.acceptsFile(ZLFile.createFileByPath("/books/README")));
	}

	@Test
	public void readsATxtAsBasicFileFields() throws Exception {
		File txt = TestBooks.text(folder.getRoot(), "notes.txt", "hello");
		ContentValues values = plugin.readMetaInfo(book(txt));
		// A txt gets exactly five values: "other" as authors, the file name as title and display
		// name, the path, and the size, which is 5 bytes for "hello".
		assertEquals("other", values.getAsString("authors"));
		assertEquals("notes.txt", values.getAsString("title"));
		assertEquals("notes.txt", values.getAsString("_display_name"));
		assertEquals(txt.getPath(), values.getAsString("_path"));
		assertEquals(5L, (long) values.getAsLong("_size"));
		assertEquals(5, values.size());
	}

	@Test
	public void readsAPdfsInfoThroughTheDecoder() throws Exception {
		// Info keys map to columns: Author to authors, Producer to publisher, CreationDate to
		// publishdate, Subject to subject.
		File pdf = TestBooks.pdf(folder.getRoot(), "report.pdf", "/Author (Ann Lee)"
				+ " /Producer (Press) /CreationDate (D:20200101) /Subject (Maps)");
		ContentValues values = plugin.readMetaInfo(book(pdf));
		assertEquals("Ann Lee", values.getAsString("authors"));
		assertEquals("Press", values.getAsString("publisher"));
		assertEquals("D:20200101", values.getAsString("publishdate"));
		assertEquals("Maps", values.getAsString("subject"));
		// The info has no Title, so the file name is used; a PDF gets no cover.
		assertEquals("report.pdf", values.getAsString("title"));
		assertNull(values.getAsString("coverage"));

		File bare = TestBooks.pdf(folder.getRoot(), "bare.pdf", "");
		// An empty info dictionary falls back to "other" for authors.
		assertEquals("other", plugin.readMetaInfo(book(bare)).getAsString("authors"));
	}

	@Test
	public void aBookTheDecoderCannotOpenGivesNull() throws Exception {
		// A .pdf file the decoder cannot open yields null, which the scanner logs and skips.
		assertNull(plugin.readMetaInfo(book(TestBooks.text(folder.getRoot(), "fake.pdf", "no pdf"))));
	}

	@Test
	public void anEpubCoverNamedByCoverXhtmlIsCachedAsA90x120Png() throws Exception {
		File epub = TestBooks.epub(folder.getRoot(), "novel.epub",
				"<html><body><img src=\"images/cover.jpg\"/></body></html>", "OEBPS/images/cover.jpg", 300, 400);
		String coverage = plugin.readMetaInfo(book(epub)).getAsString("coverage");
		// The cached name is the book's file name without its dot, followed by the image's name:
		// "novel.epub" and "cover.jpg" give "novelepubcover.jpg".
		assertEquals(Paths.coverDirectory() + "novelepubcover.jpg", coverage);
		Bitmap cover = BitmapFactory.decodeFile(coverage);
		// The 300x400 image is expected to come out as 90x120 and still red at its centre.
		assertEquals(90, cover.getWidth());
		assertEquals(120, cover.getHeight());
		int pixel = cover.getPixel(45, 60);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);

		// Reading the book again must leave the cached cover untouched, so its modified time stays
		// 1000.
		new File(coverage).setLastModified(1000);
		assertEquals(coverage, plugin.readMetaInfo(book(epub)).getAsString("coverage"));
		assertEquals(1000, new File(coverage).lastModified());

		File tale = TestBooks.epub(folder.getRoot(), "tale.epub",
				"<img src=\"../images/front.jpg\"/>", "OEBPS/images/front.jpg", 300, 400);
		assertEquals(Paths.coverDirectory() + "taleepubfront.jpg",
				plugin.readMetaInfo(book(tale)).getAsString("coverage"));
	}

	@Test
	public void withoutCoverXhtmlAnImageNamedCoverIsUsedAndASmallOneKeepsItsSize() throws Exception {
		// With no cover.xhtml, the image whose name contains "cover" is used. At 80x100 it is
		// smaller than 90x120, so it keeps its size.
		File epub = TestBooks.epub(folder.getRoot(), "short.epub", null, "OEBPS/mycover.png", 80, 100);
		plugin.DecodingCover(book(epub));
		Bitmap cover = BitmapFactory.decodeFile(Paths.coverDirectory() + "shortepubmycover.png");
		assertEquals(80, cover.getWidth());
		assertEquals(100, cover.getHeight());
	}
}
