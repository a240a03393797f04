package com.e1c.mobile;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The engine's file stream reads through the engine's handle, here a POSIX descriptor. */
@RunWith(RobolectricTestRunner.class)
public class NativeFileInputStreamTest {
	/** Streams kept open for good: the engine owns and closes their descriptors, so Java must never close them. */
	static final List<FileInputStream> sHandedOver = new ArrayList<>();

	/** Opens the file and hands its POSIX descriptor (found in /proc/self/fd) to the stream, as the engine hands its handle. */
	static NativeFileInputStream open(File file) throws Exception {
		Engine.start();
		// Kept referenced so the stream is not collected and its descriptor closed under the
		// engine.
		sHandedOver.add(new FileInputStream(file));
		// Linux only: the entry whose link resolves to the file gives the descriptor number.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(file.getCanonicalPath()))
				return new NativeFileInputStream(Long.parseLong(fd.getName()));
		throw new AssertionError("no descriptor for " + file);
	}

	@Test
	public void readsSkipsAndClosesTheFile() throws Exception {
		File file = File.createTempFile("engine", ".txt");
		Files.write(file.toPath(), "0123456789".getBytes());
		NativeFileInputStream in = open(file);
		byte[] buffer = new byte[5];

		assertEquals(10, in.available());
		assertEquals('0', in.read());
		// Skips '1' and '2', so the next read yields "345" at offset 1 of the buffer.
		assertEquals(2, in.skip(2));
		assertEquals(3, in.read(buffer, 1, 3));
		assertEquals("345", new String(buffer, 1, 3));
		// Skips "678", leaving only '9'.
		assertEquals(3, in.skip(3));
		assertEquals(1, in.read(buffer));
		assertEquals('9', buffer[0]);
		assertEquals(-1, in.read());
		in.close();

		// Closing zeroes the handle and hands it to the engine exactly once.
		assertEquals(0, in.mNativeFile);
		assertEquals(1, Engine.calls("NativeClose").size());
	}

	@Test
	public void bitmapDecodesFromTheStream() throws Exception {
		File file = File.createTempFile("engine", ".png");
		Bitmap image = Bitmap.createBitmap(new int[] {Color.RED, Color.BLUE, Color.GREEN, Color.WHITE}, 2, 2, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Bitmap bitmap = Utils.createBitmap(open(file));

		assertEquals(2, bitmap.getWidth());
		// Pixels are row by row: (1, 0) is the second colour, (0, 1) the third.
		assertEquals(Color.BLUE, bitmap.getPixel(1, 0));
		assertEquals(Color.GREEN, bitmap.getPixel(0, 1));
	}
}
