/*
 * Checks TimestampUtils parsing of PostgreSQL date and time text: plain text matches the
 * local-time valueOf factories, offsets shift the instant, BC and infinity map specially, and bad
 * text throws SQLException.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import static org.junit.Assert.assertEquals;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.postgresql.PGStatement;

public class TimestampUtilsTest {

  @Test
  public void parsesPostgresDateTimeText() throws Exception {
    assertEquals(java.sql.Date.valueOf("2024-02-29"), TimestampUtils.toDate(null, "2024-02-29"));
    assertEquals(java.sql.Time.valueOf("23:59:58"), TimestampUtils.toTime(null, "23:59:58"));
    // All six fractional digits must survive, so parsing keeps microseconds, not just
    // milliseconds.
    assertEquals(Timestamp.valueOf("2024-02-29 23:59:58.123456"),
        TimestampUtils.toTimestamp(null, "2024-02-29 23:59:58.123456"));
    // a zone offset overrides the default zone
    assertEquals(Timestamp.from(java.time.Instant.parse("2024-01-01T04:30:00.5Z")),
        TimestampUtils.toTimestamp(null, "2024-01-01 10:00:00.5+05:30"));
    // As 10:00 at +05:30 gives 04:30 UTC, 13:00 at -08 gives 21:00 UTC on the epoch day, which is
    // 75,600,000 ms.
    assertEquals(java.time.Instant.parse("1970-01-01T21:00:00Z").toEpochMilli(),
        TimestampUtils.toTime(null, "13:00:00-08").getTime());
    // BC and infinity
    GregorianCalendar bc = new GregorianCalendar();
    bc.setTime(TimestampUtils.toDate(null, "0044-03-15 BC"));
    assertEquals(GregorianCalendar.BC, bc.get(Calendar.ERA));
    assertEquals(44, bc.get(Calendar.YEAR));
    // The PGStatement sentinel millisecond values stand for infinity rather than any real date.
    assertEquals(PGStatement.DATE_POSITIVE_INFINITY, TimestampUtils.toTimestamp(null, "infinity").getTime());
    assertEquals(PGStatement.DATE_NEGATIVE_INFINITY, TimestampUtils.toDate(null, "-infinity").getTime());
  }

  @Test(expected = SQLException.class)
  public void badTextIsSqlError() throws Exception {
    TimestampUtils.toTimestamp(null, "10:00:00");
  }
}
