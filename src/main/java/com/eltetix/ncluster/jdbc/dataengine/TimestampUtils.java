package com.eltetix.ncluster.jdbc.dataengine;

import org.postgresql.PGStatement;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts PostgreSQL's text form (ISO DateStyle) of dates, times and timestamps to their java.sql types.
 * Text without a zone offset is read in the default time zone (the driver passes no calendar);
 * 'infinity' and '-infinity' become the PostgreSQL JDBC driver's infinity values.
 */
public class TimestampUtils {

	// [yyyy-mm-dd] [hh:mm:ss[.fraction]] [+-hh[:mm[:ss]]] [BC]
	private static final Pattern s_pattern = Pattern.compile("(?:(\\d+)-(\\d\\d)-(\\d\\d))?\\s*"
			+ "(?:(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d+))?)?\\s*(?:([+-])(\\d\\d)(?::(\\d\\d))?(?::(\\d\\d))?)?\\s*(BC)?");

	/**
	 * A null text gives null; any time in the text is ignored.
	 */
	public static java.sql.Date toDate(Calendar cal, String s) throws SQLException {
		return (s == null) ? null : new java.sql.Date(parse(cal, s, true, false).getTime());
	}

	/**
	 * A null text gives null; the date is never read, so the result lies on 1970-01-01.
	 */
	public static Time toTime(Calendar cal, String s) throws SQLException {
		return (s == null) ? null : new Time(parse(cal, s, false, true).getTime());
	}

	public static Timestamp toTimestamp(Calendar cal, String s) throws SQLException {
		return (s == null) ? null : parse(cal, s, true, true);
	}

	/**
	 * Reads the date and/or time fields of the text.
	 * @param withDate Whether to read the date (required then); else the date is 1970-01-01.
	 * @param withTime Whether to read the time and zone offset; for a time they are required.
	 */
	private static Timestamp parse(Calendar cal, String s, boolean withDate, boolean withTime) throws SQLException {
		String str = s.trim();
		// Infinity is only accepted with a date; for a time these words fail the pattern below.
		if (withDate && str.equals("infinity")) {
			return new Timestamp(PGStatement.DATE_POSITIVE_INFINITY);
		}
		if (withDate && str.equals("-infinity")) {
			return new Timestamp(PGStatement.DATE_NEGATIVE_INFINITY);
		}
		Matcher m = s_pattern.matcher(str);
		// Every part of the pattern is optional and so matches empty text; the check on group 1
		// (date) or group 4 (hour) rejects that.
		if (!m.matches() || (withDate ? m.group(1) == null : m.group(4) == null)) {
			throw new SQLException("Bad value for a date/time: " + s, "22007");
		}
		Calendar c = new GregorianCalendar();
		// Clearing makes every unset field take its epoch value rather than the current time.
		c.clear();
		if (withDate) {
			// The era is set together with the year, since a "BC" year counts backward.
			c.set(Calendar.ERA, (m.group(12) == null) ? GregorianCalendar.AD : GregorianCalendar.BC);
			// Calendar months start at zero, so month "03" is set as 2.
			c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
		}
		if (withTime && m.group(4) != null) {
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
			c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
			c.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
			if (m.group(8) != null) {
				// "+05:30" gives 5 * 3600 + 30 * 60 = 19800 seconds, set as 19800000 ms.
				int offset = Integer.parseInt(m.group(9)) * 3600 + toInt(m.group(10)) * 60 + toInt(m.group(11));
				c.set(Calendar.ZONE_OFFSET, (m.group(8).equals("-") ? -offset : offset) * 1000);
				// With DST_OFFSET 0, the offset given in the text is the whole shift; the default
				// zone adds no daylight saving.
				c.set(Calendar.DST_OFFSET, 0);
			}
		}
		Timestamp t = new Timestamp(c.getTimeInMillis());
		if (withTime && m.group(7) != null) {
			// The fraction is padded or cut to nine digits: ".5" gives 500000000 ns and
			// ".1234567891" gives 123456789. setNanos replaces the whole fraction, the
			// milliseconds included.
			t.setNanos(Integer.parseInt((m.group(7) + "00000000").substring(0, 9)));
		}
		return t;
	}

	private static int toInt(String s) {
		return (s == null) ? 0 : Integer.parseInt(s);
	}
}
