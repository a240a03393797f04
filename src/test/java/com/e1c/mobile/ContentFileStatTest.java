/*
 * Runs ContentFileStat and Utils' content-path helpers against a provider defined in the test,
 * Files, registered under test.files and, for the thumbnail test, under media as well. Files
 * serves rows from a static list shared by query, openFile and delete, and setup empties it before
 * each test. A numeric last path segment picks one row; any other segment returns them all. Tests
 * add rows, walk a listing with getFirst and getNext, read the current row's fields, and check
 * that removal drops both the row and its file on disk.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** ContentFileStat and Utils' content paths: listing and removing the rows of a content provider. */
@RunWith(RobolectricTestRunner.class)
public class ContentFileStatTest {
	/**
	 * A collection URI: its last segment is not numeric, so Files returns every row.
	 */
	static final String DIR = "content://test.files/items";

	/** A provider of PNG files: rows of id, name, path, size, added, modified; ".../<id>" is one row and opens its file. */
	public static class Files extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself; tests reach the rows
		 * through this list.
		 */
		static List<Object[]> sRows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { BaseColumns._ID, MediaColumns.DISPLAY_NAME,
					MediaColumns.DATA, MediaColumns.SIZE, MediaColumns.DATE_ADDED, MediaColumns.DATE_MODIFIED });
			// A row is kept when the last segment is not numeric or equals its id; for example
			// .../items/9 yields only the row with id 9.
			for (Object[] row : sRows)
				if (!TextUtils.isDigitsOnly(uri.getLastPathSegment()) || uri.getLastPathSegment().equals(row[0].toString()))
					c.addRow(row);
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Opens the file named in the row's path column, read-only; an unknown id throws
			// FileNotFoundException.
			for (Object[] row : sRows)
				if (uri.getLastPathSegment().equals(row[0].toString()))
					return ParcelFileDescriptor.open(new File((String) row[2]), ParcelFileDescriptor.MODE_READ_ONLY);
			throw new java.io.FileNotFoundException(uri.toString());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int before = sRows.size();
			// Returns how many rows were removed, so deleting the same id again returns 0.
			sRows.removeIf(row -> uri.getLastPathSegment().equals(row[0].toString()));
			return before - sRows.size();
		}
	}

	App mApp;

	@Before
	public void start() {
		mApp = Engine.start();
		Files.sRows.clear();
		// Registered under test.files so DIR resolves to it; the rows are cleared first because
		// the list is static.
		Robolectric.buildContentProvider(Files.class).create("test.files");
	}

	@Test
	public void listingStepsThroughTheRowsAsChildUris() {
		Files.sRows.add(new Object[] { 4L, "a.jpg", "/sdcard/a.jpg", 1200L, 1700000000L, 1700000100L });
		Files.sRows.add(new Object[] { 9L, "b.mp4", "/sdcard/b.mp4", 3400L, 1700000200L, 1700000300L });

		ContentFileStat stat = ContentFileStat.open(DIR);
		// Each item comes back as DIR plus its row id, and the field getters read the current row.
		assertEquals(DIR + "/4", stat.getFirst());
		assertEquals(1200, stat.getSize());
		assertEquals(1700000000L, stat.getCreatedDate());
		assertEquals(1700000100L, stat.getModifiedDate());
		assertEquals("/sdcard/a.jpg", stat.getData());
		// A listing from DIR gives no thumbnail; the thumbnail test lists the media image path
		// instead.
		assertNull(stat.getThumbnail());
		assertEquals(DIR + "/9", stat.getNext());
		assertEquals("/sdcard/b.mp4", stat.getData());
		// null after the last row marks the end of the listing.
		assertNull(stat.getNext());
		stat.close();
	}

	@Test
	public void mediaImageListingGivesTheRowsThumbnail() throws Exception {
		// A real 64x48 PNG on disk, since the thumbnail is made from the row's file.
		File file = new File(Utils.getDataDirectory(), "m.png");
		Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.sRows.add(new Object[] { 7L, "m.png", file.getPath(), file.length(), 1L, 2L });
		// Registered again under media, the authority of Utils.sImageLibPath, so the image library
		// listing reaches the same rows.
		Robolectric.buildContentProvider(Files.class).create("media");

		ContentFileStat stat = ContentFileStat.open(Utils.sImageLibPath);
		assertEquals(Utils.sImageLibPath + "/7", stat.getFirst());
		Bitmap thumbnail = stat.getThumbnail();
		// Only the centre pixel is checked, as the thumbnail's size is left to the code under
		// test.
		assertEquals(Color.RED, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
		stat.close();
	}

	@Test
	public void emptyListingSingleItemAndUnknownProvider() {
		ContentFileStat empty = ContentFileStat.open(DIR);
		// An empty listing gives "." from getFirst, not null; a single-item URI gives null yet
		// still exposes its row's fields.
		assertEquals(".", empty.getFirst());
		empty.close();

		Files.sRows.add(new Object[] { 4L, "a.jpg", "/sdcard/a.jpg", 1200L, 1L, 2L });
		ContentFileStat item = ContentFileStat.open(DIR + "/4");
		assertNull(item.getFirst());
		assertEquals(1200, item.getSize());
		item.close();

		// An authority with no provider yields no stat at all.
		assertNull(ContentFileStat.open("content://no.such.provider/items"));
	}

	@Test
	public void contentPathAndRemovalDeleteTheRowAndItsFile() throws Exception {
		File file = new File(Utils.getDataDirectory(), "c.txt");
		assertTrue(file.createNewFile());
		Files.sRows.add(new Object[] { 5L, "c.txt", file.getPath(), 0L, 1L, 2L });

		// getContentPath answers with the row's path column.
		assertEquals(file.getPath(), Utils.getContentPath(DIR + "/5"));
		assertTrue(Utils.removeContent(DIR + "/5"));
		assertFalse(file.exists());
		assertTrue(Files.sRows.isEmpty());

		// Once removed, the row is gone, so the path is null and a second removal fails.
		assertNull(Utils.getContentPath(DIR + "/5"));
		assertFalse(Utils.removeContent(DIR + "/5"));
	}
}
