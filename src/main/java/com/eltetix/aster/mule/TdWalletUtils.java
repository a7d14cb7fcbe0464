/*
 * Recognizes $tdwallet(...) password references and rewrites SQL text so that each
 * password('$tdwallet(...)') clause carries the value returned by the native getRealPassword.
 * hasTdWalletPwdInQuery only tests whether such a clause exists, while a TdWallet instance does
 * the replacement. The first construction loads the JNI library, choosing its name by whether
 * os.name contains "win", and records the load in static fields.
 */
package com.eltetix.aster.mule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 *  TDWALLET UTILITY FUNCTION
 */

public class TdWalletUtils {

	/**
	 * Returns true if the password starts with $tdwallet( and ends with ) else false.
	 * @param password The password to check
	 * @return Whether the password is a tdwallet reference
	 */
	public static boolean isTdWalletPassword(String password) {
		// password must be non-null; for example "$tdwallet(x)" passes both checks.
		if(!password.startsWith("$tdwallet(")) 
			return false;

		if(!password.endsWith(")"))
			return false;

		return true;
	}

	// regex tokens for password
	private static String passwdRegex  = "[p|P][a|A][s|S][s|S][w|W][o|O][r|R][d|D][ |\\s]*\\([ |\\s]*'\\$tdwallet\\([.|^\\x00-\\xff]+?\\)'[ |\\s]*\\)";
	/**
	 * The lookahead requires the reference to be followed by a quote, optional spaces and a
	 * closing parenthesis at the end of the text; this holds when matching inside a clause found
	 * by passwdRegex.
	 */
	private static String tdwalletRegex = "\\$tdwallet\\([.|^\\x00-\\xff]+?\\)(?='[ |\\s]*\\)$)";

	public static boolean hasTdWalletPwdInQuery(String query) {
		boolean bret;
		
		Pattern p = Pattern.compile(passwdRegex);
		Matcher m = p.matcher(query);
		bret = m.find();
		
		return bret;
	}
	
	public static class TdWallet {
		public String lastErrMsg;

		private String os_ = System.getProperty("os.name").toLowerCase();

		public TdWallet(){
			// The static flag makes later instances skip loading.
			if (!isLibLoaded) {
				if (os_.indexOf("win") >= 0)
					libraryName = "libtdwalletJNI";
				else
					libraryName = "tdwalletJNI";
				System.loadLibrary(libraryName);
				isLibLoaded = true;
			}
		}
		
		public native String getRealPassword(String tdwallet);
		
		public String getLastErrorMessage() {
			return lastErrMsg;
		}
		
		public String replaceTdWalletPwdInQuery(String query) {
			String replacedQuery = query;

			Pattern p = Pattern.compile(passwdRegex);
			Pattern p_tdwallet = Pattern.compile(tdwalletRegex);
			Matcher m = p.matcher(replacedQuery);
			boolean bret = m.find();

			while (bret) {
				String passwd = m.group(0);

				Matcher m_tdwallet = p_tdwallet.matcher(passwd);
				if (m_tdwallet.find()) {
					String tdwallet = m_tdwallet.group(0);
					String realPasswd = getRealPassword(tdwallet);

					if (realPasswd == null) {
						// A null from the native call abandons the whole rewrite rather than
						// returning a partly replaced query.
						return null;
					}

					// quoteReplacement keeps any $ or backslash in the real password literal
					// instead of treating it as a group reference.
					String replacedPasswd = m_tdwallet.replaceFirst(Matcher.quoteReplacement(realPasswd));
					replacedQuery = m.replaceFirst(Matcher.quoteReplacement(replacedPasswd));
					// Rescans the rewritten query from its start, because the old matcher refers
					// to the text before the replacement.
					m = p.matcher(replacedQuery);
					bret = m.find();
				} else {
					return replacedQuery;
				}
			}

			return replacedQuery;
		}
		
	}
	
	public static TdWallet generateTdWallet() {
		return new TdWallet();
	}
	
	public static boolean isLibLoaded = false;
	public static String libraryName;
	
}
