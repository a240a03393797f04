package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for android.graphics.pdf.PdfDocument's native PDF writer, which Robolectric lacks: each
 * page's canvas draws on a white Bitmap of the page's size, and writeTo writes a PDF whose every
 * page shows its bitmap as a deflated RGB image. Registered for all tests in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	final List<Bitmap> mPages = new ArrayList<>();

	/**
	 * Opens a page even while another is unfinished, where the platform throws
	 * IllegalStateException.
	 */
	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
		Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		mPages.add(bitmap);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, new Canvas(bitmap)),
				ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
	}

	/** The page's drawing is already on its bitmap. */
	@Implementation
	protected void finishPage(PdfDocument.Page page) {
	}

	/**
	 * Writes even with a page unfinished, where the platform throws IllegalStateException.
	 */
	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		// Objects: 1 catalog, 2 page tree, then for page i: 3+3i page, 4+3i contents, 5+3i image.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < mPages.size(); i++)
			kids.append(3 + 3 * i).append(" 0 R ");
		pdf.write("%PDF-1.4\n".getBytes());
		object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
		object(pdf, offsets, "<< /Type /Pages /Kids [ " + kids + "] /Count " + mPages.size() + " >>", null);
		for (int i = 0; i < mPages.size(); i++) {
			Bitmap bitmap = mPages.get(i);
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im "
					+ (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>", null);
			object(pdf, offsets, "", ("q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q").getBytes());
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			ByteArrayOutputStream rgb = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(rgb)) {
				for (int pixel : pixels) {
					deflater.write(pixel >> 16);
					deflater.write(pixel >> 8);
					deflater.write(pixel);
				}
			}
			object(pdf, offsets, " /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray());
		}
		int xref = pdf.size();
		StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets)
			tail.append(String.format("%010d 00000 n \n", offset));
		tail.append("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		pdf.write(tail.toString().getBytes());
		pdf.writeTo(out);
	}

	/** Writes the next object: a dictionary, or with data a stream whose dictionary holds the given entries. */
	static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] data) throws IOException {
		offsets.add(pdf.size());
		pdf.write((offsets.size() + " 0 obj\n").getBytes());
		if (data == null) {
			pdf.write(dict.getBytes());
		} else {
			pdf.write(("<<" + dict + " /Length " + data.length + " >>\nstream\n").getBytes());
			pdf.write(data);
			pdf.write("\nendstream".getBytes());
		}
		pdf.write("\nendobj\n".getBytes());
	}
}
