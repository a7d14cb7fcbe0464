package com.eltetix.ncluster.jdbc.dataengine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the JDBC escapes in SQL text into PostgreSQL's native SQL.
 */
public class NativeSqlParser {

	// escape keyword -> native text put before the escape's body
	private static final Map<String, String> s_escapes = new HashMap<String, String>();
	// JDBC scalar function -> native text, $n standing for the n-th argument; other functions stay as they are
	private static final Map<String, String> s_functions = new HashMap<String, String>();

	static {
		s_escapes.put("d", "DATE ");
		s_escapes.put("t", "TIME ");
		s_escapes.put("ts", "TIMESTAMP ");
		s_escapes.put("oj", "");
		s_escapes.put("escape", "ESCAPE ");
		s_escapes.put("call", "select * from ");

		String[] functions = {
			"ceiling", "ceil($1)", "log", "ln($1)", "log10", "log($1)", "truncate", "trunc($1,$2)", "rand", "random()",
			"char", "chr($1)", "concat", "($1||$2)", "insert", "overlay($1 placing $4 from $2 for $3)",
			"lcase", "lower($1)", "ucase", "upper($1)", "length", "length(trim(trailing from $1))",
			"locate", "position($1 in $2)", "ltrim", "trim(leading from $1)", "rtrim", "trim(trailing from $1)",
			"space", "repeat(' ',$1)", "curdate", "current_date", "curtime", "current_time",
			"dayname", "to_char($1,'Day')", "monthname", "to_char($1,'Month')", "dayofmonth", "extract(day from $1)",
			"dayofweek", "(extract(dow from $1)+1)", "dayofyear", "extract(doy from $1)",
			"hour", "extract(hour from $1)", "minute", "extract(minute from $1)", "second", "extract(second from $1)",
			"month", "extract(month from $1)", "quarter", "extract(quarter from $1)", "week", "extract(week from $1)",
			"year", "extract(year from $1)", "database", "current_database()", "user", "user",
			"ifnull", "coalesce($1,$2)"
		};
		// functions holds name/template pairs, so its length must stay even or the last put reads
		// past the end.
		for (int i = 0; i < functions.length; i += 2) {
			s_functions.put(functions[i], functions[i + 1]);
		}
	}

	/**
	 * Appends the SQL text from start on to out with its JDBC escapes turned into native SQL.
	 * Text in quotes and comments is copied as is.
	 * @param sql The SQL text.
	 * @param start The position to start at.
	 * @param out The buffer to append to.
	 * @param stopOnComma Whether to stop at a ',' or ')' outside of parentheses or at a '}' (an escape's argument).
	 * @param replaceProcessingEnabled Whether to turn escapes into native SQL (the driver always does).
	 * @return The position where parsing stopped.
	 * @throws SQLException If an escape is malformed.
	 */
	public static int parseSql(String sql, int start, StringBuffer out, boolean stopOnComma,
			boolean replaceProcessingEnabled) throws SQLException {
		return parse(sql, start, out, stopOnComma, stopOnComma);
	}

	private static int parse(String sql, int i, StringBuffer out, boolean stopOnComma, boolean inEscape)
			throws SQLException {
		int depth = 0;
		while (i < sql.length()) {
			// A return past i marks quoted or commented text. It is copied whole, so braces and
			// commas inside it are not read as syntax.
			int end = Parser.skipLiteral(sql, i);
			if (end > i) {
				out.append(sql, i, end);
				i = end;
				continue;
			}
			char c = sql.charAt(i);
			if (c == '{') {
				i = parseEscape(sql, i + 1, out);
				continue;
			}
			// A ')' at depth 0 closes the enclosing function call, so it is tested before depth is
			// lowered. In {fn concat(f(a,b),c)} the comma inside f(a,b) is at depth 1 and is kept.
			if ((inEscape && c == '}') || (stopOnComma && depth == 0 && (c == ',' || c == ')'))) {
				return i;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			}
			out.append(c);
			i++;
		}
		// Reaching the end of the text inside an escape means its '}' is missing.
		if (inEscape) {
			throw error(sql);
		}
		return i;
	}

	/**
	 * Translates the escape whose body starts at i (after its '{').
	 * @return The position after the escape's '}'.
	 */
	private static int parseEscape(String sql, int i, StringBuffer out) throws SQLException {
		i = skipSpace(sql, i);
		int k = i;
		if (sql.startsWith("?", i)) {
			// {? = call ...}
			k = skipSpace(sql, i + 1);
			if (!sql.startsWith("=", k)) {
				throw error(sql);
			}
			k = skipSpace(sql, k + 1);
		}
		int w = k;
		while (w < sql.length() && Character.isLetterOrDigit(sql.charAt(w))) {
			w++;
		}
		String key = sql.substring(k, w).toLowerCase();
		String prefix = s_escapes.get(key);
		// A leading '? =' is accepted only before call; any other keyword after it is an error.
		if (k > i && !key.equals("call")) {
			throw error(sql);
		}
		if (key.equals("fn")) {
			return parseFunction(sql, w, out);
		}
		if (prefix == null) {
			// not a JDBC escape: keep it as it is
			out.append('{');
			i = parse(sql, i, out, false, true);
			out.append('}');
			return i + 1;
		}
		out.append(prefix);
		// For example, {oj a LEFT JOIN b ON x} becomes a LEFT JOIN b ON x, and {call p(?)} becomes
		// select * from p(?) as result.
		i = parse(sql, skipSpace(sql, w), out, false, true);
		if (key.equals("call")) {
			out.append(" as result");
		}
		// Here i is at the escape's '}', so i + 1 steps past it.
		return i + 1;
	}

	/**
	 * Translates the scalar function of an {fn ...} escape, whose name starts at i.
	 * @return The position after the escape's '}'.
	 */
	private static int parseFunction(String sql, int i, StringBuffer out) throws SQLException {
		i = skipSpace(sql, i);
		int w = i;
		while (w < sql.length() && (Character.isLetterOrDigit(sql.charAt(w)) || sql.charAt(w) == '_')) {
			w++;
		}
		String name = sql.substring(i, w);
		i = skipSpace(sql, w);
		if (!sql.startsWith("(", i)) {
			throw error(sql);
		}
		List<String> args = new ArrayList<String>();
		do {
			StringBuffer arg = new StringBuffer();
			// Each argument stops at a top-level ',' or ')' or at '}'. A '}' ends the loop and
			// then fails the ')' check below.
			i = parse(sql, i + 1, arg, true, true);
			args.add(arg.toString().trim());
		} while (sql.charAt(i) == ',');
		// After the ')', only whitespace may come before the escape's '}'. The assignment leaves i
		// on that '}'.
		if (sql.charAt(i) != ')' || !sql.startsWith("}", i = skipSpace(sql, i + 1))) {
			throw error(sql);
		}
		// An empty list such as curdate() parses as one empty argument, which would otherwise
		// count as one.
		if (args.size() == 1 && args.get(0).isEmpty()) {
			args.clear();
		}
		String template = s_functions.get(name.toLowerCase());
		if (template == null) {
			out.append(name).append('(').append(String.join(",", args)).append(')');
			return i + 1;
		}
		int count = 0;
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < template.length(); j++) {
			char c = template.charAt(j);
			if (c == '$') {
				// Only one digit follows '$', so a template can refer to at most nine arguments.
				int n = template.charAt(++j) - '1';
				count = Math.max(count, n + 1);
				sb.append((n < args.size()) ? args.get(n) : "");
			} else {
				sb.append(c);
			}
		}
		// count is the highest $n used. A template with no '$' takes no arguments, and insert
		// takes four.
		if (count != args.size()) {
			throw new SQLException("The function " + name + " takes " + count + " argument(s): " + sql, "42601");
		}
		out.append(sb);
		return i + 1;
	}

	private static int skipSpace(String sql, int i) {
		while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
			i++;
		}
		return i;
	}

	private static SQLException error(String sql) {
		return new SQLException("Malformed JDBC escape in: " + sql, "42601");
	}
}
