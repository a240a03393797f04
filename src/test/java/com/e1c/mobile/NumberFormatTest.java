/*
 * Checks the number formats that NumberFormatImpl.create builds from a locale name. The tests call
 * the static helpers the engine uses to format, parse and change separators on a
 * java.text.NumberFormat. Each test starts the engine, then builds its own formats.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.NumberFormat;
import java.text.ParsePosition;

/** Number formats made by locale name, as the engine formats and parses with them. */
@RunWith(RobolectricTestRunner.class)
public class NumberFormatTest {
	@Before
	public void startProgram() {
		Engine.start(); // the engine calls this from the running program
	}

	@Test
	public void formatsAndParsesDoubleForTheLocaleNamed() {
		// A hyphen form is passed here and an underscore form in the other tests; both are
		// accepted as locale names.
		NumberFormat de = NumberFormatImpl.create("de-DE");

		assertEquals("1.234,5", NumberFormatImpl.formatDouble(de, 1234.5));
		ParsePosition pos = new ParsePosition(0);
		// Parsing stops where the number ends: "1.234,5" is seven characters long, so the position
		// is left at 7, on the space before the currency text.
		assertEquals(1234.5, NumberFormatImpl.parseDouble(de, "1.234,5 EUR", pos), 0);
		assertEquals(7, pos.getIndex());
	}

	@Test
	public void separatorsFollowTheLocaleAndCanBeReplaced() {
		NumberFormat us = NumberFormatImpl.create("en_US");
		NumberFormat de = NumberFormatImpl.create("de_DE");
		assertEquals('.', NumberFormatImpl.getDecimalSeparator(us));
		assertEquals(',', NumberFormatImpl.getGroupingSeparator(us));
		assertEquals(',', NumberFormatImpl.getDecimalSeparator(de));
		assertEquals('.', NumberFormatImpl.getGroupingSeparator(de));

		// The setters change the format passed in, so the next formatDouble on us uses the new
		// separators.
		NumberFormatImpl.setDecimalSeparator(us, '/');
		NumberFormatImpl.setGroupingSeparator(us, ' ');
		assertEquals('/', NumberFormatImpl.getDecimalSeparator(us));
		assertEquals("1 234/5", NumberFormatImpl.formatDouble(us, 1234.5));
	}

	@Test
	public void decimalsKeepTheirDigitsBothWays() {
		NumberFormat us = NumberFormatImpl.create("en_US");
		// A double would not keep all twenty integer digits, so this expectation fails if the
		// value passes through one.
		assertEquals("12,345,678,901,234,567,890.125", NumberFormatImpl.formatDecimal(us, "12345678901234567890.125"));

		ParsePosition pos = new ParsePosition(0);
		// The trailing zero of .10 is kept in the result, so the parsed value keeps the scale of
		// the text.
		assertEquals("12345678901234567890.10", NumberFormatImpl.parseDecimal(us, "12,345,678,901,234,567,890.10", pos));
		// parsing a decimal leaves the format parsing BigDecimal; doubles still come out of it
		assertEquals(-0.5, NumberFormatImpl.parseDouble(us, "-0.5", new ParsePosition(0)), 0);
	}

	@Test
	public void unparsableTextGivesNoNumberAndMarksWhereItFailed() {
		NumberFormat de = NumberFormatImpl.create("de_DE");
		ParsePosition pos = new ParsePosition(0);

		// No digit stands at the start, so no number is returned and the index stays at 0.
		assertNull(NumberFormatImpl.parseDecimal(de, "zwölf", pos));
		assertEquals(0, pos.getErrorIndex());
		assertEquals(0, pos.getIndex());

		// Parsing starts at index 2, on the first letter, so it fails there: the double comes back
		// as 0 and the error index is 2.
		pos = new ParsePosition(2);
		assertEquals(0, NumberFormatImpl.parseDouble(de, "1 zwölf", pos), 0);
		assertEquals(2, pos.getErrorIndex());
	}
}
