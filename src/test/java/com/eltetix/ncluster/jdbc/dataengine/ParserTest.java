/*
 * Checks that Parser.parseQuery splits a script only at semicolons outside quotes, comments and
 * dollar quotes, trimming each statement.
 */
package com.eltetix.ncluster.jdbc.dataengine;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ParserTest {

  @Test
  public void splitsAtTopLevelSemicolonsOnly() {
    // The comment after the last semicolon adds no statement, yet a script holding only a comment
    // is kept as one.
    assertArrayEquals(new String[] {"select 1", "select 2"}, Parser.parseQuery(" select 1; select 2; -- done\n"));
    assertArrayEquals(new String[] {"select 'a;''b', \"c;d\", E'\\';' -- x;\n/* y; /* z; */ ; */ from t"},
        Parser.parseQuery("select 'a;''b', \"c;d\", E'\\';' -- x;\n/* y; /* z; */ ; */ from t;"));
    // Tagged and untagged dollar quotes hide semicolons, while $1 stays a parameter.
    assertArrayEquals(new String[] {"create function f() returns int as $$ select 1; $$ language sql",
        "do $body$ begin perform 1; end $body$", "select $1"},
        Parser.parseQuery("create function f() returns int as $$ select 1; $$ language sql;"
            + "do $body$ begin perform 1; end $body$;select $1"));
    assertArrayEquals(new String[] {"-- only"}, Parser.parseQuery(" -- only\n"));
  }
}
