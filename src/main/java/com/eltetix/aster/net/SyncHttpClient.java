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
 * Blocking HTTP/1.x client that sends one request at a time over one socket and needs a
 * Content-Length on every response.
 */
public class SyncHttpClient {

  private static final long connectionId_ = 1;

  public enum ReadResponseState {
    Reading,
    Errored,
    ReadDone
  }

  /**
   * TLS is set up if either flag is set, but each flag separately decides whether reads or writes
   * go through it. With encryptedReads_ false, reads come straight from the raw socket.
   */
  public static class SslGlobals {
    public boolean encryptedReads_ = false;
    public boolean encryptWrites_ = true;
  }

  public SyncHttpClient(String serverIp, int serverPort,
      SslGlobals sslGlobals) throws IOException {
    this(serverIp, serverPort, null, sslGlobals);
  }

  public SyncHttpClient(String serverIp, int serverPort) throws IOException {
    this(serverIp, serverPort, null, null);
  }

  /*
   * Use this constructor when you already have a socket, e.g. from an accepted
   * connection.
   */
  public SyncHttpClient(Socket sock) throws IOException {
    this("", 0, sock, null /* sslGlobals */);
  }

  public SyncHttpClient(Socket sock, SslGlobals sslGlobals) throws IOException {
    this("", 0, sock, sslGlobals);
  }

  protected SyncHttpClient(String serverIp, int serverPort, Socket sock,
      SslGlobals sslGlobals) throws IOException {
    serverIp_ = serverIp;
    serverPort_ = serverPort;
    sock_ = sock;
    retryOnInterrupt_ = true;
    readSoFar_ = 0;
    sslGlobals_ = sslGlobals;
    sslContext_ = null;
    // TLS is set up here only for a socket that is already connected; otherwise attemptConnection
    // does it.
    if (sock_ != null && sock_.isConnected()) {
      setSocketOptions();
      initializeTcpEndPointPair();
      if (sslGlobals_ != null &&
          (sslGlobals_.encryptedReads_ || sslGlobals_.encryptWrites_)) {
        sslContext_ = new SslClientContext(sock_);
      }
    }
  }

  public void close() throws IOException {
    // The TLS context is closed before the socket it wraps.
    if (sslContext_ != null) {
      sslContext_.close();
      sslContext_ = null;
    }
    if (sock_ != null) {
      sock_.close();
      sock_ = null;
    }
  }

  public SslContext sslContext() {
    return sslContext_;
  }

  public boolean retryOnInterrupt() {
    return retryOnInterrupt_;
  }

  public void retryOnInterruptIs(boolean retryOnInterrupt) {
    retryOnInterrupt_ = retryOnInterrupt;
  }

  /*
  // The user needs to check the return value of the return response
  // to see if an error happened.
  */
  public HttpResponse sendRequest(HttpRequest request,
      Ref<ErrorStatus> err) throws IOException {
    // Set first so a successful call never reports an earlier error.
    err.valIs(ErrorStatus.Completed);
    // Proceed if the socket is open, or serverIp_ is empty (the Socket constructors, which never
    // reconnect), or a fresh connection succeeds.
    if (!((sock_ != null && !sock_.isClosed()) ||
        serverIp_.length() == 0 ||
        attemptConnection())) {
      err.valIs(lastError_);
      return null;
    }
    currentRequest_ = request;
    prepareRequestHeaders();
    if (!writeData()) {
      err.valIs(lastError_);
      return null;
    }
    HttpResponse response = readData();
    if (response == null) {
      err.valIs(lastError_);
    }
    return response;
  }

  private boolean attemptConnection() throws IOException {
    try {
      sock_ = new Socket();
      assert (sock_ != null);
      setSocketOptions();
      sock_.connect(new InetSocketAddress(serverIp_, serverPort_));
    } catch (Exception e) {
      // Any failure, including an unresolved host, is reported as ConnRefused.
      lastError_ = ErrorStatus.ConnRefused;
      sock_.close();
      sock_ = null;
      return false;
    }
    initializeTcpEndPointPair();
    if (sslGlobals_ != null &&
        (sslGlobals_.encryptedReads_ || sslGlobals_.encryptWrites_)) {
      sslContext_ = new SslClientContext(sock_);
    }
    return true;
  }

  private void initializeTcpEndPointPair() {
    assert (!sock_.isClosed());
    InetAddress peerInetAddr = sock_.getInetAddress();
    int peerPort = sock_.getPort();
    InetSocketAddress peerAddress = new InetSocketAddress(peerInetAddr,
        peerPort);
    InetAddress localInetAddress = sock_.getLocalAddress();
    int localPort = sock_.getLocalPort();
    InetSocketAddress localAddress = new InetSocketAddress(localInetAddress,
        localPort);
    tcpEndpointPair_ = new TcpEndpointPair(localAddress, peerAddress);
  }

  private void setSocketOptions() throws SocketException {
    sock_.setTcpNoDelay(true);
    sock_.setKeepAlive(true);
  }

  private HttpResponse readData() throws IOException {
    readResponseState_ = ReadResponseState.Reading;
    readState_ = ReadState.ReadingHeader;
    readSoFar_ = 0;
    for (;;) {
      byte[] buf = null;
      long bufSize = 0;
      if (readState_ == ReadState.ReadingHeader) {
        buf = readHdr_.array();
        // At most 4095 of the 4096 bytes are used. A header with no end marker by then is a
        // DataError.
        bufSize = readHdr_.capacity() - 1; // last byte of the header buffer
                                           // is left unused
      } else {
        assert (readState_ == ReadState.ReadingBody);
        buf = readBody_.array();
        bufSize = readBody_.capacity();
      }
      // sslGlobals_ is never null while sslContext_ is set, since the context is only created from
      // it.
      if (sslContext_ != null && sslGlobals_.encryptedReads_) {
        int ret = 0;
        try {
          ret = sslContext_.read(buf, (int) readSoFar_,
              (int) (bufSize - readSoFar_));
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
          ret = sock_.getInputStream().read(buf, (int) readSoFar_,
              (int) (bufSize - readSoFar_));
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
        // We have something in the header, but the readHdr_ buffer, which is
        // a byte buffer, might not be a valid unicode character. We would like
        // to use http parsing code to parse the header, but readHdr_ has to be
        // parsed for the proper content length before it is all read in.
        // We may end up with a invalid unicode char while we are in the middle
        // of reading the header. That's why we try to set the limit before
        // we try to process the read data.
        readHdr_.limit((int) readSoFar_);
      }
      HttpResponse response = processReadData();
      if (response != null) {
        assert (readResponseState_ == ReadResponseState.ReadDone);
        return response;
      }
      // processReadData may already have closed the connection. handleConnectionClose tolerates a
      // null sock_, so this only records DataError again.
      if (readResponseState_ == ReadResponseState.Errored) {
        handleConnectionClose(ErrorStatus.DataError);
        return null;
      }
    }
  }

  /*
  // Returns the response when we have read the entire response.
  //
  // Returns null otherwise. readResponseState_ reflects the state of the
  // operation, and the caller has to check for this variable.
  */
  private HttpResponse processReadData() throws IOException {
    assert (readState_ == ReadState.ReadingHeader ||
        readState_ == ReadState.ReadingBody);
    long extraRead = 0;
    // The whole header buffer is decoded again on every pass, from the start. UTF-8 yields at most
    // one char per byte, so readSoFar_ chars are enough.
    CharBuffer read_hdr = CharBuffer.allocate((int) readSoFar_);
    decoder_.decode(readHdr_, read_hdr, true /* endOfInput */);
    read_hdr.flip();
    readHdr_.rewind();
    if (readState_ == ReadState.ReadingHeader) {
      int hdrEnd = -1;
      int len = read_hdr.length();
      // The header ends at CRLF CRLF or at LF LF.
      for (int offset = 0; offset < len; offset++) {
        if (read_hdr.charAt(offset) == '\r') {
          if (offset < len - 3 &&
              read_hdr.charAt(offset + 1) == '\n' &&
              read_hdr.charAt(offset + 2) == '\r' &&
              read_hdr.charAt(offset + 3) == '\n') {
            hdrEnd = offset + 4;
            break;
          }
        } else if (read_hdr.charAt(offset) == '\n' &&
                offset < len - 1 &&
                read_hdr.charAt(offset + 1) == '\n') {
          hdrEnd = offset + 2;
          break;
        }
      }
      if (hdrEnd == -1) {
        // did we fill the header buffer and have not found the head-body
        // end marker yet? That's an error
        if (readSoFar_ >= readHdr_.capacity() - 1) {
          handleConnectionClose(ErrorStatus.DataError);
          return null;
        }
        assert (readState_ == ReadState.ReadingHeader);
        return null;
      }
      HttpRequest readRequest = currentRequest_;
      // Every response carries the same connectionId_ of 1.
      readResponse_ = new HttpResponse(readRequest.id(), tcpEndpointPair_,
          connectionId_);
      if (!readResponse_.parseHeaders(
          read_hdr.subSequence(0, hdrEnd).toString())) {
        handleConnectionClose(ErrorStatus.DataError);
        return null;
      }
      long contentLength = 0;
      TreeMap<String, String> responseHeaders  = readResponse_.headers();
      // A response without Content-Length is a DataError, since only it tells where the body ends.
      if (!responseHeaders.containsKey("Content-Length")) {
        handleConnectionClose(ErrorStatus.DataError);
        return null;
      }
      try {
        contentLength = Long.parseLong(responseHeaders.get("Content-Length"));
      } catch (NumberFormatException e) {
        handleConnectionClose(ErrorStatus.DataError);
        return null;
      }
      if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
        handleConnectionClose(ErrorStatus.DataError);
        return null;
      }
      readState_ = ReadState.ReadingBody;
      // We now allocate a body of size contentLength, and copy as much from
      // readHdr_ as possible to readBody_.
      assert (readBody_ == null);
      // hdrEnd counts decoded chars but is used as a byte offset; the two agree only for
      // single-byte header text. Example: readSoFar_ 150, hdrEnd 100, Content-Length 30 gives 30
      // body bytes and 20 extra bytes moved from offset 130 to the start of readHdr_.
      extraRead = readSoFar_ - hdrEnd;
      // With Content-Length 0, readBody_ stays null and the response completes on this same pass.
      if (contentLength > 0) {
        readBody_ = ByteBuffer.allocate((int) contentLength);
        // If we have read in the body so far too, save those bits into the
        // body buffer
        readSoFar_ = Math.min(extraRead, (int) contentLength);
        readBody_.put(readHdr_.array(), // src
            hdrEnd, // offset
            (int) readSoFar_); // length
        readBody_.rewind();
        // whatever else there is in readHdr_ is for read data that
        // may not belong to currentMessage.
        extraRead -= readSoFar_;
      }
      if (extraRead > 0) {
        System.arraycopy(readHdr_.array(), // src
            (int) (hdrEnd + contentLength), // srcPos
            readHdr_.array(), // dest
            0, // destPos
            (int) extraRead); // length
      }
    }
    if (readState_ == ReadState.ReadingBody) {
      if (readBody_ == null || readSoFar_ == readBody_.capacity()) {
        // aah! we are done!
        HttpResponse retResponse = readResponse_;
        // Bytes left over for a following message stay counted here. readData sets readSoFar_ to 0
        // at the start of its next call.
        readSoFar_ = extraRead;
        readState_ = ReadState.ReadingHeader;
        readResponse_ = null; // retResponse is its owner now.
        if (readBody_ != null) {
          retResponse.bodyIs(readBody_);
          readBody_ = null; // retResponse is its owner now.
        }
        readResponseState_ = ReadResponseState.ReadDone;
        return retResponse;
      } else {
        return null;
      }
    }
    return null;
  }

  private boolean writeData() throws IOException {
    try {
      if (sock_ == null ||
          (sock_ != null && sock_.isClosed())) {
        return false;
      }
      if (sslContext_ != null && sslGlobals_.encryptWrites_) {
        sslContext_.write(writeHdr_.toString().getBytes(utf8.displayName()));
      } else {
        sock_.getOutputStream().write(writeHdr_.toString().getBytes(
            utf8.displayName()));
      }
      if (currentRequest_.body() != null &&
          currentRequest_.body().remaining() > 0) {
        // The body must be array-backed, since ByteBuffer.array() throws otherwise. Its position
        // is not advanced.
        byte[] buf = currentRequest_.body().array();
        int offset = currentRequest_.body().position();
        int length = currentRequest_.body().remaining();
        if (sslContext_ != null && sslGlobals_.encryptWrites_) {
          sslContext_.write(buf, offset, length);
          sslContext_.flush();
        } else {
          sock_.getOutputStream().write(buf,
              offset, // offset
              length); // len
        }
      }
    } catch (IOException e) {
      handleConnectionClose(ErrorStatus.DataError);
      return false;
    }
    return true;
  }

  private void prepareRequestHeaders() {
    HttpRequest writeMessage = currentRequest_;
    writeHdr_ = new StringBuilder();
    // Request line
    if (writeMessage.requestType() == HttpRequest.RequestType.Get) {
      writeHdr_.append("GET ");
    } else {
      assert (writeMessage.requestType() == HttpRequest.RequestType.Post);
      writeHdr_.append("POST ");
    }
    assert (writeMessage.uri().length() != 0);
    writeHdr_.append(writeMessage.uri() + " ");
    assert (writeMessage.httpVersion() == "1.0" ||
        writeMessage.httpVersion() == "1.1");
    writeHdr_.append("HTTP/" + writeMessage.httpVersion() + "\r\n");

    // headers
    TreeMap<String, String> hdrs = writeMessage.headers();
    // Headers go out in the map's key order.
    for (Map.Entry<String, String> iter : hdrs.entrySet()) {
      writeHdr_.append(iter.getKey());
      writeHdr_.append(": ");
      writeHdr_.append(iter.getValue());
      writeHdr_.append("\r\n");
    }

    // body length
    int length = 0;
    if (writeMessage.body() != null) {
      length = writeMessage.body().remaining();
    }
    assert (length == 0
        || writeMessage.requestType() == HttpRequest.RequestType.Post);
    // Content-Length is always added from the body's remaining bytes; only POST may carry a body.
    writeHdr_.append("Content-Length: " + length + "\r\n");

    // Host
    if (!hdrs.containsKey("Host")) {
      // A placeholder Host is added when the caller set none, since HTTP/1.1 requires one.
      writeHdr_.append("Host: www"); // fake host
      writeHdr_.append("\r\n");
    }
    // The blank line ends the header block.
    writeHdr_.append("\r\n");
  }

  /*
  // Closes the connection, resets the read state and records the reason
  // as the last error.
  */
  private void handleConnectionClose(ErrorStatus reason) throws IOException {
    // Leaves readState_ NotReading and drops any partial response and body.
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


  /*
   * Enums
   */

  // This enum stores the error status from the last request to
  // the server.
  public enum ErrorStatus {
    Completed, // no error
    Timeout, // request timed out
    ConnRefused, // server connection was refused
    ConnTimedOut, // server connection timedout
    DataError, // some data error
    ServerClosedConnection, // server closed the connection, possibly on purpose
    IdleTimeout, // server presumably idle.
  };

  private enum ReadState {
    NotReading,
    ReadingHeader,
    ReadingBody
  }

  /*
   * UTF-8 charset used to encode request headers and decode response
   * headers.
   */
  private static final Charset utf8 = Charset.forName("UTF-8");
  private final CharsetDecoder decoder_ = utf8.newDecoder();

  /*
   * Connection variables
   * serverIp_: the ip address of the server to connect to.
   * sock_: the socket connected to the server.
   * retryOnInterrupt_: if true, retry on interrupt, else propagate to caller.
   * sslcontext_: ssl context for creating an encrypted channel
   * tcpEndpointPair_: object to keep information about TCP endpoints
   */
  private String serverIp_ = null;
  private int serverPort_ = -1;
  private Socket sock_ = null;
  private ErrorStatus lastError_ = ErrorStatus.Completed;
  private boolean retryOnInterrupt_ = false;
  private long readSoFar_ = 0;
  private SslGlobals sslGlobals_ = null;
  private SslContext sslContext_ = null;
  private TcpEndpointPair tcpEndpointPair_ = null;

  /*
   * Read and write state
   * currentRequest: the request being serviced.
   * readState_: state information on connection read
   * readHdr_: the current buffer being read from the socket - this is
   *   used for the head reading.
   * readSoFar_: number of valid bytes read into the current buffer.
   * readBody_: buffer being read for the body.
   * readResponse_: the current response being read.
   */
  private StringBuilder writeHdr_ = null;
  private HttpRequest currentRequest_ = null;
  private ReadState readState_ = ReadState.NotReading;
  private HttpResponse readResponse_ = null;
  private ByteBuffer readHdr_ = ByteBuffer.allocate(4096);
  private ByteBuffer readBody_ = null;
  private ReadResponseState readResponseState_ = ReadResponseState.Errored;
}
