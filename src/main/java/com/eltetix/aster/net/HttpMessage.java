package com.eltetix.aster.net;

import java.nio.ByteBuffer;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * Common base class for HTTP request and response messages. HTTP messages consist of
 * (1) the start/request line, (2) headers, and (3) an optional body. Most of
 * the functions/fields in {@link HttpMessage} actually work only with headers and
 * the body; parsing of the start line is left to subclasses.
 */
public abstract class HttpMessage {
    /**
     * Compares header keys ignoring case, thus making
     * header-lookups case-insensitive.
     */
    private static class HeaderKeyComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            return s1.compareToIgnoreCase(s2);
        }
    }

    //////////////////////////////////////////////////////////////
    // HttpMessage routines
    //////////////////////////////////////////////////////////////
    public HttpMessage(long id) {
        id_ = id;
    }

    public void addHeader(String key, String value) {
        headers_.put(key, value);
    }

    /** Shortcut for contentTypeIs("text/html"). */
    public void contentTypeIsHTML() { contentTypeIs("text/html"); }

    /** Shortcut for contentTypeIs("text/plain"). */
    public void contentTypeIsPlain() { contentTypeIs("text/plain"); }

    public void contentTypeIs(String content) {
        addHeader("Content-Type", content);
    }

    public TreeMap<String, String> headers() {
        return headers_;
    }

    public ByteBuffer body() {
        return body_;
    }

    public void bodyIs(ByteBuffer body) {
        body_ = body;
    }

    public long id() { return id_; }

    public String httpVersion() { return httpVersion_; }

    public void httpVersionIs(String httpVersion) {
        httpVersion_ = httpVersion;
    }

    /*
     * Parses the headers of a received message. This does not include the body.
     */
    public abstract boolean parseHeaders(String s);

    /**
     * Parses header lines from the given data into the header map.
     * Returns true once the empty line ending the headers is reached, and false
     * if the data is incomplete or a line has no colon.
     */
    protected boolean parseGenericHeaders(String s) {
    	// Each pass consumes one line from the front of s. For example, "Host: a\r\n\r\n" stores
    	// Host=a and leaves "\r\n", and the next pass returns true.
    	while (true) {
            CharacterIterator i = new StringCharacterIterator(s);
            CharacterIterator keyBegin = null;
            CharacterIterator valBegin = null;
            CharacterIterator colon    = null;

            char c = i.first();
            while (c != CharacterIterator.DONE &&
            c != '\r' &&
            c != '\n') {
            	if (c != ' ' ||
            	    c != '\t') {
            		if (keyBegin == null)
            			keyBegin = (CharacterIterator) i.clone();
            		else if (colon != null && valBegin ==null)
            			valBegin = (CharacterIterator) i.clone();
            	}

            	if (colon == null && c == ':') {
            		colon = (CharacterIterator) i.clone();
            	}
            	c = i.next();
            }

            // No line terminator yet means the data is incomplete. Headers from earlier lines stay
            // in the map.
            if (c == CharacterIterator.DONE) {
            	return false;
            } else if (c == '\r') {
            	// For CRLF, step onto the LF so the following step lands past both characters.
            	if (i.getIndex() + 1 < s.length())
            		c = i.next();
            }
            c = i.next(); 
            // s is non-empty here, since an empty string already returned at DONE. A line starting
            // with CR or LF is the blank line that ends the headers.
            if (s.charAt(0)== '\r' ||
                s.charAt(0)== '\n') // header end
                return true;

            if (colon == null) {
                return false;
            }

            if (keyBegin != null) {
                CharacterIterator keyEnd = (CharacterIterator) colon.clone();
                // Walk back from the colon over trailing spaces and tabs, so "Key :" yields "Key".
                keyEnd.previous();
                while (keyEnd.getIndex() != keyBegin.getIndex() &&
                		(keyEnd.current() == ' ' ||
                		 keyEnd.current() == '\t'))
                    keyEnd.previous();
                keyEnd.next();
                String key = s.substring(keyBegin.getIndex(), keyEnd.getIndex());

                String value = null;
                if (valBegin != null) {
                	CharacterIterator valEnd = (CharacterIterator) i.clone();
                	// Start from the last character of the line and skip the terminator and any
                	// trailing blanks.
                	valEnd.previous();
                	while (valEnd.current() == '\n' ||
                			valEnd.current() == '\t' ||
							valEnd.current() == '\r' ||
							valEnd.current() == ' ')
						valEnd.previous();
					valEnd.next();
					value = s.substring(valBegin.getIndex(), valEnd.getIndex());
                }
                // A missing value is stored as an empty string. A repeated key, matched ignoring
                // case, replaces the earlier value.
                headers_.put(key, value == null ? "" : value.trim());
            }
            // Drop the consumed line and rescan from the start of the next one.
            s = s.substring(i.getIndex());
    	}
    }
    //////////////////////////////////////////////////////////////
    // Member vars
    //////////////////////////////////////////////////////////////
    // Set from the system property "com.eltetix.aster.net.httpVerboseLogging".
    public static final boolean httpVerboseLogging_ = Boolean.getBoolean(
        "com.eltetix.aster.net.httpVerboseLogging");

    /**
     * Case-insensitive ordering means "content-type" and "Content-Type" share one entry.
     */
    protected TreeMap<String, String> headers_ = new TreeMap<String, String>(
        new HeaderKeyComparator());
    protected ByteBuffer body_ = null;
    protected String httpVersion_ = "1.1";
    final protected long id_;
}
