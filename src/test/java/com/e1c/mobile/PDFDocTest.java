/*
 * Draws rectangles onto pages of a PDFDoc through the GraphicsImpl that each createPage returns,
 * closes the document and reads the file back as text. The helpers pull each page's image stream
 * out with a regular expression, inflate it into raw RGB bytes and read single pixels. Colours are
 * checked both where each rectangle was filled and where it was not. A second test checks what
 * close gives when the file's folder does not exist.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.graphics.Color;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/** Pages drawn through PDFDoc close into a PDF file. */
@RunWith(RobolectricTestRunner.class)
public class PDFDocTest {
	@Before
	public void startProgram() {
		Engine.start(); // the engine calls this from the running program
	}

	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	@Test
	public void twoDrawnPagesCloseIntoPdfShowingWhatWasDrawn() throws Exception {
		File file = new File(mDir.getRoot(), "doc.pdf");
		// 60 by 40 is the page size, which the test expects to find as the MediaBox.
		PDFDoc doc = PDFDoc.create(60, 40, file.getPath());
		GraphicsImpl g = doc.createPage();
		g.setBrush(Color.RED);
		g.fillRect(10, 10, 30, 30);
		g = doc.createPage();
		g.setBrush(Color.BLUE);
		g.fillRect(40, 0, 60, 20);
		// close gives 0 once the file is written; the open-descriptor check that follows reads
		// /proc and so needs Linux.
		assertEquals(0, doc.close());
		assertFalse("the file is still open", isOpen(file));

		// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and the
		// compressed stream bytes survive the round trip.
		String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		assertTrue(pdf.contains("/Count 2"));
		assertTrue(pdf.contains("/MediaBox [0 0 60 40]"));
		List<byte[]> pages = images(pdf);
		assertEquals(2, pages.size());
		assertEquals(Color.RED, pixel(pages.get(0), 60, 20, 20));
		assertEquals(Color.WHITE, pixel(pages.get(0), 60, 50, 10));
		assertEquals(Color.BLUE, pixel(pages.get(1), 60, 50, 10));
		assertEquals(Color.WHITE, pixel(pages.get(1), 60, 20, 20));
	}

	@Test
	public void fileThatCannotBeWrittenGivesOne() {
		// The folder missing is never created, so the file cannot be opened for writing and close
		// gives 1.
		PDFDoc doc = PDFDoc.create(10, 10, new File(mDir.getRoot(), "missing/doc.pdf").getPath());
		doc.createPage().fillRect(0, 0, 5, 5);
		assertEquals(1, doc.close());
	}

	/** Whether this process holds a descriptor on the file, as Linux lists them. */
	static boolean isOpen(File file) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				// Descriptor links name the absolute real path, so the file is compared in
				// canonical form.
				if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()))
					return true;
			} catch (java.io.IOException e) { // the descriptor was closed meanwhile
			}
		return false;
	}

	/** The inflated RGB data of each image stream in the file, in order. */
	static List<byte[]> images(String pdf) throws Exception {
		List<byte[]> images = new ArrayList<>();
		// Group 3 is the stream's Length, used as the count of bytes that follow the stream line.
		Matcher m = Pattern.compile("/Subtype /Image /Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >>\nstream\n").matcher(pdf);
		while (m.find()) {
			Inflater inflater = new Inflater();
			inflater.setInput(pdf.substring(m.end(), m.end() + Integer.parseInt(m.group(3))).getBytes(StandardCharsets.ISO_8859_1));
			// Three bytes per pixel; the asserts below require the stream to inflate to exactly
			// this size and end there.
			byte[] rgb = new byte[Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2)) * 3];
			assertEquals(rgb.length, inflater.inflate(rgb));
			assertTrue(inflater.finished());
			images.add(rgb);
		}
		return images;
	}

	static int pixel(byte[] rgb, int width, int x, int y) {
		// Rows are width pixels long: for (20, 20) on a 60-wide page, i = (20 * 60 + 20) * 3 =
		// 3660.
		int i = (y * width + x) * 3;
		// Java bytes are signed, so each is masked to 0..255 before Color.rgb.
		return Color.rgb(rgb[i] & 0xff, rgb[i + 1] & 0xff, rgb[i + 2] & 0xff);
	}
}
