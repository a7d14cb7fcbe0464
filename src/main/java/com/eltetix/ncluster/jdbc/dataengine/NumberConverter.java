package com.eltetix.ncluster.jdbc.dataengine;

import java.math.BigDecimal;

/**
 * Converts PostgreSQL's text form of numbers (incl. NaN, Infinity and -Infinity of floats) to Java numbers.
 * A malformed number gives a NumberFormatException.
 */
public class NumberConverter {

	public static short toShort(String s) {
		// The text is trimmed first because the integer parsers reject surrounding whitespace, so
		// " 42 " gives 42.
		return Short.parseShort(s.trim());
	}

	public static int toInt(String s) {
		return Integer.parseInt(s.trim());
	}

	public static long toLong(String s) {
		return Long.parseLong(s.trim());
	}

	public static float toFloat(String s) {
		// Float and double parsing accept NaN, Infinity and -Infinity, which are the spellings
		// PostgreSQL uses.
		return Float.parseFloat(s.trim());
	}

	public static double toDouble(String s) {
		return Double.parseDouble(s.trim());
	}

	/**
	 * @param s The number.
	 * @param scale -1: the number keeps its own scale (the driver asks no other).
	 */
	public static BigDecimal toBigDecimal(String s, int scale) {
		return new BigDecimal(s.trim());
	}
}
