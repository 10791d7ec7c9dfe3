package org.geometerplus.fbreader.formats.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Books made for the tests: a one-page PDF with an info dictionary, an epub holding a red image.
 */
public final class TestBooks {

	public static File pdf(File dir, String name, String info) throws IOException {
		// info goes unchanged into object 4, which the trailer's /Info points at, e.g. "/Author
		// (Kim)".
		return text(dir, name, "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
				+ "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
				+ "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n"
				+ "4 0 obj << " + info + " >> endobj\ntrailer << /Root 1 0 R /Info 4 0 R >>\n%%EOF\n");
	}

	public static File text(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		// ISO-8859-1 writes one byte per character, so "hello" makes a 5-byte file.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/**
	 * An epub with a red width x height JPEG under imageEntry, and a cover.xhtml when coverXhtml is
	 * not null.
	 */
	public static File epub(File dir, String name, String coverXhtml, String imageEntry, int width,
			int height) throws IOException {
		File file = new File(dir, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("mimetype"));
			zip.write("application/epub+zip".getBytes(StandardCharsets.US_ASCII));
			if (coverXhtml != null) {
				// cover.xhtml always sits at this fixed entry name.
				zip.putNextEntry(new ZipEntry("OEBPS/cover.xhtml"));
				zip.write(coverXhtml.getBytes(StandardCharsets.US_ASCII));
			}
			zip.putNextEntry(new ZipEntry(imageEntry));
			Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			image.eraseColor(Color.RED);
			// The entry holds JPEG data whatever its name's extension, e.g. "OEBPS/mycover.png".
			image.compress(Bitmap.CompressFormat.JPEG, 90, zip);
		}
		return file;
	}
}
