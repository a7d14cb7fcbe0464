/*
 * Represents an HTTP request and parses its request line. parseHeaders reads the method (GET or
 * POST, matched without regard to case), the URI and the HTTP version from the start of the header
 * text. It stores them in requestType_, uri_ and the inherited httpVersion_, then passes the
 * remaining header lines to the inherited parseGenericHeaders. A false result means the request
 * line was malformed, but fields read before the failure point keep their new values.
 */
package com.eltetix.aster.net;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class HttpRequest extends HttpMessage {

    /**
     * Only these two methods are recognized by parseHeaders; any other method makes parsing fail.
     */
    public enum RequestType
    {
        Get,
        Post,
    };
    
    public HttpRequest()
    {
        // Requests built without an id get id 0.
        this(0);
    }

    public HttpRequest(long id)
    {
        super(id);
    }

    public RequestType
    requestType()
    {
        return requestType_;
    }

    
    public void
    requestTypeIs(RequestType val)
    {
        requestType_ = val;
    }
    

    public String
    uri()
    {
        return uri_;
    }


    public void
    uriIs(String uri)
    {
        uri_ = uri;
    }


    /**
     * Parses the request line, for example "GET /index.html HTTP/1.1\r\nHost: x". The method sets
     * Get, leaving "/index.html HTTP/1.1\r\n...". The URI scan stops at the space after
     * "/index.html", the version check reads "1.1", the line ending is consumed, and
     * parseGenericHeaders receives "Host: x".
     */
    @Override
    public boolean
    parseHeaders(String data)
    {
        // Parse request type.
        if (data.length() >= 4 && data.substring(0, 4).equalsIgnoreCase("GET ")) {
            requestType_ = RequestType.Get;
            data = data.substring(4);
        } else if (data.length() >= 5 && data.substring(0, 5).equalsIgnoreCase("POST ")) {
            requestType_ = RequestType.Post;
            data = data.substring(5);
        } else
            return false;

        // Any run of spaces or tabs between the method and the URI is skipped.
        while (data.length() > 0 && (data.charAt(0) == ' ' || data.charAt(0) == '\t'))
            data = data.substring(1);

        if (data.length() == 0 || data.charAt(0) != '/') 
            return false;

        // Find the end of the URI.
        CharacterIterator uriEnd = new StringCharacterIterator(data);
        // first() sits on the leading '/', which is already known, so the loop starts with next()
        // and stops at the first space or tab.
        char ch = uriEnd.first();
        for (ch = uriEnd.next();
             ch != CharacterIterator.DONE && ch != ' ' && ch != '\t';
             ch = uriEnd.next())
        {
        }
        
        // Reaching the end of the text means no version followed the URI, so the line is rejected.
        if (ch == CharacterIterator.DONE)
            return false;
        
        uri_ = data.substring(0, uriEnd.getIndex());

        // The +1 drops the single space or tab that ended the URI.
        data = data.substring(uriEnd.getIndex() + 1);

        while (data.length() > 0 && (data.charAt(0) == ' ' || data.charAt(0) == '\t'))
            data = data.substring(1);

        // More than 8 characters are required because "HTTP/1.x" must be followed by at least the
        // newline.
        if (data.length() <= 8) 
            return false;
        
        if (!data.substring(0, 8).equalsIgnoreCase("HTTP/1.0") && !data.substring(0, 8).equalsIgnoreCase("HTTP/1.1"))
            return false;
            
        // Characters 5 to 8 of "HTTP/1.1" give "1.1".
        this.httpVersion_ = data.substring(5, 8);
        
        data = data.substring(8);
        while (data.length() > 0 && (data.charAt(0) == ' ' || data.charAt(0) == '\t'))
            data = data.substring(1);

        if (data.length() == 0)
            return false;
        
        // The '\r' is optional, so a bare '\n' line ending is also accepted; any other character
        // before the newline fails.
        if (data.charAt(0) == '\r')
            data = data.substring(1);
        
        if (data.length() == 0)
            return false;
        
        if (data.charAt(0) != '\n')
            return false;
        
        data = data.substring(1);
        
        return parseGenericHeaders(data);
    }


    /**
     * A request that was never parsed reports GET and a null URI.
     */
    private RequestType requestType_ = RequestType.Get;
    
    private String uri_ = null;
}
