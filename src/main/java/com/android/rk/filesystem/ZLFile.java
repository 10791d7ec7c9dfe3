package com.android.rk.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A book file on disk, or an entry inside a zip-based book such as epub.
 */
public class ZLFile {

	public final String myExtension;
	private final String myPath;
	private final ZipEntry myEntry;

	/**
	 * The constructor calls getName, which reads myPath and myEntry, so both must be assigned
	 * before the extension is worked out.
	 */
	private ZLFile(String path, ZipEntry entry) {
		myPath = path;
		myEntry = entry;
		String name = getName(false);
		int index = name.lastIndexOf('.');
		// Lower-cased, so "B.PDF" gives "pdf". A name with no dot, or ending in a dot, gives "".
		myExtension = index < 0 ? "" : name.substring(index + 1).toLowerCase();
	}

	public static ZLFile createFileByPath(String path) {
		return new ZLFile(path, null);
	}

	public String getExtension() {
		return myExtension;
	}

	/**
	 * The short name: for an archive entry the part after its last '/'.
	 */
	public String getName(boolean hideExtension) {
		String name = myEntry == null ? new File(myPath).getName() : myEntry.getName();
		// lastIndexOf returns -1 when there is no '/', so the whole name stays;
		// "OEBPS/images/cover.jpg" gives "cover.jpg".
		name = name.substring(name.lastIndexOf('/') + 1);
		if (hideExtension && name.lastIndexOf('.') >= 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return name;
	}

	public String getPath() {
		// An entry's path is the archive path, ':' and the entry name, e.g.
		// "/b/novel.epub:OEBPS/cover.xhtml".
		return myEntry == null ? myPath : myPath + ":" + myEntry.getName();
	}

	public long size() {
		// ZipEntry.getSize returns -1 when the archive does not record the size.
		return myEntry == null ? new File(myPath).length() : myEntry.getSize();
	}

	public InputStream getInputStream() throws IOException {
		if (myEntry == null) {
			return new FileInputStream(myPath);
		}
		final ZipFile zip = new ZipFile(myPath);
		// Closing the returned stream closes the ZipFile, which also closes the entry stream; the
		// archive stays open until the caller closes it.
		return new FilterInputStream(zip.getInputStream(myEntry)) {
			@Override
			public void close() throws IOException {
				zip.close();
			}
		};
	}

	/**
	 * A zip archive's file entries; none for any other file.
	 */
	public List<ZLFile> children() {
		List<ZLFile> children = new ArrayList<ZLFile>();
		// Only a file on disk is opened as an archive, so an entry never has children.
		if (myEntry == null) {
			try (ZipFile zip = new ZipFile(myPath)) {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					if (!entry.isDirectory()) {
						children.add(new ZLFile(myPath, entry));
					}
				}
			} catch (IOException e) {
				// not a zip archive: no children
			}
		}
		return children;
	}
}
