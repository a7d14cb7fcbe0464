/*
 * Checks that JDBC brace escapes are rewritten as PostgreSQL SQL and that malformed escapes fail
 * as SQL errors, all through the nativeSql helper.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class NativeSqlParserTest {

  /**
   * Collects the rewritten text in a fresh buffer and returns only that text, so each case
   * compares plain strings.
   */
  static String nativeSql(String sql) throws SQLException {
    StringBuffer out = new StringBuffer();
    NativeSqlParser.parseSql(sql, 0, out, false, true);
    return out.toString();
  }

  @Test
  public void translatesEscapes() throws Exception {
    assertEquals("select * from f(?,?) as result", nativeSql("{call f(?,?)}"));
    // With the "? =" form, the return placeholder is dropped and only the argument placeholder
    // remains.
    assertEquals("select * from f(?) as result", nativeSql("{? = call f(?)}"));
    // nested, with quotes and comments kept as they are
    assertEquals("select upper((trim(leading from 'a,{fn x}')||coalesce(f(1, 2),DATE '2024-01-02'))) -- {fn y(}",
        nativeSql("select {fn ucase({fn concat({fn ltrim('a,{fn x}')}, {fn ifnull(f(1, 2), {d '2024-01-02'})})})} -- {fn y(}"));
    // curdate loses its parentheses, and the name LOG is matched regardless of case and becomes
    // ln.
    assertEquals("select current_date, abs(-1), ln(2)", nativeSql("select {fn curdate()}, {fn abs(-1)}, {fn LOG(2)}"));
  }

  @Test
  public void malformedEscapesAreSqlErrors() {
    // An unclosed escape, ucase given two arguments and an unterminated date escape must each
    // throw with the same SQL state.
    for (String sql : new String[] {"select {fn abs(1)", "select {fn ucase(1, 2)}", "{d '2024-01-02'"}) {
      try {
        nativeSql(sql);
        fail(sql);
      } catch (SQLException e) {
        assertEquals("42601", e.getSQLState());
      }
    }
  }
}
