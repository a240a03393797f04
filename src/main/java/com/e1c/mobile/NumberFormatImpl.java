/*
 * Static helpers let native code create a NumberFormat for a locale string, change its separators,
 * and format or parse doubles and decimal numbers. Decimal values go in and out as strings so
 * BigDecimal keeps every digit. formatDouble and formatDecimal reuse the static buffer and field
 * position, clearing both before each use.
 */
package com.e1c.mobile;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class NumberFormatImpl {
	
	static StringBuffer sStringBuffer = new StringBuffer();
	static FieldPosition sFieldPos = new FieldPosition(0);	
	
	static NumberFormat create(String aLocale) {
		return NumberFormat.getInstance(Utils.localeByString(aLocale));
	}
	
	/**
	 * The symbols are changed on the copy that getDecimalFormatSymbols returns and then set back;
	 * any other NumberFormat is left as it is.
	 */
	static void setDecimalSeparator(NumberFormat aFormat, char aSeparator) {
		if (aFormat instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat)aFormat;
			DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
			dfs.setDecimalSeparator(aSeparator);
			df.setDecimalFormatSymbols(dfs);
		}
	}

	static char getDecimalSeparator(NumberFormat aFormat) {
		// Returns char 0 when the format is not a DecimalFormat.
		return aFormat instanceof DecimalFormat ? ((DecimalFormat)aFormat).getDecimalFormatSymbols().getDecimalSeparator() : 0;
	}

	static void setGroupingSeparator(NumberFormat aFormat, char aSeparator) {
		if (aFormat instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat)aFormat;
			DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
			dfs.setGroupingSeparator(aSeparator);
			df.setDecimalFormatSymbols(dfs);
		}
	}

	static char getGroupingSeparator(NumberFormat aFormat) {
		return aFormat instanceof DecimalFormat ? ((DecimalFormat)aFormat).getDecimalFormatSymbols().getGroupingSeparator() : 0;
	}

	/**
	 * Casts without checking, so a format that is not a DecimalFormat throws ClassCastException.
	 */
	static String formatDouble(NumberFormat aFormat, double aNum) {
		sStringBuffer.setLength(0);
		sFieldPos.setBeginIndex(0);
		sFieldPos.setEndIndex(0);		
		return ((DecimalFormat)aFormat).format(aNum, sStringBuffer, sFieldPos).toString();
	}

	static double parseDouble(NumberFormat aFormat, String aStr, ParsePosition aPos) {
		// A failed parse gives 0 and is reported through aPos, which tells where parsing stopped
		// or failed.
		Number n = ((DecimalFormat)aFormat).parse(aStr, aPos);
		return n != null ? n.doubleValue() : 0;
	}

	static String formatDecimal(NumberFormat aFormat, String aNumber) {
		if (aFormat instanceof DecimalFormat) {	
			sStringBuffer.setLength(0);
			sFieldPos.setBeginIndex(0);
			sFieldPos.setEndIndex(0);			
			((DecimalFormat)aFormat).format(new BigDecimal(aNumber), sStringBuffer, sFieldPos);	
			return sStringBuffer.toString();
		}
		return null;
	}

	static String parseDecimal(NumberFormat aFormat, String aStr, ParsePosition aPos) {
		if (aFormat instanceof DecimalFormat) {
			DecimalFormat f = (DecimalFormat)aFormat;
			// The format stays in BigDecimal mode for all later parses, including parseDouble.
			f.setParseBigDecimal(true);
			BigDecimal n = (BigDecimal)f.parse(aStr, aPos);
			if (n != null)
				return n.toString();
		}
		// null means the format is not a DecimalFormat or nothing could be parsed at aPos.
		return null;
	}
}
