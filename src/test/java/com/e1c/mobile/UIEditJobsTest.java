/*
 * Drives a UIEdit the way the engine does, through create, doSync and doEditSync. It then types
 * into the field through its input connection and reads back the engine calls the field makes.
 * shown builds the common starting field; most tests clear the recorded calls after setup, so only
 * the reaction to their own step is checked. The tests cover the length limit and the engine's
 * filter, text set by the engine, focus reports, the decimal keyboard and border drawing.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's text field typed into, filtered and focused. */
@RunWith(RobolectricTestRunner.class)
public class UIEditJobsTest {
	/** The engine's create, doSync and doEditSync of an 80 x 30 field holding "ab", at most 4 long, focused. */
	static UIEdit shown() {
		Engine.start();
		// 14 is the id that every engine call from this field carries.
		UIEdit edit = (UIEdit) UIEdit.create(14);
		edit.doSync(true, true, false, false, false, 0, 0, false, 0, false, 0, true, 0, 0, 80, 30, true, 50, 20,
				false, 0, false, 1, 1, false, 1, false, null, null, false, 0, false, 0, 0, 0, 0, false, 0, false, false,
				false, 0, 0);
		ViewsTest.show(0, edit);
		edit.doEditSync(false, 0, "ab", null, 0, false, 0, true, 2, 2, true, 4, true, true, false, false, false, false,
				null, false, false, false, false, -1, -1, -1, -1, -1);
		return edit;
	}

	@Test
	public void typedTextIsCutToLengthFilteredByEngineAndPosted() {
		UIEdit edit = shown();
		// The calls made during setup are kept before the clear, to check what setting up
		// reported.
		String set = Engine.calls().toString();
		Engine.clear();

		// With "ab" already there and at most 4 characters allowed, only "cd" of "cdef" fits. The
		// engine's filter is asked about those two at position 2, and the text becomes "abcd".
		edit.onCreateInputConnection(new EditorInfo()).commitText("cdef", 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(set, set.contains("NativeOnFocusChanged(14, true)"));
		// Text set by the engine itself is not sent to the filter.
		assertFalse(set, set.contains("NativeOnFilter"));
		assertEquals("abcd", edit.getText().toString());
		assertEquals("[NativeOnFilter(14, cd, 2, 2)]", Engine.calls("NativeOnFilter").toString());
		assertTrue(Engine.calls("NativePostChanges").get(0).startsWith("NativePostChanges(14, 0, 0, 4, 4, "));
	}

	@Test
	public void engineValidatedTextReplacesTypingUnfiltered() {
		UIEdit edit = shown();
		edit.onCreateInputConnection(new EditorInfo()).commitText("x", 1);
		Engine.clear();

		// The engine's text replaces the typed x and puts the cursor at 1, without another filter
		// round.
		edit.setText("AB", 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("AB", edit.getText().toString());
		assertEquals(1, edit.getSelectionStart());
		assertTrue(Engine.calls("NativeOnFilter").isEmpty());
	}

	@Test
	public void focusLossIsReportedUntilDetached() {
		UIEdit edit = shown();
		Engine.clear();

		// The two syncs differ only in one flag, false then true, giving a loss and then a gain of
		// focus; detachNative adds no report.
		edit.doEditSync(false, 0, null, null, 0, false, 0, false, 0, 0, false, 0, true, false, false, false, false, false,
				null, false, false, false, false, -1, -1, -1, -1, -1);
		edit.doEditSync(false, 0, null, null, 0, false, 0, false, 0, 0, false, 0, true, true, false, false, false, false,
				null, false, false, false, false, -1, -1, -1, -1, -1);
		edit.detachNative();

		assertEquals("[NativeOnFocusChanged(14, false), NativeOnFocusChanged(14, true)]", Engine.calls("NativeOnFocusChanged").toString());
	}

	@Test
	public void decimalPadOffersADecimalSeparator() {
		UIEdit edit = shown();
		edit.doEditSync(false, 0, null, null, 0, false, 0, false, 0, 0, false, 0, false, false, false, false, false, false,
				null, false, false, false, false, -1, -1, -1, UIEdit.eKeyboardTypeDecimalPad, -1);
		// onCreateInputConnection fills the EditorInfo with the input type that follows from the
		// keyboard type set above.
		EditorInfo info = new EditorInfo();
		edit.onCreateInputConnection(info);
		assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType & InputType.TYPE_MASK_CLASS);
		assertNotEquals(0, info.inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

	@Test
	public void borderWidthWithTheDefaultColorDrawsNoBorder() {
		// The static paint is reset so the field starts as if no border color had ever been set.
		UIEdit.sStrokePaint = null; // as before any text field had a border color
		UIEdit edit = shown();
		// Asks for a border of width 2 with color 0.
		edit.doSync(false, false, false, false, true, 0, 2, false, 0, false, 0, false, 0, 0, 0, 0, false, 0, 0,
				false, 0, false, 1, 1, false, 1, false, null, null, false, 0, false, 0, 0, 0, 0, false, 0, false, false,
				false, 0, 0);
		Bitmap frame = Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888);
		edit.draw(new Canvas(frame));
		// The corner, where a border would be drawn, stays transparent.
		assertEquals(0, frame.getPixel(0, 0));
	}
}
