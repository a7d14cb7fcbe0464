package com.eltetix.ncluster.jdbc.dataengine;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts PostgreSQL's text form of numbers (incl. NaN, Infinity and -Infinity of floats) to Java numbers.
 * A malformed number gives a NumberFormatException.
 */
public class NumberConverter {

	public static short toShort(String s) {
		return Short.parseShort(s.trim());
	}

	public static int toInt(String s) {
		return Integer.parseInt(s.trim());
	}

	public static long toLong(String s) {
		return Long.parseLong(s.trim());
	}

	public static float toFloat(String s) {
		return Float.parseFloat(s.trim());
	}

	public static double toDouble(String s) {
		return Double.parseDouble(s.trim());
	}

	/**
	 * @param s The number.
	 * @param scale The scale to round to (half up), or -1 to keep the number's own.
	 */
	public static BigDecimal toBigDecimal(String s, int scale) {
		BigDecimal d = new BigDecimal(s.trim());
		return (scale < 0) ? d : d.setScale(scale, RoundingMode.HALF_UP);
	}
}
