/*
 * Checks the Utils helpers the engine calls, each test after start() has started the engine. It
 * covers assets (sizing, reading, listing and copying), bitmaps made from pixels and compressed
 * and decoded back, time-stamped cache files, locale date patterns, zone offsets, MD5 digests and
 * GUID bytes. Missing input is checked beside present input: a missing asset throws from findAsset
 * but gives null from loadAsset, an empty list from getAssetList and false from copyAssetToFile.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

/** The Utils helpers the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * An asset under mobui that several tests read; its byte size and its 128 x 128 dimensions are
	 * asserted below.
	 */
	static final String ICON = "mobui/microphone.png";
	App mApp;

	@Before
	public void start() {
		// Runs before each test; the App that Engine.start returns is what loadEmbededBitmap is
		// given.
		mApp = Engine.start();
	}

	@Test
	public void engineLoadsAnEmbeddedImageFromTheAssets() {
		Bitmap bmp = Utils.loadEmbededBitmap(mApp, ICON);

		// The load goes through the engine's NativeLoadEmbededResource callback, recorded exactly
		// once with the asset path.
		assertEquals("[NativeLoadEmbededResource(" + ICON + ")]", Engine.calls("NativeLoadEmbededResource").toString());
		assertEquals(128, bmp.getWidth());
		assertEquals(128, bmp.getHeight());
		// A path with no asset gives null rather than throwing.
		assertNull(Utils.loadEmbededBitmap(mApp, "mobui/none.png"));
	}

	@Test
	public void assetsAreSizedReadListedAndCopied() throws Exception {
		// findAsset returns the asset's size in bytes, the same length that loadAsset reads.
		assertEquals(660, Utils.findAsset(ICON));
		assertThrows(FileNotFoundException.class, () -> Utils.findAsset("none"));
		assertEquals(660, Utils.loadAsset(ICON).length);
		assertNull(Utils.loadAsset("none"));
		// The mobui folder lists five entries, the icon among them; an unknown folder lists as
		// empty, not null.
		assertEquals(5, Utils.getAssetList("mobui").length);
		assertTrue(Arrays.asList(Utils.getAssetList("mobui")).contains("microphone.png"));
		assertEquals(0, Utils.getAssetList("none").length);

		// copyAssetToFile takes the file name, the source folder with its trailing slash and the
		// destination folder, and the copy lands at dest plus the name with the asset's exact
		// bytes.
		String dest = Utils.getDataDirectory() + "/a/b/";
		assertTrue(Utils.copyAssetToFile("microphone.png", "mobui/", dest));
		assertArrayEquals(Utils.loadAsset(ICON), Files.readAllBytes(new File(dest + "microphone.png").toPath()));
		// A failed copy returns false and leaves no file behind.
		assertFalse(Utils.copyAssetToFile("none.png", "mobui/", dest));
		assertFalse(new File(dest + "none.png").exists());
	}

	@Test
	public void bitmapsFromPixelsCompressAndDecodeBack() {
		// A 2 x 1 bitmap from ARGB ints: red at x 0, blue at x 1.
		Bitmap bmp = Utils.createBitmap(new int[] { Color.RED, Color.BLUE }, 2, 1);

		// false picks PNG, which is lossless, so both pixels decode back exactly.
		Bitmap png = Utils.createBitmap(Utils.compressBitmap(bmp, false));
		assertEquals(Color.RED, png.getPixel(0, 0));
		assertEquals(Color.BLUE, png.getPixel(1, 0));
		// true picks JPEG, which is lossy, so only its start-of-image marker 0xFF 0xD8 and the
		// decoded width are checked.
		byte[] jpg = Utils.compressBitmap(bmp, true);
		assertEquals((byte) 0xFF, jpg[0]);
		assertEquals((byte) 0xD8, jpg[1]);
		assertEquals(2, Utils.createBitmap(jpg).getWidth());
	}

	@Test
	public void timeStampedFileIsMadeInItsCacheSubdirectory() {
		// The file is created, not just named, in a photos folder of the cache directory; its name
		// is eight digits, an underscore, six digits and the suffix.
		File file = new File(Utils.generateFileFromTimeTemplate("photos", ".jpg"));

		assertTrue(file.exists());
		assertEquals(new File(Utils.getCacheDirectory(), "photos"), file.getParentFile());
		assertTrue(file.getName(), file.getName().matches("\\d{8}_\\d{6}\\.jpg"));
	}

	@Test
	public void datePatternsFollowTheLocaleNamedWithEitherSeparator() {
		// The locale may be written with an underscore or a hyphen, and either form gives that
		// locale's pattern.
		assertEquals("M/d/yy", Utils.getShortDatePattern("en_US"));
		assertEquals("dd.MM.yy", Utils.getShortDatePattern("de-DE"));
		assertEquals("HH:mm", Utils.getShortTimePattern("de"));
		assertNotEquals(Utils.getLongDatePattern("en_US"), Utils.getFullDatePattern("en_US"));
	}

	@Test
	public void localTimeIsShiftedByTheZoneOffset() {
		// The default zone is set to a fixed GMT+03:00, which has no daylight time, and is
		// restored in finally so later tests see the original zone.
		TimeZone old = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
		try {
			// Local time is UTC plus the zone offset: 3 x 3600000 = 10800000 ms, allowed a second
			// for the time between the two clock reads.
			long shift = Utils.getLocalTimeMillis() - System.currentTimeMillis();
			assertEquals(3 * 3600000, shift, 1000);
			assertEquals(3 * 3600000, Utils.getTimeZoneCurrentOffset());
			assertFalse(Utils.isDaylightTime());
		} finally {
			TimeZone.setDefault(old);
		}
	}

	@Test
	public void md5IsZeroPaddedHexAndSaltComesFirst() {
		// Each byte prints as two hex digits, so the byte 0x01 shows as 01 and the digest stays 32
		// characters.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5("abc"));

		byte[] res = new byte[16];
		// The first array is digested before the second, so ab then c give the digest of abc:
		// first bytes 0x90, 0x01, last 0x72.
		Utils.getMD5("ab".getBytes(), "c".getBytes(), res);
		assertEquals((byte) 0x90, res[0]);
		assertEquals((byte) 0x01, res[1]);
		assertEquals((byte) 0x72, res[15]);
	}

	@Test
	public void guidHoldsARandomUuidLowByteFirst() {
		// A random UUID with each 8-byte half stored low byte first, so the version nibble (bits
		// 12..15) lands in the top of guid[1] and the two variant bits in the top of guid[15].
		byte[] guid = Utils.generateGUID();

		assertEquals(16, guid.length);
		assertEquals(4, (guid[1] >> 4) & 0xF); // version 4 sits in bits 12..15 of the high half
		assertEquals(2, (guid[15] >> 6) & 0x3); // variant bits top the low half
	}
}
