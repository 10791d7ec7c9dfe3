/*
 * Robolectric tests of PdfBookReader on PDFs built by TestBooks. The first test opens a one-page
 * PDF and reads its info and pages, then closes it. It tracks a static count of open documents.
 * The second test checks the native status value that a failed open leaves.
 */
package org.geometerplus.fbreader.formats.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfBookReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PdfBookReader reader = new PdfBookReader();

	@Test
	public void aPdfOpensGivesItsInfoAndPagesAndCloses() throws Exception {
		File pdf = TestBooks.pdf(folder.getRoot(), "a.pdf", "/Author (Kim)");
		// A static count shared by all readers, so the test compares it to the value it read
		// before opening.
		int count = PdfBookReader.getDecodeCount();
		assertTrue(reader.open(pdf.getPath()));
		assertEquals(count + 1, PdfBookReader.getDecodeCount());
		assertEquals("Kim", reader.getpdfinfo(PdfPlugin.PDFDocInfo.PDF_DOC_INFO_AUTHOR));
		assertNull(reader.getpdfinfo(PdfPlugin.PDFDocInfo.PDF_DOC_INFO_TITLE));
		assertEquals(1, reader.getPageCount());
		// Pages count from 1: page 1 of this one-page PDF decodes, and page 2 gives null.
		assertNotNull(reader.decodeZoomImage(1, 0, 600, 800, 0, 0, 0, 30, 20, null));
		assertNull(reader.decodeZoomImage(2, 0, 600, 800, 0, 0, 0, 30, 20, null));
		reader.close();
		assertFalse(reader.isOpen());
		// Closing brings the count back to what it was before open.
		assertEquals(count, PdfBookReader.getDecodeCount());
	}

	@Test
	public void anEncryptedPdfIsExpiredAndAFileThatIsNoBookIsNot() throws Exception {
		File locked = TestBooks.pdf(folder.getRoot(), "locked.pdf", "/Encrypt 5 0 R");
		assertFalse(reader.open(locked.getPath()));
		// An encrypted PDF fails to open and leaves status 1.
		assertEquals(1, reader.getNativeDocValue());

		assertFalse(reader.open(TestBooks.text(folder.getRoot(), "b.pdf", "text").getPath()));
		// A file that is not a PDF also fails, but leaves status 0.
		assertEquals(0, reader.getNativeDocValue());
	}
}
