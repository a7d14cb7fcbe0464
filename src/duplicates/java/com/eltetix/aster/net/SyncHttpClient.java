/*
 * Sends one GET or POST request and reads back one response over a blocking socket, optionally
 * routing reads and writes through a TLS context. sendRequest drives everything: it connects
 * lazily when there is no open socket and a server address was given, builds the header text into
 * writeHdr_, writes it, then reads into a fixed header buffer until the blank line ending the
 * headers appears, and then reads exactly Content-Length body bytes. Every read, write or parse
 * failure goes through handleConnectionClose, which closes the socket and records the reason in
 * lastError_ for sendRequest to report.
 */
package com.eltetix.aster.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP client stub. This is a view into a client connection.
 */
public class SyncHttpClient {
    /**
     * Completed means success; apart from it, the code here only ever sets ConnRefused, DataError
     * and ServerClosedConnection.
     */
    public enum ErrorStatus {
        Completed, Timeout, ConnRefused, ConnTimedOut, DataError, ServerClosedConnection, IdleTimeout
    };

    /**
     * Sends the request and reads the response, connecting to the server
     * first if needed.
     * 
     * @param err
     *            Set to Completed, or to the error that caused the request
     *            to fail.
     * @return the response, or null if the request failed; in that case the
     *         cause is in err.
     * @throws IOException
     */
    public HttpResponse sendRequest(HttpRequest request, Ref<ErrorStatus> err) throws IOException {
        err.valIs(ErrorStatus.Completed);
        // A connection is attempted only when there is no open socket and a server address is set;
        // a client built around an existing socket has an empty address and is never reconnected,
        // so once its socket is gone writeData returns false and the last recorded error is
        // reported.
        if ((sock_ != null && !sock_.isClosed()) || serverIp_.length() == 0
            || attemptConnection() == true) {
            currentRequest_ = request;
            prepareRequestHeaders();
            if (writeData() == false) {
                err.valIs(lastError_);
                return null;
            }
            HttpResponse response = readData();
            if (response == null) {
                err.valIs(lastError_);
            }
            return response;
        } else {
            err.valIs(lastError_);
        }
        return null;
    }

    public boolean retryOnInterrupt() {
        return retryOnInterrupt_;
    }

    public void retryOnInterruptIs(boolean retryOnInterrupt) {
        retryOnInterrupt_ = retryOnInterrupt;
    }

    /**
     * This class controls the ssl options with regard to a set of connections.
     * If encryption is desired, this class should be updated as necessary.
     */
    static public class SslGlobals {
        /**
         * Reads go through the TLS context only when this is true; either flag being set is enough
         * for a TLS context to be built.
         */
        public boolean encryptedReads_ = false;
        public boolean encryptWrites_ = true;
    }

    private static final long connectionId_ = 1L;
    
    /**
     * Constructor which accepts a socket on which data can be read/written to.
     * 
     * @param sock
     */
    public SyncHttpClient(Socket sock) throws IOException {
        this("", 0, sock, null);
    }
    
    /**
     * Constructor for setting up a secure connection.
     * @param serverIp
     * @param serverPort
     * @param sslGlobals
     */
    public SyncHttpClient(String serverIp, int serverPort, SslGlobals sslGlobals) throws IOException {
        this(serverIp, serverPort, null, sslGlobals);
    }
    
    /**
     * Constructor for setting up a secure connection given an already
     * established socket.
     * @param sock
     * @param sslGlobals
     */
    public SyncHttpClient(Socket sock, SslGlobals sslGlobals) throws IOException {
        this("", 0, sock, sslGlobals);
    }
    
    /**
     * Constructor to be used if these parameters to the constructor are known.
     * 
     * @param serverIp
     * @param serverPort
     */
    public SyncHttpClient(String serverIp, int serverPort) throws IOException {
        this(serverIp, serverPort, null);
    }
    
    /**
     * Field initializers, including the 4096-byte header buffer, run before this body. Socket
     * options, endpoints and TLS are set up here only for a socket that is already connected; for
     * a client given only an address, attemptConnection does it later.
     */
    protected SyncHttpClient(String serverIp, int serverPort, Socket sock,
            SslGlobals sslGlobals) throws IOException {
        serverIp_ = serverIp;
        serverPort_ = serverPort;
        sock_ = sock;
        retryOnInterrupt_ = true;
        readSoFar_ = 0;
        sslGlobals_ = sslGlobals;
        sslContext_ = null;
        if (sock_ != null && sock_.isConnected()) {
            setSocketOptions();
            initializeTcpEndPointPair();
            if (sslGlobals_ != null
                && (sslGlobals_.encryptedReads_ || sslGlobals_.encryptWrites_)) {
                sslContext_ = new SslClientContext(sock_);
            }
        }
    }
    
    /**
     * Closes the TLS layer before the socket under it and nulls both, so a second call does
     * nothing.
     */
    public void close() throws IOException {
        if (sslContext_ != null) {
            sslContext_.close();
            sslContext_ = null;
        }
        if (sock_ != null) {
            // TODO: May need total sync of these and calls.
            sock_.close();
            sock_ = null;
        }
    }
    
    public SslContext sslContext() {
        return sslContext_;
    }
    
    /**
     * Any exception while opening, configuring or connecting, such as an unresolvable host, is
     * reported as ConnRefused.
     */
    private boolean attemptConnection() throws IOException {
        try {
            sock_ = new Socket();
            assert sock_ != null;
            setSocketOptions();
            sock_.connect(new InetSocketAddress(serverIp_, serverPort_));
        } catch (Exception e) {
            lastError_ = ErrorStatus.ConnRefused;
            sock_.close();
            sock_ = null;
            return false;
        }
        initializeTcpEndPointPair();
        if (sslGlobals_ != null
            && (sslGlobals_.encryptedReads_ || sslGlobals_.encryptWrites_)) {
            sslContext_ = new SslClientContext(sock_);
        }
        return true;
    }

    private void initializeTcpEndPointPair() {
        assert !sock_.isClosed();
        InetAddress peerInetAddr = sock_.getInetAddress();
        int peerPort = sock_.getPort();
        InetSocketAddress peerAddress = new InetSocketAddress(peerInetAddr, peerPort);
        InetAddress localInetAddress = sock_.getLocalAddress();
        int localPort = sock_.getLocalPort();
        InetSocketAddress localAddress = new InetSocketAddress(localInetAddress, localPort);
        tcpEndpointPair_ = new TcpEndpointPair(localAddress, peerAddress);
    }
    
    /**
     * Disabling Nagle's algorithm sends small request writes without waiting to coalesce them;
     * keep-alive probes detect a dead peer on an idle connection.
     */
    private void setSocketOptions() throws SocketException {
        // Set socket options
        sock_.setTcpNoDelay(true);
        // Set keep alive as well.
        sock_.setKeepAlive(true);
    }

    /**
     * Each pass reads whatever the stream returns into the current buffer at offset readSoFar_,
     * then lets processReadData decide whether the header or body is complete. The loop ends on a
     * returned response, or once handleConnectionClose has set the Errored state.
     */
    private HttpResponse readData() throws IOException {
        readResponseState_ = ReadResponseState.Reading;
        readState_ = ReadState.ReadingHeader;
        readSoFar_ = 0;
        byte[] buf = null;
        long bufSize = 0;
        do {
            if (readState_ == ReadState.ReadingHeader) {
                buf = readHdr_.array();
                // One byte short of capacity, so the whole header section must fit in 4095 bytes.
                bufSize = readHdr_.capacity() - 1;
            } else {
                assert (readState_ == ReadState.ReadingBody);
                buf = readBody_.array();
                bufSize = readBody_.capacity();
            }

            // With encryptedReads_ false the raw socket stream is read even when a TLS context
            // exists.
            if (sslContext_ != null && sslGlobals_.encryptedReads_) {
                int ret = 0;
                try {
                    ret = sslContext_.read(buf, (int)readSoFar_,
                            (int)(bufSize - readSoFar_));
                    if (ret < 0) {
                        handleConnectionClose(ErrorStatus.ServerClosedConnection);
                        return null;
                    }
                } catch (IOException e) {
                    handleConnectionClose(ErrorStatus.DataError);
                    return null;
                }
                readSoFar_ += ret;
            } else {
                int ret = 0;
                try {
                    ret = sock_.getInputStream().read(buf, (int)readSoFar_,
                            (int)(bufSize - readSoFar_));
                    if (ret < 0) {
                        handleConnectionClose(ErrorStatus.ServerClosedConnection);
                        return null;
                    }
                } catch (IOException e) {
                    handleConnectionClose(ErrorStatus.DataError);
                    return null;
                }
                readSoFar_ += ret;
            }
            if (readState_ == ReadState.ReadingHeader) {
                readHdr_.limit((int)readSoFar_);
            }
            HttpResponse response = processReadData();
            if (response != null) {
                assert(readResponseState_ == ReadResponseState.ReadDone);
                return response;
            }
        } while (readResponseState_ != ReadResponseState.Errored);
        handleConnectionClose(ErrorStatus.DataError);
        return null;
    }

    /**
     * Returns the finished response, or null both when more bytes are needed and after it has
     * closed the connection on bad data; readResponseState_ tells the two apart.
     */
    private HttpResponse processReadData() throws IOException {
        assert (readState_ == ReadState.ReadingHeader || readState_ == ReadState.ReadingBody);
        long extraRead = 0;
        // In the header phase readSoFar_ equals the bytes up to readHdr_'s limit, and UTF-8 never
        // yields more chars than bytes, so this buffer holds the decoded header.
        CharBuffer readHdr = CharBuffer.allocate((int)readSoFar_);
        decoder_.decode(readHdr_, readHdr, true);
        readHdr.flip();
        readHdr_.rewind();
        if (readState_ == ReadState.ReadingHeader) {
            // Looks for a blank line in CRLF or bare LF form; hdrEnd becomes the index just past
            // it, e.g. for "HTTP/1.1 200 OK\r\n\r\n" the CR at 15 matches and hdrEnd is 19. The
            // index counts decoded chars but is used below as a byte offset into readHdr_; the two
            // agree when each header byte decodes to one char.
            int hdrEnd = -1;
            int len = readHdr.length();
            for (int offset = 0; offset < len; ++offset) {
                if (readHdr.charAt(offset) == '\r') {
                    if (offset < len - 3 && readHdr.charAt(offset+1) == '\n'
                            && readHdr.charAt(offset+2) == '\r' && readHdr.charAt(offset+3) == '\n') {
                        hdrEnd = offset + 4;
                        break;
                    }
                } else if (readHdr.charAt(offset) == '\n') {
                    if (offset < len - 1 && readHdr.charAt(offset+1) == '\n') {
                        hdrEnd = offset + 2;
                        break;
                    }
                }
            }
            if (hdrEnd == -1) { // Check if its an invalid response.
                // A full header buffer with no terminator can never complete, so it is rejected;
                // otherwise null makes readData read more.
                if (readSoFar_ >= readHdr_.capacity() - 1) {
                    handleConnectionClose(ErrorStatus.DataError);
                    return null;
                }
                assert readState_ == ReadState.ReadingHeader;
                return null;
            }
            // Create the response.
            HttpRequest readRequest = currentRequest_;
            readResponse_ = new HttpResponse(readRequest.id(), tcpEndpointPair_, connectionId_);
            // Only the bytes through the blank line are parsed; body bytes already read stay in
            // readHdr_.
            if (readResponse_.parseHeaders(readHdr.subSequence(0, hdrEnd).toString()) == false) {
                handleConnectionClose(ErrorStatus.DataError);
                return null;
            }

            long contentLength = 0;
            TreeMap<String, String> responseHeaders = readResponse_.headers();
            // Responses without a Content-Length header, or with a non-numeric one, end as
            // DataError.
            if (responseHeaders.containsKey("Content-Length") == false) {
                handleConnectionClose(ErrorStatus.DataError);
                return null;
            }
            try {
                contentLength = Long.parseLong(responseHeaders.get("Content-Length"));
            } catch (NumberFormatException e) {
                handleConnectionClose(ErrorStatus.DataError);
                return null;
            }
            readState_ = ReadState.ReadingBody;
            assert readBody_ == null;

            // Bytes past the header belong to the body or to whatever follows it. Example:
            // readSoFar_ 300, hdrEnd 100, Content-Length 150 gives extraRead 200; 150 bytes fill
            // the body, and the other 50 move to the front of readHdr_.
            extraRead = readSoFar_ - hdrEnd;
            if (contentLength > 0) {
                readBody_ = ByteBuffer.allocate((int)contentLength);
                // From here readSoFar_ counts body bytes, not header bytes.
                readSoFar_ = Math.min(extraRead, (int)contentLength);
                readBody_.put(readHdr_.array(), hdrEnd, (int)readSoFar_);
                // put advanced the position; rewinding hands the caller a body positioned at its
                // start, while later reads index the array directly by readSoFar_.
                readBody_.rewind();
                extraRead -= readSoFar_;
            }
            if (extraRead > 0) {
                System.arraycopy(readHdr_.array(), (int)(hdrEnd + contentLength), 
                        readHdr_.array(), 0, (int)extraRead);
            }
        }
        // A null readBody_ means Content-Length was 0, so an empty body counts as complete.
        if (readState_ == ReadState.ReadingBody
                && (readBody_ == null || readSoFar_ == readBody_.capacity())) {
            // Done with the body as well, message is complete!
            HttpResponse retResponse = readResponse_;
            // Leftover bytes moved to the front of readHdr_ count as already read; in the body
            // phase extraRead is still 0.
            readSoFar_ = extraRead;
            readState_ = ReadState.ReadingHeader;
            readResponse_ = null;
            if (readBody_ != null) {
                retResponse.bodyIs(readBody_);
                readBody_ = null;
            }
            readResponseState_ = ReadResponseState.ReadDone;
            return retResponse;
        }
        return null;
    }
    
    /**
     * Returns false without changing lastError_ when there is no open socket, so sendRequest
     * reports the previous error.
     */
    private boolean writeData() throws IOException {
        try {
            if (sock_ == null || sock_.isClosed()) {
                return false;
            }
            if (sslContext_ != null && sslGlobals_.encryptWrites_) {
                sslContext_.write(writeHdr_.toString().getBytes(utf8.displayName()));
            } else {
                sock_.getOutputStream().write(writeHdr_.toString().getBytes(utf8.displayName()));
            }
            if (currentRequest_.body() != null && currentRequest_.body().remaining() > 0) {
                // The body is sent from its backing array, from position for remaining bytes,
                // leaving the buffer's position unchanged; it must therefore be backed by an
                // accessible array.
                byte[] buf = currentRequest_.body().array();
                int offset = currentRequest_.body().position();
                int length = currentRequest_.body().remaining();
                if (sslContext_ != null && sslGlobals_.encryptWrites_) {
                    sslContext_.write(buf, offset, length);
                    sslContext_.flush();
                } else {
                    sock_.getOutputStream().write(buf, offset, length);
                }
            }
        } catch (IOException e) {
            handleConnectionClose(ErrorStatus.DataError);
            return false;
        }
        return true;
    }

    /**
     * Builds the request line, the caller's headers in map key order, a Content-Length from the
     * body's remaining bytes, a default Host when none was given, and the closing blank line. Any
     * type other than Get is written as POST. Example: a GET of /a over 1.1 with no headers or
     * body gives "GET /a HTTP/1.1\r\nContent-Length: 0\r\nHost: www\r\n\r\n".
     */
    private void prepareRequestHeaders() {
        HttpRequest writeMessage = currentRequest_;
        writeHdr_ = new StringBuilder();
        if (writeMessage.requestType() == HttpRequest.RequestType.Get) {
            writeHdr_.append("GET ");
        } else {
            assert (writeMessage.requestType() == HttpRequest.RequestType.Post);
            writeHdr_.append("POST ");
        }
        assert (writeMessage.uri().length() != 0);
        writeHdr_.append(writeMessage.uri() + " ");
        assert (writeMessage.httpVersion() == "1.0" || writeMessage.httpVersion() == "1.1");
        writeHdr_.append("HTTP/" + writeMessage.httpVersion() + "\r\n");
        TreeMap<String, String> hdrs = writeMessage.headers();
        for (Map.Entry<String, String> iter : hdrs.entrySet()) {
            writeHdr_.append(iter.getKey());
            writeHdr_.append(": ");
            writeHdr_.append(iter.getValue());
            writeHdr_.append("\r\n");
        }
        int length = 0;
        if (writeMessage.body() != null) {
            length = writeMessage.body().remaining();
        }
        assert (length == 0 || writeMessage.requestType() == HttpRequest.RequestType.Post);
        writeHdr_.append("Content-Length: " + length + "\r\n");
        // TODO: Add the rest of the automatic headers
        if (!hdrs.containsKey("Host")) {
            writeHdr_.append("Host: www");
            writeHdr_.append("\r\n");
        }
        writeHdr_.append("\r\n");
    }

    /**
     * Closes the socket, sets Errored so readData's loop stops, drops any partial response and
     * stores the reason that sendRequest hands back.
     */
    private void handleConnectionClose(ErrorStatus reason) throws IOException {
        if (sock_ != null) {
            sock_.close();
        }
        sock_ = null;
        readResponseState_ = ReadResponseState.Errored;
        readState_ = ReadState.NotReading;
        readSoFar_ = 0;
        readResponse_ = null;
        readBody_ = null;
        lastError_ = reason;
    }

    public enum ReadResponseState {
        Reading, Errored, ReadDone
    };
    // ---------------------------------------------
    // Static data structures.
    private static enum ReadState {
        NotReading, ReadingHeader, ReadingBody
    };
    // ---------------------------------------------
    private final static Charset utf8 = Charset.forName("UTF-8");
    private final CharsetDecoder decoder_ = utf8.newDecoder();
    // ---------------------------------------------
    // Socket state information
    private String serverIp_ = null;
    private int serverPort_ = -1;
    private Socket sock_ = null;
    private ErrorStatus lastError_ = ErrorStatus.Completed;
    private boolean retryOnInterrupt_ = false;
    private long readSoFar_ = 0; // Applicable only for reading.
    private SslGlobals sslGlobals_ = null;
    private SslContext sslContext_ = null;
    // ---------------------------------------------
    // Endpoints of the current connection
    private TcpEndpointPair tcpEndpointPair_ = null;
    // ---------------------------------------------
    // State information for write if outstanding.
    private StringBuilder writeHdr_ = null;
    private HttpRequest currentRequest_ = null; // Request currently being sent
    // ---------------------------------------------
    // Read state information.
    private ReadState readState_ = ReadState.NotReading;
    // Response being read.
    private HttpResponse readResponse_ = null;
    // Buffer for the response header.
    private ByteBuffer readHdr_ = ByteBuffer.allocate(4096);
    /**
     * Sized to Content-Length once the header is parsed; null before then and for empty bodies.
     */
    private ByteBuffer readBody_ = null;
    // Overall state of reading the current response.
    private ReadResponseState readResponseState_ = ReadResponseState.Errored;
}
