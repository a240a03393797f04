package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 11 and Utils' content paths: listing and removing the rows of a content provider. */
@RunWith(RobolectricTestRunner.class)
public class ContentFileStatTest {
	static final String DIR = "content://test.files/items";

	/** A provider of files: rows of id, name, path, size, added, modified; "items/<id>" is one row. */
	public static class Files extends ContentProvider {
		static List<Object[]> sRows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { BaseColumns._ID, MediaColumns.DISPLAY_NAME,
					MediaColumns.DATA, MediaColumns.SIZE, MediaColumns.DATE_ADDED, MediaColumns.DATE_MODIFIED });
			for (Object[] row : sRows)
				if (uri.getPathSegments().size() == 1 || uri.getLastPathSegment().equals(row[0].toString()))
					c.addRow(row);
			return c;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int before = sRows.size();
			sRows.removeIf(row -> uri.getLastPathSegment().equals(row[0].toString()));
			return before - sRows.size();
		}
	}

	App mApp;

	@Before
	public void start() {
		mApp = Engine.start();
		Files.sRows.clear();
		Robolectric.buildContentProvider(Files.class).create("test.files");
	}

	@Test
	public void listingStepsThroughTheRowsAsChildUris() {
		Files.sRows.add(new Object[] { 4L, "a.jpg", "/sdcard/a.jpg", 1200L, 1700000000L, 1700000100L });
		Files.sRows.add(new Object[] { 9L, "b.mp4", "/sdcard/b.mp4", 3400L, 1700000200L, 1700000300L });

		ContentFileStat stat = ContentFileStat.open(DIR);
		assertEquals(DIR + "/4", stat.getFirst());
		assertEquals(1200, stat.getSize());
		assertEquals(1700000000L, stat.getCreatedDate());
		assertEquals(1700000100L, stat.getModifiedDate());
		assertEquals("/sdcard/a.jpg", stat.getData());
		assertNull(stat.getThumbnail());
		assertEquals(DIR + "/9", stat.getNext());
		assertEquals("/sdcard/b.mp4", stat.getData());
		assertNull(stat.getNext());
		stat.close();
	}

	@Test
	public void emptyListingSingleItemAndUnknownProvider() {
		ContentFileStat empty = ContentFileStat.open(DIR);
		assertEquals(".", empty.getFirst());
		empty.close();

		Files.sRows.add(new Object[] { 4L, "a.jpg", "/sdcard/a.jpg", 1200L, 1L, 2L });
		ContentFileStat item = ContentFileStat.open(DIR + "/4");
		assertNull(item.getFirst());
		assertEquals(1200, item.getSize());
		item.close();

		assertNull(ContentFileStat.open("content://no.such.provider/items"));
	}

	@Test
	public void contentPathAndRemovalDeleteTheRowAndItsFile() throws Exception {
		File file = new File(Utils.getDataDirectory(), "c.txt");
		assertTrue(file.createNewFile());
		Files.sRows.add(new Object[] { 5L, "c.txt", file.getPath(), 0L, 1L, 2L });

		assertEquals(file.getPath(), Utils.getContentPath(DIR + "/5"));
		assertTrue(Utils.removeContent(DIR + "/5"));
		assertFalse(file.exists());
		assertTrue(Files.sRows.isEmpty());

		assertNull(Utils.getContentPath(DIR + "/5"));
		assertFalse(Utils.removeContent(DIR + "/5"));
	}
}
