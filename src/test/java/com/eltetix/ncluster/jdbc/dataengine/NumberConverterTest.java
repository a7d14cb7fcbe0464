package com.eltetix.ncluster.jdbc.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class NumberConverterTest {

  @Test
  public void parsesPostgresNumberText() {
    assertEquals(-32768, NumberConverter.toShort("-32768"));
    assertEquals(9223372036854775807L, NumberConverter.toLong("9223372036854775807"));
    assertTrue(Float.isNaN(NumberConverter.toFloat("NaN")));
    assertEquals(Double.NEGATIVE_INFINITY, NumberConverter.toDouble("-Infinity"), 0);
    assertEquals(1.5e-30, NumberConverter.toDouble("1.5e-30"), 0);
    assertEquals(new BigDecimal("-12.3450"), NumberConverter.toBigDecimal("-12.3450", -1));
    assertEquals(new BigDecimal("12.35"), NumberConverter.toBigDecimal("12.345", 2));
  }

  @Test(expected = NumberFormatException.class)
  public void overflowIsNumberFormatError() {
    NumberConverter.toInt("2147483648");
  }
}
