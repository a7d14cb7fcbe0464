package com.eltetix.ncluster.jdbc.dataengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL text into its statements.
 */
public class Parser {

	/**
	 * Splits the SQL text into statements at each ';' outside of quotes, comments and dollar quotes.
	 * The statements are trimmed and have no ';'; parts holding only white space and comments are dropped.
	 * @param sql The SQL text.
	 * @return The statements, at least one.
	 */
	public static String[] parseQuery(String sql) {
		// Each ';' found outside quotes, comments and dollar quotes ends a statement.
		List<String> queries = new ArrayList<String>();
		int start = 0;
		boolean hasContent = false;
		// The loop runs up to i == length so that text after the last ';' still closes as a
		// statement.
		for (int i = 0; i <= sql.length(); ) {
			if (i == sql.length() || sql.charAt(i) == ';') {
				if (hasContent) {
					queries.add(sql.substring(start, i).trim());
				}
				start = ++i;
				hasContent = false;
				continue;
			}
			char c = sql.charAt(i);
			// end equals i unless a quote, comment or dollar quote starts here, so a ';' inside
			// one is jumped over rather than split on.
			int end = skipLiteral(sql, i);
			// comments are no content
			if (!Character.isWhitespace(c) && !(end > i && (c == '-' || c == '/'))) {
				hasContent = true;
			}
			// When nothing was skipped, end equals i, so this still advances by one and the loop
			// always ends.
			i = Math.max(end, i + 1);
		}
		// When every part is blank or only comments, as with ";;" or "-- x", the whole trimmed
		// text is returned so the array is never empty.
		if (queries.isEmpty()) {
			queries.add(sql.trim());
		}
		return queries.toArray(new String[queries.size()]);
	}

	/**
	 * Finds the end of the quoted text, comment or dollar-quoted text starting at the given position.
	 * @param sql The SQL text.
	 * @param i The position.
	 * @return The position after it, or i when none starts there.
	 */
	static int skipLiteral(String sql, int i) {
		int n = sql.length();
		char c = sql.charAt(i);
		if (c == '\'' || c == '"') {
			// in E'...' a backslash escapes the next character
			boolean backslash = c == '\'' && i > 0 && Character.toUpperCase(sql.charAt(i - 1)) == 'E'
					&& (i == 1 || !Character.isJavaIdentifierPart(sql.charAt(i - 2)));
			int j = i + 1;
			while (j < n && sql.charAt(j) != c) {
				// A backslash skips two characters and may pass n; the Math.min below caps the
				// result at n.
				j += (backslash && sql.charAt(j) == '\\') ? 2 : 1;
			}
			// An unclosed quote runs to the end of the text.
			return Math.min(j + 1, n);
		}
		if (sql.startsWith("--", i)) {
			int j = sql.indexOf('\n', i);
			// A line comment without a newline runs to the end of the text.
			return (j < 0) ? n : j + 1;
		}
		if (sql.startsWith("/*", i)) {
			// block comments nest
			int depth = 0;
			int j = i;
			do {
				if (sql.startsWith("/*", j)) {
					depth++;
					j += 2;
				} else if (sql.startsWith("*/", j)) {
					depth--;
					j += 2;
				} else {
					j++;
				}
			} while (depth > 0 && j < n);
			return Math.min(j, n);
		}
		// A '$' after an identifier character belongs to the name and starts no dollar quote.
		if (c == '$' && (i == 0 || !Character.isJavaIdentifierPart(sql.charAt(i - 1)))) {
			// $tag$...$tag$, the tag empty or an identifier
			int j = i + 1;
			// A digit may not open the tag, so "$1" returns i and counts as content, not as a
			// quote.
			while (j < n && (Character.isLetter(sql.charAt(j)) || sql.charAt(j) == '_'
					|| (j > i + 1 && Character.isDigit(sql.charAt(j))))) {
				j++;
			}
			if (j < n && sql.charAt(j) == '$') {
				String tag = sql.substring(i, j + 1);
				int end = sql.indexOf(tag, j + 1);
				// An unclosed dollar quote runs to the end of the text.
				return (end < 0) ? n : end + tag.length();
			}
		}
		return i;
	}
}
