/*
 * Represents an HTTP response tied to a connection through its endpoint pair and connection id,
 * and parses a response status line. A response built with a send function is sent by send(),
 * which passes this object to that function once and then drops it. send may therefore be called
 * only once per response, and only on one built with the four-argument constructor. parseHeaders
 * reads the version and numeric status from the status line, maps the status through
 * ResponseCode.parseLong, and passes the remaining lines to the inherited parseGenericHeaders.
 */
package com.eltetix.aster.net;

import java.net.InetSocketAddress;
import java.util.StringTokenizer;

public class HttpResponse extends HttpMessage {

    /**
     * Each code carries its numeric HTTP status; Invalid (-1) stands for any number without its
     * own constant.
     */
    public enum ResponseCode
    {
        Invalid(-1),
        RequestOk(200),
        BadRequest(400),
        Forbidden(403),
        NotFound(404),
        RequestTimeout(408),
        LengthRequired(411),
        URITooLarge(414),
        InternalError(500);
        
        private final long code_;
        
        ResponseCode(int code)
        {
            code_ = code;
        }
        
        public long 
        code()
        {
            return code_;
        }
        
        /**
         * The long is cast to int before matching, so only the low 32 bits count: 4294967496 (2^32
         * + 200) maps to RequestOk. Unlisted values, such as 201, map to Invalid.
         */
        public static ResponseCode 
        parseLong(long code)
        {
            switch ((int)code) {
            case 200: return ResponseCode.RequestOk;
            
            case 400: return ResponseCode.BadRequest;
            case 403: return ResponseCode.Forbidden;
            case 404: return ResponseCode.NotFound;
            case 408: return ResponseCode.RequestTimeout;
            case 411: return ResponseCode.LengthRequired;
            case 414: return ResponseCode.URITooLarge;
            
            case 500: return ResponseCode.InternalError;
            
            default:
                return ResponseCode.Invalid;
            }
        }
    }


    /**
     * No send function is stored here, and none can be set later, so send() cannot be used on
     * responses built this way.
     */
    public HttpResponse(
            long id,
            TcpEndpointPair tcpEndpointPair,
            long connectionId)
    {
        super(id);
        this.tcpEndpointPair_ = tcpEndpointPair;
        this.connectionId_ = connectionId;
        sendFunc_ = null;
    }


    public HttpResponse(
            long id, 
            TcpEndpointPair tcpEndpointPair,
            long connectionId,
            Function.IFunc1<Void, HttpResponse> sendFunc)
    {
        super(id);
        this.tcpEndpointPair_ = tcpEndpointPair;
        this.connectionId_ = connectionId;
        sendFunc_ = sendFunc;
    }

    
    public void
    send() throws Exception
    {
        // Passing Invalid keeps whatever code was already set.
        send(ResponseCode.Invalid);
    }

    
    public void
    send(ResponseCode responseCode) throws Exception
    {
        // Invalid works as a "no change" marker here, so a code can be set earlier with
        // responseCodeIs and still be kept.
        if (responseCode != ResponseCode.Invalid)
            responseCode_ = responseCode;

        assert sendFunc_ != null;
        sendFunc_.invoke(this);
        // Clearing the function afterwards lets a response go out only once. If invoke throws,
        // this line is skipped and the function stays set.
        sendFunc_ = null;
    }
    
    
    public InetSocketAddress
    localEndPoint()
    {
        return tcpEndpointPair_.localEndPoint();
    }

    
    public InetSocketAddress
    remoteEndPoint()
    {
        return tcpEndpointPair_.remoteEndPoint();
    }

    
    public ResponseCode
    responseCode()
    {
        return responseCode_;
    }

    
    public void 
    responseCodeIs(ResponseCode code)
    {
        this.responseCode_ = code;
    }


    public TcpEndpointPair 
    tcpEndpointPair()
    {
        return tcpEndpointPair_;
    }


    public long 
    connectionId()
    {
        return connectionId_;
    }
    
    
    /**
     * Gives the reason phrase for a status line. Invalid has no phrase: it fails the assertion
     * when assertions are enabled and otherwise yields null.
     */
    public static String
    responseCodeString(ResponseCode val)
    {
        switch (val) {
        case RequestOk: return "OK";
        case BadRequest: return "Bad Request";
        case Forbidden: return "Forbidden";
        case NotFound: return "Not Found";
        case RequestTimeout: return "Request Timeout";
        case LengthRequired: return "Length Required";
        case URITooLarge: return "Too Large";
        case InternalError: return "Internal Error";
        default:
            assert false;
            return null;
        }
    }


    /**
     * Parses a status line such as "HTTP/1.1 404 Not Found\r\nContent-Length: 0". Version "1.1" is
     * set, the status 404 becomes NotFound, everything up to the first '\n' is dropped, and
     * parseGenericHeaders receives "Content-Length: 0".
     */
    @Override
    public boolean
    parseHeaders(String data)
    {
        // Nine characters cover "HTTP/1.x" plus the whitespace character that must follow it.
        if (data.length() < 9) 
            return false;
        
        if (!data.substring(0, 7).equalsIgnoreCase("HTTP/1."))
            return false;
        
        if (data.charAt(7)=='0') 
            httpVersionIs("1.0");
        else if (data.charAt(7)=='1') 
            httpVersionIs("1.1");
        else 
            return false;
        
        // Exactly one whitespace character is checked here; any further spaces or tabs are skipped
        // below.
        if ((data.charAt(8) != ' ' && data.charAt(8) != '\t'))
            return false;
        
        data = data.substring(9);
        while (data.length() > 0 && (data.charAt(0) == ' ' || data.charAt(0) == '\t'))
            data = data.substring(1);
        
        long responseCode = -1;
        
        // The tokenizer splits on whitespace, so for "404 Not Found" the first token is "404". A
        // token that is not a number leaves responseCode at -1.
        StringTokenizer tokenizer = new StringTokenizer(data);
        if (!tokenizer.hasMoreTokens())
            return false;
        try {
            responseCode = Long.parseLong(tokenizer.nextToken().trim());
        } catch (NumberFormatException e) {
            assert false;
        }
            
        boolean moved = false;
        // The tokenizer does not advance data, so the leading digits are stepped over separately.
        // This loop also rejects a status that does not begin with a digit.
        while (data.length() > 0 && Character.isDigit(data.charAt(0))) {
            data = data.substring(1);
            moved = true;
        }
        
        if (!moved) {
            // The status code had no digits.
            return false;
        }

        
        if (data.length() == 0) {
            // Invalid response.
            return false;
        }
        
        // The status must be followed by a space or tab, so "HTTP/1.1 200\r\n" with no reason
        // phrase fails here.
        if (data.charAt(0) != ' ' && data.charAt(0) != '\t') {
            // Invalid response.
            return false;
        }
        
        // Numbers without their own constant become Invalid instead of failing the parse.
        responseCodeIs(ResponseCode.parseLong(responseCode));
        
        // The reason phrase and any '\r' are discarded up to the newline; a missing newline fails
        // the parse.
        while (data.length() > 0 && data.charAt(0) != '\n') {
            data = data.substring(1);
        }
        
        if (data.length() == 0) {
            // Invalid response.
            return false;
        }
        
        data = data.substring(1); // Eat '\n'
        
        return parseGenericHeaders(data);
    }


    /**
     * A response that is sent without being given a code reports 200.
     */
    private ResponseCode responseCode_ = ResponseCode.RequestOk;
    
    private TcpEndpointPair tcpEndpointPair_;

    private long connectionId_;
    
    private Function.IFunc1<Void, HttpResponse> sendFunc_ = null;
}
