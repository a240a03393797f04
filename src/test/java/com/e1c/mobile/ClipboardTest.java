/*
 * Checks Clipboard's static calls against the system ClipboardManager: plain, HTML, date and
 * numeric values written and read back, and hasType for each type code. Date and numeric keep a
 * raw value beside a display text, so getPlainText returns the text while getDate or getNumeric
 * returns the value, and setting one kind clears the other. Below API 11 they are stored as
 * prefixed text instead. With no App.sActivity, reads give nothing and writes are dropped.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The clipboard as the engine sets and reads it, and hasType for each type code. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
	/**
	 * The running activity, used to reach the clipboard service and to restore App.sActivity.
	 */
	App mApp;

	@Before
	public void start() {
		mApp = Engine.start();
	}

	@Test
	public void plainTextSetIsReadBackAndHasOnlyPlainType() {
		Clipboard.setPlainText("hello");

		assertEquals("hello", Clipboard.getPlainText());
		assertTrue(Clipboard.hasType(Clipboard.ePlainText));
		assertFalse(Clipboard.hasType(Clipboard.eDate));
		assertFalse(Clipboard.hasType(Clipboard.eNumeric));
		assertNull(Clipboard.getDate());
	}

	@Test
	public void htmlGoesToTheSystemClipboardWithItsTextReadableAsPlain() {
		// The second argument is the plain form, which getPlainText returns.
		Clipboard.setHtmlText("<b>bold</b>", "bold");

		ClipboardManager cm = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("<b>bold</b>", cm.getPrimaryClip().getItemAt(0).getHtmlText());
		assertEquals("bold", Clipboard.getPlainText());
		assertTrue(Clipboard.hasType(Clipboard.ePlainText));
		assertFalse(Clipboard.hasType(Clipboard.eDate));
	}

	@Test
	public void dateAndNumericCarryTheirValueBesideTheText() {
		// The first string is the raw value given back by getDate; the second is the text shown to
		// plain readers.
		Clipboard.setDate("20240131120000", "31.01.2024");
		assertEquals("20240131120000", Clipboard.getDate());
		assertNull(Clipboard.getNumeric());
		assertEquals("31.01.2024", Clipboard.getPlainText());
		assertTrue(Clipboard.hasType(Clipboard.eDate));
		assertTrue(Clipboard.hasType(Clipboard.ePlainText));
		assertFalse(Clipboard.hasType(Clipboard.eNumeric));

		Clipboard.setNumeric("-12.5", "-12,5");
		assertEquals("-12.5", Clipboard.getNumeric());
		// Setting a number replaces the clip, so the date is gone.
		assertNull(Clipboard.getDate());
		assertTrue(Clipboard.hasType(Clipboard.eNumeric));
		assertFalse(Clipboard.hasType(Clipboard.eDate));
	}

	@Test
	public void beforeApi11DateAndNumericAreTextWithTheirPrefix() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 10 and restored in finally, because the static field would
		// otherwise leak into later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		try {
			Clipboard.setDate("20240131120000", "31.01.2024");
			assertEquals("20240131120000", Clipboard.getDate());
			assertTrue(Clipboard.hasType(Clipboard.eDate));
			// On this path the clip is only prefixed text, so it counts as a date but not as plain
			// text.
			assertFalse(Clipboard.hasType(Clipboard.ePlainText));
			Clipboard.setNumeric("-12.5", "-12,5");
			assertTrue(Clipboard.hasType(Clipboard.eNumeric));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void emptyClipboardUnknownCodeOrNoActivityHaveNoType() {
		ClipboardManager cm = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.clearPrimaryClip();
		assertFalse(Clipboard.hasType(Clipboard.ePlainText));
		assertNull(Clipboard.getPlainText());

		Clipboard.setPlainText("x");
		// 7 matches no type code, so hasType answers false even with text present.
		assertFalse(Clipboard.hasType(7));

		App.sActivity = null;
		assertFalse(Clipboard.hasType(Clipboard.ePlainText));
		assertNull(Clipboard.getPlainText());
		// With no activity this write is dropped, so the earlier "x" is still there once sActivity
		// is restored.
		Clipboard.setPlainText("ignored");
		App.sActivity = mApp;
		assertEquals("x", Clipboard.getPlainText());
	}
}
