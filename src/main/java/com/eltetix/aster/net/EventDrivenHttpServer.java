package com.eltetix.aster.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

//
// HTTP server driven by an EventDriver.  Responses on a single connection are
// sent out in the order of the requests.
//
public class EventDrivenHttpServer extends HttpServer {

  public EventDrivenHttpServer(EventDriver     ed,
                               int             port) throws IOException {
    this(ed, port, httpServerDefaultIdleTimeoutSecs_, null, false, false);
  }

  public EventDrivenHttpServer(
      EventDriver     ed,
      int             port,
      int             idleTimeoutSecs,
      Function.IFunc3<Void, HttpServer.TerminationReason, TcpEndpointPair, Long>
                      terminationCb,
      boolean         encryptedReads,
      boolean         encryptedWrites) throws IOException {
    super(ed, 0, port, idleTimeoutSecs, terminationCb, encryptedReads,
          encryptedWrites);

    // Register the listen socket.
    if (port_ > 0) {
      AcceptNewConnectionCallback acceptCb =
        new AcceptNewConnectionCallback(this);
      ed.registerChannel(listenSockChannel_, acceptCb, SelectionKey.OP_ACCEPT);
    }

    // Unmatched URIs are handled by the default not found callback.
    registerHandler("*", new DefaultNotFoundCallback());

    maybeScheduleAlarm();
  }

  @Override
  public void close() throws Exception {
    // Collect the ids of the clients to remove; they are removed after the
    // iteration over a copy of clientMap_, which lingering may change.
    Vector<Long> vecs = new Vector<Long>();
    for (Map.Entry<Long, ClientState> item :
         new HashMap<Long, ClientState>(clientMap_).entrySet()) {
      ClientState client = item.getValue();
      assert (client != null);

      if (lingerEnabled_ && client.isActive()) {
        // Wait till the client gets in an idle state.  Save the id of this
        // client so that we can clean it up soon as it gets idle.
        lingerClientId_ = item.getKey();
        lingerLoopNesting_ = ed_.nestingLevel() + 1;
        ed_.loop();
      }
      if (!clientMap_.containsKey(item.getKey())) {
        // Removed while we lingered.
        continue;
      }

      ed_.unregisterChannel(client.sockChannel());
      client.terminationReasonIs(TerminationReason.ServerClosedConnection);
      vecs.add(item.getKey());
    }

    for (Long id : vecs) {
      removeClient(id);
    }

    if (listenSockChannel_ != null) {
      ed_.unregisterChannel(listenSockChannel_);
    }

    if (alarmId_ >= 0) {
      ed_.cancelEvent(alarmId_);
    }

    super.close();
  }

  @Override
  public void registerHandler(String uri,
                              Function.IFunc2<Void, HttpRequest, HttpResponse> cb) {
    String lookupUri = "";
    if (uri.length() > 0) {
      int pos = uri.indexOf('?');
      if (pos >= 0) {
        lookupUri= uri.substring(0, pos);
      } else {
        lookupUri = uri.substring(0);
      }
      assert(lookupUri.charAt(0) == '/' ||
             lookupUri.equalsIgnoreCase("*"));
    }
    uriMap_.remove(lookupUri);
    uriMap_.put(lookupUri, cb);
  }

  public void registerHandlerWithNotify(
      String uri,
      Function.IFunc2<Void, HttpRequest, HttpResponse> cb,
      Object lock,
      Ref<Integer> numDone) {
    registerHandler(uri, cb);
    synchronized (lock) {
      numDone.valIs(numDone.val() + 1);
    }
  }

  @Override
  public void unregisterHandler(String uri) {
    if (uri.equalsIgnoreCase("*")) {
      DefaultNotFoundCallback cb = new DefaultNotFoundCallback();
      registerHandler("*", cb);
      return;
    }

    String lookupUri = "";
    if (uri.length() > 0) {
      int pos = uri.indexOf('?');
      if (pos >= 0) {
        lookupUri= uri.substring(0, pos);
      } else {
        lookupUri = uri.substring(0);
      }
      assert(lookupUri.charAt(0) == '/' ||
             lookupUri.equalsIgnoreCase("*"));
    }
    uriMap_.remove(lookupUri);
  }

  public void unregisterHandlerWithNotify(String uri,
                                          Object lock,
                                          Ref<Integer> numDone) {
    unregisterHandler(uri);
    synchronized (lock) {
      numDone.valIs(numDone.val() + 1);
    }
  }

  @Override
  public void enableLinger() {
    lingerEnabled_ = true;
  }

  @Override
  public void flushCallbacks() throws Exception {
    assert(Thread.currentThread().getId() == ed_.ownerThread());

    MakeLoopExitCallback ev =
      new MakeLoopExitCallback(ed_, ed_.nestingLevel() + 1);
    ed_.addEvent(ev);
    ed_.loop();
  }

  public void flushCallbacksWithNotify(Object lock, Ref<Integer> doneFlush)
      throws Exception {

    flushCallbacks();
    synchronized (lock) {
      doneFlush.valIs(doneFlush.val() + 1);
    }
  }

  public void addConnectionCallback(SocketChannel clisock, String peerIp,
                                    int peerPort) throws IOException {
    addConnectionInternal(clisock, peerIp, peerPort);
  }

  @Override
  public EventDriver threadEventDriver(int threadIndex) {
    assert(false);  // Internal error, we don't have multiple threads.
    return null;
  }

  @Override
  public void suspendConnection(SocketChannel clisock) throws IOException {
    long clientId = -1;
    for (Map.Entry<Long, ClientState> item : clientMap_.entrySet()) {
      if (item.getValue().sockChannel() == clisock) {
        clientId = item.getKey();
        break;
      }
    }
    assert(clientId >= 0);  // Internal error.

    ed_.registerChannel(clisock, null, 0);
  }

  @Override
  public void resumeConnection(SocketChannel clisock) throws IOException {
    long clientId = -1;
    int newOps = SelectionKey.OP_READ;
    for (Map.Entry<Long, ClientState> item : clientMap_.entrySet()) {
      if (item.getValue().sockChannel() == clisock) {
        clientId = item.getKey();
        if (item.getValue().writeState() != ClientState.WriteState.NotWriting) {
          newOps = newOps | SelectionKey.OP_WRITE;
        }
        break;
      }
    }
    assert(clientId >= 0);  // Internal error.

    if (!setNewConnectionOptions(clisock)) {
      return;
    }

    ProcessClientEventCallback cb =
      new ProcessClientEventCallback(this, clientId);
    ed_.registerChannel(clisock, cb, newOps);
  }

  // Tracks a newly accepted channel and registers it for read events.
  @Override
  protected void addConnectionInternal(SocketChannel clisock, String peerIp,
                                       int peerPort) throws IOException {
    ClientState client =
      new ClientState(clisock, peerIp, peerPort, encryptedReads_,
                      encryptWrites_);
    long clientId = nextClientId_.incrementAndGet();
    clientMap_.put(clientId, client);

    ProcessClientEventCallback cb =
      new ProcessClientEventCallback(this, clientId);
    ed_.registerChannel(clisock, cb, SelectionKey.OP_READ);
  }

  private void acceptNewConnectionInternal(SelectionKey key)
      throws IOException {
    acceptNewConnection(key);
  }

  private void processClientEvent(long clientId, SelectionKey key)
      throws IOException {
    if (!clientMap_.containsKey(clientId)) {
      return;
    }
    ClientState client = clientMap_.get(clientId);
    assert(client != null);

    SocketChannel sockChannel = client.sockChannel();
    SslContext sslContext = client.sslContext();
    if (sslContext != null) {
      if (!key.isValid()) {
        return;
      }
      if (!key.isReadable() && !key.isWritable()) {
        return;
      }
      sslContext.accept();
      return;
    }

    do {
      // We loop so that if we have multiple pipelined requests, we process
      // them in order.

      // Remember the original read and write state.
      ClientState.ReadState oldReadState = client.readState();
      ClientState.WriteState oldWriteState = client.writeState();

      HttpRequest request = client.processEvent(key);
      if (oldReadState != client.readState() ||
          oldWriteState != client.writeState()) {

        if (client.readState() == ClientState.ReadState.Closed) {
          ed_.unregisterChannel(sockChannel);
          removeClient(clientId);
          return;
        }

        int newOps = SelectionKey.OP_READ;
        if (client.writeState() != ClientState.WriteState.NotWriting) {
          newOps |= SelectionKey.OP_WRITE;
        }
        Function.IFunc1<Void, SelectionKey> cb =
          new ProcessClientEventCallback(this, clientId);
        ed_.registerChannel(sockChannel, cb, newOps);
      }

      if (request != null) {
        Function.IFunc1<Void, HttpResponse> sendFunc =
          new SendResponseCallback2(this, clientId, request);
        HttpResponse response =
          new HttpResponse(request.id(), client.tcpEndpointPair(), clientId,
                           sendFunc);

        int pos = request.uri().indexOf('?');
        String lookupUri = null;
        if (pos >= 0) {
          lookupUri = request.uri().substring(0, pos);
        } else {
          lookupUri = request.uri().substring(0);
        }
        if (uriMap_.containsKey("")) {
          // Run the pre-handler callback.
          Function.IFunc0<Void> func = new HttpCallback(uriMap_.get(""),
                                                        request, response);
          ed_.addEvent(func);

        }
        Function.IFunc2<Void, HttpRequest, HttpResponse> cb = uriMap_.get(lookupUri);
        if (cb == null) {
          assert(uriMap_.containsKey("*"));
          cb = uriMap_.get("*");
        }
        Function.IFunc0<Void> func = new HttpCallback(cb, request, response);
        ed_.addEvent(func);
      }
    }  while (client.hasUnprocessed());

    if (!client.isActive()) {
      maybeUnblockLinger(clientId);
    }
  }

  // Called when a response needs to be sent out.
  private void sendResponse(long clientId, HttpRequest request,
                            HttpResponse response) throws IOException {
    if (Thread.currentThread().getId() != ed_.ownerThread()) {
      // Defer execution till we are on the owner thread.
      SendResponseCallback cb =
        new SendResponseCallback(this, clientId, request, response);
      ed_.addEvent(cb);
      return;
    }

    if (!clientMap_.containsKey(clientId)) {
      return;
    }
    ClientState client = clientMap_.get(clientId);
    assert(client != null);

    SocketChannel sockChannel = client.sockChannel();

    ClientState.WriteState oldWriteState = client.writeState();
    // Note that sendResponse doesn't change client.readState(), so we don't
    // have to remember oldReadState.
    client.sendResponse(request, response);
    if (oldWriteState != client.writeState() &&
        client.writeState() != ClientState.WriteState.NotWriting &&
        client.readState() != ClientState.ReadState.Closed) {

      // The client was not in the writing mode, we need to register it for
      // write events.
      int newOps = SelectionKey.OP_READ | SelectionKey.OP_WRITE;
      ProcessClientEventCallback cb =
        new ProcessClientEventCallback(this, clientId);
      ed_.registerChannel(sockChannel, cb, newOps);
    }

    if (client.readState() == ClientState.ReadState.Closed) {
      removeClient(clientId);
      return;
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  //  Nested classes.
  ///////////////////////////////////////////////////////////////////////////
  private static class AcceptNewConnectionCallback implements Function.IFunc1<Void,SelectionKey> {

    public AcceptNewConnectionCallback(EventDrivenHttpServer server) {
      server_ = server;
    }

    public Void invoke(SelectionKey key) throws Exception {
      server_.acceptNewConnectionInternal(key);
      return null;
    }

    private final EventDrivenHttpServer server_;
  }

  private static class ProcessClientEventCallback implements Function.IFunc1<Void,SelectionKey> {

    public ProcessClientEventCallback(EventDrivenHttpServer server,
                                      long clientId) {
      server_ = server;
      clientId_ = clientId;
    }

    public Void invoke(SelectionKey key) throws Exception {
      server_.processClientEvent(clientId_, key);
      return null;
    }

    private final EventDrivenHttpServer server_;
    private final long clientId_;

  }

  private static class SendResponseCallback implements Function.IFunc0<Void> {

    public SendResponseCallback(EventDrivenHttpServer server, long clientId,
                                HttpRequest request,
                                HttpResponse response) {
      server_ = server;
      clientId_ = clientId;
      request_ = request;
      response_ = response;
    }

    public Void invoke() throws Exception {
      server_.sendResponse(clientId_, request_, response_);
      return null;
    }

    private final EventDrivenHttpServer server_;
    private final long clientId_;
    private final HttpRequest request_;
    private final HttpResponse response_;
  }

  private static class SendResponseCallback2 implements Function.IFunc1<Void, HttpResponse> {

    public SendResponseCallback2(EventDrivenHttpServer server, long clientId,
                                 HttpRequest request) {
      server_ = server;
      clientId_ = clientId;
      request_ = request;
    }

    public Void invoke(HttpResponse response) throws Exception {
      server_.sendResponse(clientId_, request_, response);
      return null;
    }

    private final EventDrivenHttpServer server_;
    private final long clientId_;
    private final HttpRequest request_;
  }

  private static class HttpCallback implements Function.IFunc0<Void> {

    public HttpCallback(Function.IFunc2<Void, HttpRequest, HttpResponse> func,
                        HttpRequest request, HttpResponse response) {
      func_ = func;
      request_ = request;
      response_ = response;
    }

    public Void invoke() throws Exception {
      return func_.invoke(request_, response_);
    }

    private final Function.IFunc2<Void, HttpRequest, HttpResponse> func_;
    private final HttpRequest request_;
    private final HttpResponse response_;
  }

  private static class ClientState {
    public enum ReadState { Closed, ReadingHeader, ReadingBody }
    public enum WriteState { NotWriting, WritingHeader, WritingBody }

    public ClientState(SocketChannel sockChannel, String peerIp, int peerPort,
                       boolean encryptedReads, boolean encryptWrites)
        throws IOException {
      sockChannel_ = sockChannel;
      encryptedReads_ = encryptedReads;
      encryptWrites_ = encryptWrites;
      lastActivityTimeSecs_ = System.currentTimeMillis() / 1000;

      // LocalSocketAddress can be null if the socket has been closed.
      assert(sockChannel.socket().getLocalSocketAddress() != null);
      tcpEndpointPair_ = new TcpEndpointPair(
          (InetSocketAddress)sockChannel_.socket().getLocalSocketAddress(),
          new InetSocketAddress(peerIp, peerPort));

      if (encryptedReads_ || encryptWrites_) {
        sslContext_ = new SslServerContext(sockChannel_.socket().getLocalPort());
      }
    }

    public void close() throws IOException {
      if (sockChannel_ != null) {
        sockChannel_.close();
        sockChannel_ = null;
      }

      if (sslContext_ != null) {
        sslContext_.close();
      }
    }

    // Can return null.
    public HttpRequest processEvent(SelectionKey key) throws IOException {
      assert(key.isValid());
      if (!key.isReadable() && !key.isWritable()) {
        terminationReason_ = TerminationReason.InternalError;
        readState_ = ReadState.Closed;
        return null;
      }
      assert(readState_ != ReadState.Closed);

      lastActivityTimeSecs_ = System.currentTimeMillis() / 1000;

      HttpRequest retMsg = null;
      if (key.isReadable()) {

        if (hasUnprocessed_) {
          hasUnprocessed_ = false;

        } else {
          byte[] buf = null;
          long bufSize = 0;
          if (readState_ == ReadState.ReadingHeader) {
            buf = readHdr_.array();
            bufSize = readHdr_.capacity() - 1;
          } else {
            assert(readState_ == ReadState.ReadingBody);
            buf = readBody_.array();
            bufSize = readBody_.capacity();
          }

          if (sslContext_ != null && encryptedReads_) {
            if (key.isReadable() || key.isWritable()) {
              int ret = 0;
              try {
                ret = sslContext_.read(buf, (int)readSoFar_,
                                       (int)(bufSize - readSoFar_));
                if (ret == -1) {
                  terminationReason_ = TerminationReason.ClientClosedConnection;
                  readState_ = ReadState.Closed;
                  return null;
                }
              } catch (IOException e) {
                terminationReason_ = TerminationReason.InternalError;
                readState_ = ReadState.Closed;
                return null;
              }
              readSoFar_ += ret;
            }

          } else {
            ByteBuffer tmp = ByteBuffer.wrap(
                buf, (int)readSoFar_, (int)(bufSize - readSoFar_));
            int ret = 0;
            try {
              ret = sockChannel_.read(tmp);
              if (ret == -1) {
                terminationReason_ = TerminationReason.ClientClosedConnection;
                readState_ = ReadState.Closed;
                return null;
              }
            } catch (IOException e) {
              terminationReason_ = TerminationReason.InternalError;
              readState_ = ReadState.Closed;
              return null;
            }
            readSoFar_ += ret;
          }

          if (readState_ == ReadState.ReadingHeader) {
            readHdr_.limit((int)readSoFar_);
          }
        }

        retMsg = processReadData();
        if (readState_ == ReadState.Closed) {
          return null;
        }

        if (hasUnprocessed_) {
          assert(retMsg != null);

          // Return the HttpRequest inside the client state.  When
          // processEvent() is called again on this ClientState, we'll use
          // readHdr_ and a length of readSoFar_
          return retMsg;
        }
      }  // end if (key.isReadable())


      if (key.isWritable()) {
        assert(writeState_ != WriteState.NotWriting);
        assert(writeMessage_.first() != null && writeMessage_.second() != null);
        byte[] buf = null;
        long bufSize = 0;
        int offset = 0;

        if (writeState_ == WriteState.WritingHeader) {
          buf = writeHdr_.toString().getBytes(utf8.displayName());
          bufSize = writeHdr_.length();
        } else {
          assert(writeState_ == WriteState.WritingBody);
          assert(writeBody_ != null);
          buf = writeBody_.array();
          offset = writeBody_.position();
          bufSize = writeBody_.remaining();
        }

        if (bufSize > 0 ) {
          if (sslContext_ != null && encryptWrites_) {
            if (key.isReadable() || key.isWritable()) {
              // The whole remaining buffer is counted as sent.
              int ret = (int)(bufSize - sentSoFar_);
              try {
                sslContext_.write(buf, (int)(offset + sentSoFar_),
                                  (int)(bufSize - sentSoFar_));
              } catch (IOException e) {
                writeState_ = WriteState.NotWriting;
                terminationReason_ = TerminationReason.InternalError;
                readState_ = ReadState.Closed;
                return null;
              }
              sentSoFar_ += ret;
            }
          } else {
            ByteBuffer tmp = ByteBuffer.wrap(buf, offset + (int)sentSoFar_,
                                             (int)(bufSize - sentSoFar_));
            int ret = 0;
            try {
              ret = sockChannel_.write(tmp);
            } catch (IOException e) {
              writeState_ = WriteState.NotWriting;
              terminationReason_ = TerminationReason.InternalError;
              readState_ = ReadState.Closed;
              return null;
            }
            sentSoFar_ += ret;
          }
        }

        if (sentSoFar_ == bufSize) {
          sentSoFar_ = 0;

          if (writeState_ == WriteState.WritingHeader) {
            writeState_= WriteState.WritingBody;

            if (writeBody_ != null && writeBody_.remaining() > 0) {
              // The body still needs to be written.
              return retMsg;
            }
          }

          assert(writeState_ == WriteState.WritingBody);

          writeState_ = WriteState.NotWriting;
          writeMessage_.firstIs(null);
          writeMessage_.secondIs(null);
          writeBody_ = null;  // de-allocate.
          nextTxReqId_++;  // Processing is done, on to the next.

          if (closeAfterSending_) {
            terminationReason_ = TerminationReason.ServerClosedConnection;
            readState_ = ReadState.Closed;
            return null;
          }

          // If there are more responses that have become available, send
          // them out now.  Note that the pipeline_ is ordered by the
          // request id.
          if (pipeline_.size() > 0 &&
              pipeline_.peek().first().id() == nextTxReqId_) {
            writeState_ = WriteState.WritingHeader;
            writeMessage_ = pipeline_.peek();
            writeBody_ = writeMessage_.second().body();
            pipeline_.poll();

            prepareResponseHeaders();
          }
        }
      }  // if key.isWritable()

      return retMsg;
    }  // processEvent()

    public void sendResponse(HttpRequest request, HttpResponse response) {
      if (readState() == ReadState.Closed) {
        // The client connecion has been closed, so do nothing.
        return;
      }

      assert(response.id() >= nextTxReqId_);
      if (response.id() > nextTxReqId_) {
        // This cannot be the response to the request at the top of the
        // processing window.  Put it in the pipeline_ heap and we'll get to it
        // later.
        pipeline_.add(new Pair<HttpRequest, HttpResponse>(request, response));
        return;
      }

      // The response we received is for the request that is at the top of the
      // current processing window.  Mark that we are in the writing state.  Set
      // writeMessage_, writeBody_, and reset the sentSoFar_.
      assert(writeState() == WriteState.NotWriting);
      writeState_ = WriteState.WritingHeader;
      writeMessage_.firstIs(request);
      writeMessage_.secondIs(response);
      writeBody_ = response.body();
      sentSoFar_ = 0;
      closeAfterSending_ = false;

      prepareResponseHeaders();
    }

    public boolean terminateIfIdle(int idleTimeoutSecs) {
      // Don't terminate if there are pending requests.
      if (nextRxReqId_!= nextTxReqId_) {
        return false;
      }

      long idleTime = System.currentTimeMillis() / 1000 - lastActivityTimeSecs_;
      if (idleTime >= idleTimeoutSecs) {
        readState_ = ReadState.Closed;
        terminationReason_ = TerminationReason.IdleTimeout;
        return true;
      }
      return false;
    }

    public String peerIp() {
      return tcpEndpointPair_.remoteEndPoint().getAddress().getHostAddress();
    }

    public int peerPort() {
      return tcpEndpointPair_.remoteEndPoint().getPort();
    }

    public TcpEndpointPair tcpEndpointPair() { return tcpEndpointPair_; }

    public SocketChannel  sockChannel()      { return sockChannel_;     }
    public ReadState      readState()        { return readState_;       }
    public WriteState     writeState()       { return writeState_;      }
    public boolean        hasUnprocessed()   { return hasUnprocessed_;  }
    public SslContext     sslContext()       { return sslContext_;      }


    public TerminationReason terminationReason() { return terminationReason_; }
    public void terminationReasonIs(TerminationReason val) {
      terminationReason_ = val;
    }

    public boolean isActive() {
      return nextRxReqId_ != nextTxReqId_;
    }


    ///////////////////////////////////////////////////////////////////////
    //  Private methods.
    ///////////////////////////////////////////////////////////////////////

    // Parses the read data and may return an HttpRequest in case enough data
    // was read from sockChannel_ to complete the read.
    //
    // When a complete request is returned, readSoFar_ holds the number of
    // bytes left in readHdr_ that still need to be parsed.
    private HttpRequest processReadData() throws IOException {
      assert(readState_ != ReadState.Closed);
      long extraRead = 0;

      // Create a new CharBuffer to decode the current data that we are working
      // on.
      CharBuffer readHdr = CharBuffer.allocate((int)readSoFar_);
      synchronized (decoder_) {
        decoder_.decode(readHdr_, readHdr, true);
      }
      readHdr.flip();
      readHdr_.rewind();   // decoder_ has advanced the position indicator
                           // inside readHdr_.

      if (readState_ == ReadState.ReadingHeader) {
        int hdrEnd = -1;
        int len = readHdr.length();
        for (int offset = 0; offset < len; offset++) {
          if (readHdr.charAt(offset) == '\r') {
            // It is possible that we haven't seen enough of a request to know
            // if it is terminated by \r\n\r\n or \n\n.
            if (offset < len - 3 &&
                readHdr.charAt(offset + 1) == '\n' &&
                readHdr.charAt(offset + 2) == '\r' &&
                readHdr.charAt(offset + 3) == '\n') {
              hdrEnd = offset + 4;
              break;
            }
          } else {
            if (readHdr.charAt(offset) == '\n') {
              if (offset < len - 1 &&
                  readHdr.charAt(offset + 1) == '\n') {
                hdrEnd = offset + 2;
                break;
              }
            }
          }
        }

        if (hdrEnd == -1) {
          // We didn't get enough data to terminate getting headers.
          if (readSoFar_ >= readHdr_.capacity() - 1) {
            // We couldn't find the end of the request after reading
            // the maximum number of bytes for receiving headers.
            terminationReason_ = TerminationReason.DataError;
            readState_ = ReadState.Closed;
            return null;
          }
          assert(readState_ == ReadState.ReadingHeader);
          return null;
        }

        readRequest_ = new HttpRequest(nextRxReqId_++);
        if (!readRequest_.parseHeaders(readHdr.subSequence(0, hdrEnd).toString())) {
          terminationReason_ = TerminationReason.DataError;
          readState_ = ReadState.Closed;
          return null;
        }

        long contentLength = 0;
        if (readRequest_.requestType() == HttpRequest.RequestType.Post) {
          TreeMap<String, String> requestHeaders = readRequest_.headers();

          assert(requestHeaders.containsKey("Content-Length"));
          try {
            contentLength =
                Long.parseLong(requestHeaders.get("Content-Length"));
          } catch (NumberFormatException e) {
            terminationReason_ = TerminationReason.DataError;
            readState_ = ReadState.Closed;
            return null;
          }
          if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
            terminationReason_ = TerminationReason.DataError;
            readState_ = ReadState.Closed;
            return null;
          }
        }

        // We are going to read the body, so advance readState_.
        readState_ = ReadState.ReadingBody;
        assert(readBody_ == null);

        extraRead = readSoFar_ - hdrEnd;
        if (contentLength > 0) {
          readBody_ = ByteBuffer.allocate((int)contentLength);
          readSoFar_ = Math.min(extraRead, contentLength);
          readBody_.put(readHdr_.array(), hdrEnd, (int)readSoFar_);
          readBody_.rewind();

          extraRead -= readSoFar_;
        }
        if (extraRead > 0) {
          System.arraycopy(readHdr_.array(), (int)(hdrEnd + contentLength),
                           readHdr_.array(), 0, (int)extraRead);
          hasUnprocessed_ = true;
        }
      }

      // We may have finished the read in the body directly, if the
      // content-length was smaller than the extra data we read.  In that
      // situation we should immediately pass this to the next layer for
      // processing.

      if (readState_ == ReadState.ReadingBody &&
          (readBody_ == null || readSoFar_ == readBody_.capacity())) {
        HttpRequest retRequest = readRequest_;
        readSoFar_ = extraRead;
        readState_ = ReadState.ReadingHeader;
        readRequest_ = null;

        if (readBody_ != null) {
          retRequest.bodyIs(readBody_);
          readBody_ = null;
        }
        return retRequest;
      }

      return null;
    }  // end processReadData()

    // Prepares the headers and sets writeHdr_, also sets the
    // closeAfterSending_ flag when the connection should be closed.
    private void prepareResponseHeaders() {
      assert(writeMessage_.first() != null && writeMessage_.second() != null);
      assert(closeAfterSending_ == false);

      writeHdr_ = new StringBuilder();
      writeHdr_.append("HTTP/1.1 ");
      // 3-digit response-code.
      writeHdr_.append(writeMessage_.second().responseCode().code() + " ");
      writeHdr_.append(HttpResponse.responseCodeString(
          writeMessage_.second().responseCode()));
      writeHdr_.append("\r\n");

      TreeMap<String, String> hdrs = writeMessage_.second().headers();
      if (!hdrs.containsKey("Connection")) {
        // See if the "Connection" header was inserted into the request.
        hdrs = writeMessage_.first().headers();
      }
      if (hdrs.containsKey("Connection")) {
        if (!hdrs.get("Connection").equalsIgnoreCase("Keep-Alive")) {
          closeAfterSending_ = true;
        }
      } else {
        if (!writeMessage_.first().httpVersion().equals("1.1")) {
          // If we are talking to a HTTP 1.0 client, close the connection by
          // default.
          closeAfterSending_ = true;
        }
      }

      if (closeAfterSending_) {
        writeMessage_.second().headers().put("Connection", "close");
      }

      int length = 0;
      if (writeMessage_.second().body() != null) {
        length = writeMessage_.second().body().remaining();
      }
      writeMessage_.second().headers().put(
          "Content-Length", Integer.toString(length));

      hdrs = writeMessage_.second().headers();
      for (Map.Entry<String, String> hdr : hdrs.entrySet()) {
        writeHdr_.append(hdr.getKey());
        writeHdr_.append(": ");
        writeHdr_.append(hdr.getValue());
        writeHdr_.append("\r\n");
      }
      writeHdr_.append("\r\n");
    }  // prepareResponseHeaders()


    ///////////////////////////////////////////////////////////////////////
    //  Member data.
    ///////////////////////////////////////////////////////////////////////

    // The socket to receive/send http requests/responses.
    private SocketChannel sockChannel_ = null;
    private SslContext sslContext_ = null;

    private TcpEndpointPair tcpEndpointPair_ = null;

    // Set when readState_ becomes ReadState.Closed.
    private TerminationReason terminationReason_ = TerminationReason.NotTerminated;

    // Initial read state for the connection.
    private ReadState readState_ = ReadState.ReadingHeader;

    private WriteState writeState_ = WriteState.NotWriting;

    // When non-zero this denotes the number of bytes already read from the
    // socket for the header or body.  We'll advance this as data corresponding
    // to body/header comes in.
    private long readSoFar_ = 0;

    private ByteBuffer readHdr_ = ByteBuffer.allocate(4096);
    private ByteBuffer readBody_ = null;

    // The request whose headers have been parsed and whose body is being
    // read.  Null while reading headers.
    private HttpRequest readRequest_ = null;

    // Set when readHdr_ still holds data of a following pipelined request.
    private boolean hasUnprocessed_ = false;

    // Number of bytes already sent out.  Note that writeMessage_ and
    // writeHdr_ always point to the header/body being sent out now.
    private long sentSoFar_ = 0;
    private StringBuilder writeHdr_ = null;
    private Pair<HttpRequest, HttpResponse> writeMessage_ =
        new Pair<HttpRequest, HttpResponse>();
    private ByteBuffer writeBody_ = null;
    private boolean closeAfterSending_ = false;

    // Responses waiting to be sent out, ordered by request id.
    private PriorityQueue<Pair<HttpRequest, HttpResponse>> pipeline_ =
        new PriorityQueue<Pair<HttpRequest, HttpResponse>>(
            10, new HttpComparator());

    // The id of each received request is assigned this value, which is then
    // incremented.
    private long nextRxReqId_ = 0;

    // Id of the next request to be responded to.  All requests with older ids
    // have been responded to.  Responses for later ids wait in pipeline_.
    private long nextTxReqId_ = 0;

    // Timestamp of last data write/read.
    private long lastActivityTimeSecs_ = -1;

    private boolean encryptedReads_ = false;
    private boolean encryptWrites_ = false;


    private static class HttpComparator
          implements Comparator<Pair<HttpRequest, HttpResponse>> {
      @Override
      public int compare(Pair<HttpRequest, HttpResponse> x,
                         Pair<HttpRequest, HttpResponse> y) {
        // The ids should never be equal.
        assert(x.first().id() != y.first().id());
        return (int)(x.first().id() - y.first().id());
      }
    };
  }  // end inner class ClientState


  ///////////////////////////////////////////////////////////////////////
  //  Private methods.
  ///////////////////////////////////////////////////////////////////////

  private void alarmHandler() throws IOException {
    Vector<Long> vec = new Vector<Long>();
    for (Map.Entry<Long, ClientState> item : clientMap_.entrySet()) {
      ClientState client = item.getValue();
      assert(client != null);

      if (client.terminateIfIdle(idleTimeoutSecs_)) {
        ed_.unregisterChannel(client.sockChannel());
        vec.add(item.getKey());
      }
    }

    for (Long id : vec) {
      removeClient(id);
    }

    maybeScheduleAlarm();
  }

  // 'client' should have a reason for graceful termination by now.
  private void removeClient(long clientId) throws IOException {
    assert(clientMap_.containsKey(clientId));
    ClientState client = clientMap_.get(clientId);
    assert(client != null);
    assert(client.terminationReason() != TerminationReason.NotTerminated);

    if (terminationCb_ != null) {
      TerminationCallback func =
        new TerminationCallback(terminationCb_, client.terminationReason(),
                                client.tcpEndpointPair(), clientId);
      ed_.addEvent(func);
    }

    clientMap_.remove(clientId);
    client.close();

    maybeUnblockLinger(clientId);
  }

  private void maybeScheduleAlarm() throws IOException {
    // Schedule the idle-check alarm.
    if (idleTimeoutSecs_ > 0) {
      Function.IFunc0<Void> func = new Function.IFunc0<Void>() {
        public Void invoke() throws Exception {
          alarmHandler();
          return null;
        }
      };

      // Schedule the event to run at half of idleTimeoutSecs_ so that the
      // check is done sooner.  Even so, its possible that its going to
      // take 1.5 times idleTimeoutSecs_ at the most before a connection is
      // terminated after it goes idle.
      int alarmMsecs = 1000 * idleTimeoutSecs_ / 2;
      alarmId_ = ed_.addEvent(func, alarmMsecs);
    }
  }

  // Call this only when a client has gone to an idle state.
  private void maybeUnblockLinger(long clientId) {
    if (lingerClientId_ == clientId) {
      assert(lingerLoopNesting_ > 0);

      // Restore our orignal nesting level.
      ed_.makeLoopExit(lingerLoopNesting_);
      lingerClientId_ = -1;
      lingerLoopNesting_ = -1;
    }
  }


  // Id of the scheduled idle-check alarm event, -1 if none.
  private int alarmId_ = -1;

  // Holds a ClientState for each connected client, keyed by client id.
  private HashMap<Long, ClientState> clientMap_ =
      new HashMap<Long, ClientState>();

  // Request handlers keyed by URI, with anything from the '?' character on
  // stripped out.  The handler for the empty URI runs before every request's
  // handler; "*" handles URIs with no handler of their own.
  private HashMap<String, Function.IFunc2<Void, HttpRequest, HttpResponse>> uriMap_=
          new HashMap<String, Function.IFunc2<Void, HttpRequest, HttpResponse>>();

  // Set by enableLinger().  When true, close() waits for each active client
  // to go idle before closing it.
  private boolean lingerEnabled_ = false;

  // While executing close(), clientId that we are lingering on.  -1 if we are
  // not lingering.
  private long lingerClientId_ = -1;

  // While executing close(), this is the nesting level to return to once we
  // realize that the client we are waiting on has gone idle.
  private int lingerLoopNesting_ = -1;

  private static final Charset utf8 = Charset.forName("UTF-8");
  private static final CharsetDecoder decoder_ = utf8.newDecoder();

  private static final AtomicLong nextClientId_ = new AtomicLong(0);
}
