package com.eltetix.aster.net;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

public class HttpClient {
    public enum TerminationReason { 
        Completed, Timeout, ConnRefused, ConnTimedOut, DataError,
        ServerClosedConnection, IdleTimeout, SslHandshakeFailed, SslError
    };
    // Behavior when a connection gets terminated
    public enum BehaviorOnTermination { RetryRequests, FailRequests };
    
    // Construct a client that will establish connections to the given serverIp,
    // serverPort.
    public HttpClient(EventDriver ed, String serverIp, int serverPort, 
                      int idleTimeoutMSecs, 
                      Function.IFunc1<Void, TerminationReason> terminationCb, 
                      BehaviorOnTermination terminationBehavior, boolean encryptedReads, 
                      boolean encryptWrites) { 
        // No connection is opened here; the first request written opens one.
        ed_ = ed;
        serverIp_ = serverIp;
        serverPort_ = serverPort;
        behaviorOnTermination_ = terminationBehavior;
        terminationCb_ = terminationCb;
        encryptedReads_ = encryptedReads;
        encryptWrites_ = encryptWrites;
        
        idleTimeoutMSecs_ = idleTimeoutMSecs;
    }
    
    // Construct a client that will establish connections to the given serverIp,
    // serverPort
    public HttpClient(EventDriver ed, String serverIp, int serverPort) {
        // No idle timeout, no termination notification, retries on a new connection, no
        // encryption.
        this(ed, serverIp, serverPort, 0, null, BehaviorOnTermination.RetryRequests, 
             false, false);
    }

    // Construct a client that will establish connections to the given server. 
    // If the connection breaks for some reason, requests are retried on new
    // connections. Also idle connections will be terminated after the
    // idleTimeoutMSecs specified.
    public HttpClient(EventDriver ed, String serverIp, int serverPort, 
                      int idleTimeoutMSecs, 
                      Function.IFunc1<Void, TerminationReason> terminationCb) {
        this(ed, serverIp, serverPort, idleTimeoutMSecs, terminationCb, 
             BehaviorOnTermination.RetryRequests, false, false);
    }

    // Construct a client that reuses an existing connection (sock). 
    // If the connection breaks for some reason, outstanding requests are handled
    // based on the terminationBehavior specified. If no notification is required,
    // a null may be passed in for terminationCb
    public HttpClient(EventDriver ed, SocketChannel sock, 
                      Function.IFunc1<Void, TerminationReason> terminationCb,
                      BehaviorOnTermination terminationBehavior, boolean encryptedReads, 
                      boolean encryptWrites) throws IOException {
        assert sock != null;
        // If this HttpClient is constructed on an existing connection, 
        // we will not establish new connections
        this.serverIp_ = "";
        this.serverPort_ = 0;
        
        sockChannel_ = sock;
        
        ed_ = ed;
        behaviorOnTermination_ = terminationBehavior;
        terminationCb_ = terminationCb;
        encryptedReads_ = encryptedReads;
        encryptWrites_ = encryptWrites;
        
        // TCP_NODELAY keeps small pipelined requests from being held back by Nagle's algorithm.
        sockChannel_.socket().setTcpNoDelay(true);
        sockChannel_.socket().setKeepAlive(true);
        
        sockChannel_.configureBlocking(false);
        if(encryptedReads_ || encryptWrites_){
        	sslContext_ = new SslClientContext(sockChannel_.socket());
        }
        readState_ = ReadState.ReadingHeader;
        
        ProcessEventCallback callback = new ProcessEventCallback(this);
        ed_.registerChannel(sockChannel_, callback);
    }
    
    public HttpClient(EventDriver ed, SocketChannel sock, 
                      Function.IFunc1<Void, TerminationReason> terminationCb) 
                      throws IOException {
        this(ed, sock, terminationCb, 
             BehaviorOnTermination.RetryRequests, false, false);
    }
    
    // Construct a client that reuses an existing connection (sock). 
    // If the connection breaks for some reason connections will not be established.
    public HttpClient(EventDriver ed, SocketChannel sock) throws IOException {
        this(ed, sock, null, BehaviorOnTermination.RetryRequests, false, false);
    }
    
    // Send a GET or POST request. The return value is an identifier that can be used
    // to associate this request with the callback.
    public long sendRequest(HttpRequest request,
               Function.IFunc3<Void, HttpRequest, HttpResponse, TerminationReason> callback)
               throws IOException {
        return sendRequest(request, callback, 0);
    }
    
    // Send a GET or POST request. The return value is an identifier that can be used
    // to associate this request with the callback.
    // @param timeoutMsecs If the callback is not invoked within the specified 
    // timeout, it will be invoked with an error. If timeoutMsecs is 0, the request 
    // does not time out.
    public long sendRequest(HttpRequest request,
                   Function.IFunc3<Void, HttpRequest, HttpResponse, TerminationReason> callback,
                   int timeoutMsecs) throws IOException {
        // Currently, we enforce a timeout for processing a complete request
        // (including connection establishment)
        // Simplify matters by using usecs for timeouts internally
        long timeoutUsecs = 
                (timeoutMsecs > 0) ? System.currentTimeMillis()*1000 + timeoutMsecs*1000L 
                                   : 0;
        
        // Create a requestId
        long reqId = nextReqId_++;
                
        // Create a new reqInfo and append to reqList
        RequestInfo reqInfo = new RequestInfo(request, callback, timeoutUsecs, reqId);
        // Added to reqList_ before timeoutSet_.offer so the comparator's indexOf can find it when
        // breaking ties.
        reqList_.add(reqInfo);
        // reqInfo_ is the next request to write; a new request takes that role only when every
        // earlier one has been written.
        if(reqInfo_ == null) { 
            reqInfo_ = reqInfo;
        }
        
        reqMap_.put(reqId, reqInfo);
        // timeoutUsecs is a deadline in microseconds since the epoch, e.g. timeoutMsecs 250 gives
        // now*1000 + 250000; the 1000L keeps the product in long arithmetic, and 0 means no
        // deadline.
        if(timeoutUsecs > 0) { 
            timeoutSet_.offer(reqInfo);
            // The alarm only needs moving when the new request has the earliest deadline.
            if(timeoutSet_.peek() == reqInfo) {
                // Only need to do this if the new request is at the head of the
                // timer queue. Otherwise, we would have had a timer initialized 
                // for a previous request
                maybeScheduleAlarm();
            }
        }
        
        // While a write is in progress, writeData starts the next request once the current one is
        // done.
        if(writeState_ == WriteState.NotWriting) {
            startNextWrite();
        }
        return reqId;
    }
    
    // Try to cancel a request given its requestId. The callback of a cancelled
    // request is not invoked. Returns false if the reqId is not outstanding or
    // is already cancelled.
    public boolean cancelRequest(long reqId) throws IOException { 
        RequestInfo reqInfo = reqMap_.get(reqId);
        
        if (reqInfo == null) { 
            return false; 
        }
        if (reqInfo.cancelled()) {
            return false;
        }
        reqInfo.markCancelled();
        
        // A request already sent, or partly written, stays in reqList_ so its response is still
        // consumed in order; only its callback is dropped.
        if (!reqInfo.requestSent() && (reqInfo_ != reqInfo || writeState_ == WriteState.NotWriting)) {
            removeRequest(reqInfo);
        }
        
        return true;
      }
    
    @Override
    protected void finalize() throws Throwable {
        // Closes the socket and cancels the alarm if the owner never called close.
        close();    
    }
    
    // Release resources held by the HttpClient
    public void close() throws IOException {
        // Unregistered before closing so the event driver holds no closed channel; fields are
        // nulled so a second close does nothing.
        if (sockChannel_ != null) {
            ed_.unregisterChannel(sockChannel_);
            sockChannel_.close();
            sockChannel_ = null;
        }
        
        if (null != ed_) {
            if (alarmId_ >= 0) {
                ed_.cancelEvent(alarmId_);
            }
            ed_ = null;
        }
        
        if(sslContext_ != null){
        	sslContext_.close();
        	sslContext_ = null;
        }
    }
    
    public EventDriver eventdriver() {
        return ed_;
    }
    
    // State information associated with a single HTTP request
    private static class RequestInfo {
        
	public RequestInfo(HttpRequest req,
	                   Function.IFunc3<Void, HttpRequest, HttpResponse, TerminationReason> cb,
                           long timeoutUsecs, long reqId) {
            request_ = req; 
            callback_ = cb;
            timeoutUsecs_ = timeoutUsecs;
	    reqId_ = reqId;
            }
        
        // Returns the expiration time of this request in micro-seconds
        public long timeoutUsecs() { return timeoutUsecs_; }
        // Sets the expiration time of this request in micro-seconds
        public void timeoutUsecsIs(long val) { timeoutUsecs_ = val; }
        
        // Returns true if this request has timed out wrt to nowUsecs
        public boolean hasTimedOut(long nowUsecs) {
            return (timeoutUsecs_ > 0) && (nowUsecs >= timeoutUsecs_);
        }
            
        public HttpRequest request() { return request_; }
        
        public Function.IFunc3<Void, HttpRequest, HttpResponse, TerminationReason> callback() {
            assert(callback_ != null);
            return callback_;
        }
        
        public boolean callbackInvoked() { return callbackInvoked_; }
        public void callbackInvokedIs(boolean val) { callbackInvoked_ = val; }
        
        public boolean requestSent() { return requestSent_; }
        public void requestSentIs(boolean val) { requestSent_ = val; }
        
        public long reqId() { return reqId_; }

        public boolean cancelled() { return cancelled_; }
        /**
         * With the callback cleared, callback() must not be called afterwards; finishRequest and
         * alarmHandler check cancelled() first.
         */
        void markCancelled() { cancelled_ = true; callback_ = null; }
            
        private boolean callbackInvoked_ = false;
        private final HttpRequest request_;
        private Function.IFunc3<Void, HttpRequest, HttpResponse, TerminationReason> 
            callback_;
        private long timeoutUsecs_;
        private boolean requestSent_ = false;
        private boolean cancelled_ = false;
        private long reqId_;
    }
    
    private static class RequestInfoComparator implements Comparator<RequestInfo> {
        
        public RequestInfoComparator(HttpClient httpClient) { 
            httpClient_ = httpClient;
        }
        
        public int compare(RequestInfo r1, RequestInfo r2) {
            if (r1.timeoutUsecs() != r2.timeoutUsecs()) {
                return Long.compare(r1.timeoutUsecs(), r2.timeoutUsecs());
            }
            
            // Equal deadlines fall back to position in reqList_, i.e. send order; both requests
            // must still be in reqList_ or indexOf returns -1.
            int i1 = httpClient_.reqList_.indexOf(r1);
            int i2 = httpClient_.reqList_.indexOf(r2);
            
            // It is important that two RequestInfo objects are not considered equal
            // unless they are indeed the same thing. Otherwise, there won't be a 
            // deterministic sequence of entries returned by the PriorityQueue
            return i1 - i2;
        }
        
        private final HttpClient httpClient_; 
    }
    
    private static class ProcessEventCallback implements Function.IFunc1<Void, SelectionKey> {
        public ProcessEventCallback(HttpClient httpClient) {
            httpClient_ = httpClient;
        }
        
        public Void invoke(SelectionKey key) throws Exception {
            httpClient_.processEvent(key);
            return null;
        }
        
        private final HttpClient httpClient_;
    }
    
    // Internal class used to asynchronously deliver response callbacks
    private static class RequestCallback implements Function.IFunc0<Void> {
        public RequestCallback(Function.IFunc3<Void, HttpRequest, HttpResponse, TerminationReason> cb,
                               HttpRequest request, HttpResponse response, 
                               TerminationReason status) { 
            cb_ = cb; request_ = request; response_ = response; status_ = status;
        }
        public Void invoke() throws Exception {
            return cb_.invoke(request_, response_, status_);
        }
        
        private final Function.IFunc3<Void, HttpRequest, HttpResponse, TerminationReason> cb_;
        private final HttpRequest request_;
        private final HttpResponse response_;
        private final TerminationReason status_;
    }
    
    private void handleConnectionClose(TerminationReason reason) 
            throws IOException {
        if (null != sockChannel_) {
            ed_.unregisterChannel(sockChannel_);
            sockChannel_.close();
        }
        sockChannel_ = null;
        connected_ = false;
        readState_ = ReadState.NotReading;
        writeState_ = WriteState.NotWriting;
        
        readSoFar_ = 0;
        sentSoFar_ = 0;
        writeBody_ = null;

        hasUnprocessed_ = false;
        readResponse_ = null;
        readBody_ = null;
        
        lastTerminationReason_ = reason;
        
        // Depending on behaviorOnTermination_, either retry requests on new 
        // connections or fail them
        if (behaviorOnTermination_ != BehaviorOnTermination.FailRequests) { 
            assert(behaviorOnTermination_ == BehaviorOnTermination.RetryRequests);
            
            // Mark all requests up to reqInfo_ as not sent so that they will be 
            // retried if they have not already had their callback invoked. Any pending 
            // requests with the callback invoked can be safely deleted. 
            int reqIdx = 0;
            // Requests before reqInfo_ were sent on the closed connection; they are marked unsent
            // so they are written again, and those whose callback already fired are removed.
            // removeRequest shifts the list, so the index is not advanced then.
            while (reqIdx < reqList_.size()) {
                RequestInfo reqInfo = reqList_.get(reqIdx);
                if (reqInfo == reqInfo_) break;
                reqInfo.requestSentIs(false);
                if (reqInfo.callbackInvoked()) {
                    removeRequest(reqInfo);
                } else {
                    ++reqIdx;
                }
            }
            
            // Mark the current request as not sent; drop it if its callback
            // has already been delivered
            if (reqInfo_ != null) {
                reqInfo_.requestSentIs(false);
                if (reqInfo_.callbackInvoked()) {
                    removeRequest(reqInfo_);
                }
            }
            
        } else {
            // Fail all outstanding requests, be it the one that is currently being 
            // processed, or pending ones.
            while (!reqList_.isEmpty()) {
                // finishRequest removes the head each time, so the loop ends with reqList_ empty.
                finishRequest(reqList_.get(0), null, reason);
            }
        }
        
        // Notify the client that the connection has been terminated
        if (terminationCb_ != null) { 
            Function.IFunc0<Void> cb = new Function.IFunc0<Void>() {
                public Void invoke() throws Exception {
                    // Reads lastTerminationReason_ when the event runs, so a further close before
                    // then changes the reason reported.
                    return terminationCb_.invoke(lastTerminationReason_);
                }
            };
            ed_.addEvent(cb);
        }
        
        // Reset reqInfo_ for the next set of connection attempts and requests
        reqInfo_ = reqList_.size() > 0 ? reqList_.get(0) : null;
        
        // Set a timer for idle connection processing or retry of connection 
        // establishment
        maybeScheduleAlarm();
    }
    
    // Establishes a new connection and starts listening for read events
    private void attemptConnection() throws IOException { 
        assert(sockChannel_ == null);
        assert(readState_ == ReadState.NotReading);
        assert(writeState_ == WriteState.NotWriting);

        tcpEndpointPair_ = null;
        // Counts connections; responses are tagged with this id and with the endpoint pair
        // recorded once connected.
        ++connectionId_;
        
        // This form of open connects in blocking mode before returning; a refused connection
        // throws ConnectException, which startNextWrite catches.
        sockChannel_ = SocketChannel.open(new InetSocketAddress(serverIp_, serverPort_));
        sockChannel_.socket().setTcpNoDelay(true);
        sockChannel_.socket().setKeepAlive(true);
        sockChannel_.configureBlocking(false);
        
        readState_ = ReadState.ReadingHeader;
        readSoFar_ = 0;
        readResponse_ = null;
        
        hasUnprocessed_ = false;
        
        // attemptConnection may be called from alarmHandler while other requests
        // are outstanding. That is ok - they are processed once the connection is up
        assert(writeState_ == WriteState.NotWriting);
        sentSoFar_ = 0;
        writeBody_ = null;
        writeHdr_ = new StringBuilder();

      if(encryptedReads_ || encryptWrites_){
          sslContext_ = new SslClientContext(sockChannel_.socket());
      }
       
        ed_.registerChannel(sockChannel_, new ProcessEventCallback(this), 
               SelectionKey.OP_READ);
    }
    
    /**
     * Records local and remote endpoints once the channel reports connected, before any response
     * is built on this connection.
     */
    private boolean verifyConnectSucceeded() {
        if (sockChannel_.isConnected()) {
            connected_ = true;
            assert(tcpEndpointPair_ == null);
            tcpEndpointPair_ = 
                new TcpEndpointPair(new InetSocketAddress(
                                        sockChannel_.socket().getLocalAddress(), 
                                        sockChannel_.socket().getLocalPort()), 
                                    new InetSocketAddress(
                                        sockChannel_.socket().getInetAddress(), 
                                        sockChannel_.socket().getPort()));
            }
        // If isConnected returns false, that can be tried again
        return true;
    }
    
    // Called by EventDriver when the sockChannel_ is readable or writable.
    private void processEvent(SelectionKey key) throws IOException {
        assert(sockChannel_ != null);
        assert(key.isValid());
        assert(readState_ != ReadState.NotReading);
        assert(!hasUnprocessed_);
    
        // sockChannel_ is set to null when communication is terminated. 
        if (sockChannel_ != null && 
            !key.isReadable() && !key.isWritable()) { 
            // A ready key that is neither readable nor writable is treated as a broken connection.
            handleConnectionClose(TerminationReason.DataError);
            return;
        }
        
        if (!connected_ && !verifyConnectSucceeded()) {
            return;
        }            
        
        if (key.isReadable()) {
            // Deliver every complete response, including ones whose data is
            // still left over in the header buffer
            do {
                // One read can hold several pipelined responses; each pass parses leftover
                // header-buffer bytes without reading again, and each response completes the
                // oldest request.
                HttpResponse response = readData(key);
                if(response != null) { 
                    RequestInfo reqInfo = reqList_.get(0);
                    // The head of reqList_ must already be fully sent; a response is never matched
                    // to the request still being written.
                    assert(reqInfo_ != reqInfo);
                      
                    finishRequest(reqInfo, response, TerminationReason.Completed);
                }
            } while(hasUnprocessed_);
        }
        
        // Reading may have closed the connection, which sets sockChannel_ to null.
        if (sockChannel_ != null && key.isWritable()) {
            writeData(key);
        }
     }
    
    private void startNextWrite() throws IOException { 
        // The code in reading headers assumes that 
        // reqInfo_ is not null and has not had its callback invoked
        assert(reqInfo_ != null);
        assert(writeState_ == WriteState.NotWriting);
        
        // Connects lazily, and only when this client was given a server address.
        if(sockChannel_ == null && serverIp_ != null && serverIp_.length() != 0) { 
            try {
                attemptConnection();
                assert(sockChannel_ != null);
            } catch (ConnectException e) { 
                // Note that the request has already been added to reqList_
                finishRequest(reqInfo_, null, TerminationReason.ConnRefused);
                // finishRequest has moved reqInfo_ on; remaining requests wait
                // for a later connection attempt
                maybeScheduleAlarm();
                return;
            }
        }
        long nowUsecs = System.currentTimeMillis()*1000;
        RequestInfo reqInfo = null;
        
        // Skips cancelled or expired requests at the write head; reqInfo_ is advanced before
        // finishRequest so removal does not move it a second time. Cancelled requests get no
        // callback because finishRequest checks cancelled().
        while (reqInfo_ != null) { 
            reqInfo = reqInfo_;
            assert(!reqInfo.callbackInvoked());
            assert(!reqInfo.requestSent());
            
            if (!reqInfo.hasTimedOut(nowUsecs) && !reqInfo.cancelled()) {
                break;
            }
        
            int reqIdx = reqList_.indexOf(reqInfo);
            reqInfo_ = (reqIdx + 1 < reqList_.size()) ? reqList_.get(reqIdx+1) : null;
            
            // The reqInfo will be removed as part of finishRequest
            finishRequest(reqInfo, null, TerminationReason.Timeout);
            reqInfo = null;
        }
        
        if (reqInfo == null) { 
            // All requests have timed out or been cancelled. So we have nothing
            // more to write.
            assert(reqInfo_ == null);
            return;
        }
        
        if (sockChannel_ == null) { 
            assert(serverIp_ == null || serverIp_.length() == 0);
            // If the server IP is not specified, the current implementation does not 
            // attempt new connections. It just drains all the outstanding requests, and
            // waits for new requests to become available
            return;
        }
        
        assert(reqInfo == reqInfo_);
        prepareRequestHeaders();
    
        assert(readState_ == ReadState.ReadingHeader || 
        		readState_ == ReadState.ReadingBody);
        	
        writeState_ = WriteState.WritingHeader;
        // Write interest is added only while a request is being written; writeData drops it when
        // done so the socket is not reported writable over and over.
        ed_.registerChannel(sockChannel_, new ProcessEventCallback(this), 
            SelectionKey.OP_WRITE | SelectionKey.OP_READ);
      }
    
    private void prepareRequestHeaders() { 
        assert(reqInfo_ != null);
        HttpRequest writeMessage = reqInfo_.request();
        
        sentSoFar_ = 0;
        writeBody_ = null;
        writeHdr_ = new StringBuilder();
        
        if (writeMessage.requestType() == HttpRequest.RequestType.Get) {
            writeHdr_.append("GET ");
        } else {
            assert(writeMessage.requestType() == HttpRequest.RequestType.Post); 
            writeHdr_.append("POST ");
        }

        assert(writeMessage.uri().length() > 0);
        writeHdr_.append(writeMessage.uri() + " ");
        assert(writeMessage.httpVersion() == "1.0" || 
               writeMessage.httpVersion() == "1.1");
        writeHdr_.append("HTTP/" + writeMessage.httpVersion() + "\r\n");
        
        // Headers come from a sorted TreeMap, so they are written in sorted order.
        TreeMap<String, String> hdrs = writeMessage.headers();
        for(Map.Entry<String, String> hdr : hdrs.entrySet()) {
            writeHdr_.append(hdr.getKey());
            writeHdr_.append(": ");
            writeHdr_.append(hdr.getValue());
            writeHdr_.append("\r\n");
        }
        
        int length = 0;
        if(writeMessage.body() != null) {
            length = writeMessage.body().remaining();
        }
      
        assert(length == 0 || 
               writeMessage.requestType() == HttpRequest.RequestType.Post);
        // Content-Length is always sent, 0 without a body, and counts bytes from the body's
        // position to its limit; e.g. a 10-byte body at position 4 sends 6.
        writeHdr_.append("Content-Length: " + length + "\r\n");
       
        // The inserted value comes from a system property, default "www"; an empty value turns
        // insertion off.
        if(httpInsertMissingHostHeader_.length() > 0 && !hdrs.containsKey("Host")) { 
            writeHdr_.append("Host: ");
            writeHdr_.append(httpInsertMissingHostHeader_);
            writeHdr_.append("\r\n");
        }
        // Blank line terminating the header block
        writeHdr_.append("\r\n");
    }
    
    // Reads data from the socket channel.
    // Returns an HttpResponse if there is a complete one available; hasUnprocessed_
    // is then set if data for a further response is left in the header buffer.
    // Returns null if there isn't anything that can be delivered to the client.
    private HttpResponse readData(SelectionKey key) throws IOException {
        // If there wasn't unprocessed data sitting in the header buffer,
        // try to do another read.
        if (hasUnprocessed_) {
            hasUnprocessed_ = false;
        } else {
            // Depending on if we are currently reading header or body, read data 
            // into readHdr_ or readBody_
            byte[] buf = null;
            long bufSize;
            
            if (readState_ == ReadState.ReadingHeader) {
                buf = readHdr_.array();
                // One byte short of capacity, so at most 4095 header bytes are read;
                // processReadData treats reaching that without a separator as an oversized header.
                bufSize = readHdr_.capacity() - 1;
            } else {
                assert(readState_ == ReadState.ReadingBody);
                buf = readBody_.array();
                bufSize = readBody_.capacity();
            }
            if(sslContext_ != null && encryptedReads_){
		if(key.isReadable() || key.isWritable()) {
		    int ret = 0;
		    try {
			ret = sslContext_.read(buf, (int)readSoFar_, (int)(bufSize - readSoFar_));
			if(ret < 0){
			    handleConnectionClose(TerminationReason.ServerClosedConnection);
			    return null;
			}
		    }catch (IOException e){
			handleConnectionClose(TerminationReason.SslError);
			return null;
		    }
		    readSoFar_ += ret;
		}
            } else {
		ByteBuffer tmp = ByteBuffer.wrap(buf, (int)readSoFar_, (int)(bufSize - readSoFar_));
                int ret = 0;
                try {
                    ret = sockChannel_.read(tmp);
                    if(ret < 0) { 
                        handleConnectionClose(TerminationReason.ServerClosedConnection);
                        return null;
                    }
                } catch (IOException e) { 
                    handleConnectionClose(TerminationReason.DataError);
                    return null;
                 }
                readSoFar_ += ret;
            }
            if (readState_ == ReadState.ReadingHeader) {
                // Limits decoding in processReadData to the bytes actually received.
                readHdr_.limit((int)readSoFar_);
            }
        }
        
        // Data arriving while the oldest outstanding request has not even been
        // sent is a response without an active request, i.e. malformed
        if (readSoFar_ > 0 && (reqList_.isEmpty() || reqInfo_ == reqList_.get(0))) { 
            handleConnectionClose(TerminationReason.DataError);
            return null;
        }
        
        assert(sockChannel_ != null);
        HttpResponse retMsg = processReadData();
        assert(!hasUnprocessed_ || retMsg != null);
        return retMsg;
    }
    
    private HttpResponse processReadData () throws IOException {
        assert(readState_ == ReadState.ReadingHeader || 
        		readState_ == ReadState.ReadingBody);
        
        long extraRead = 0;
        
        // Decode the bytes in readHdr_ to characters so that the header-body
        // separator can be located.
        CharBuffer readHdr = CharBuffer.allocate((int)readSoFar_);
        // One char per byte is enough since UTF-8 never decodes to more chars than bytes. The
        // whole header buffer is decoded again on every call, and the rewind lets the next call
        // start from its beginning.
        decoder_.decode(readHdr_, readHdr, true);
    	readHdr.flip();
        readHdr_.rewind();
        
        // If we are currently reading headers, then make sure that the header-body 
        // separator is already complete.
        if (readState_ == ReadState.ReadingHeader) { 
            int hdrEnd = -1;
            int len = readHdr.length();
            // also handle \n\n
            for(int offset=0; offset<len; offset++) { 
                if(readHdr.charAt(offset) == '\r') {
                    if(offset < len-3 && readHdr.charAt(offset + 1) == '\n' &&
                       readHdr.charAt(offset + 2) == '\r' && readHdr.charAt(offset + 3) == '\n') { 
                        // e.g. "HTTP/1.1 200 OK\r\n\r\n" gives hdrEnd 19, the index just past the
                        // blank line.
                        hdrEnd = offset + 4;
                        break;
                    } 
                } else if(readHdr.charAt(offset) == '\n') {
                    // Looking for a pattern of \n\n
                    if(offset < len-1 && readHdr.charAt(offset + 1) == '\n') {
                        hdrEnd = offset+2;
                        break;
                    }
                }
            }
            if(hdrEnd == -1) {
                if(readSoFar_ >= readHdr_.capacity() - 1) { 
                    // too much of header data received
                    handleConnectionClose(TerminationReason.DataError);
                    return null;
                } else {
                    assert(readState_ == ReadState.ReadingHeader);
                    return null;
                }
            }
            
            assert(reqList_.isEmpty() == false);
            HttpRequest readRequest = reqList_.get(0).request();
            // Responses arrive in request order, so this header answers the oldest outstanding
            // request.
            readResponse_ = new HttpResponse(readRequest.id(), 
                                             tcpEndpointPair_, connectionId_);
           
            if(readResponse_.parseHeaders(readHdr.subSequence(0, hdrEnd).toString()) 
            		== false) { 
                handleConnectionClose(TerminationReason.DataError);
                return null;
            }
                        
            long contentLength = 0;
            
            TreeMap<String, String> responseHeaders = readResponse_.headers();
            // Without Content-Length the end of the body cannot be found on a kept-alive
            // connection, so the connection is dropped.
            if(responseHeaders.containsKey("Content-Length") == false) { 
                handleConnectionClose(TerminationReason.DataError);
                return null;
            }
 
            try {
                contentLength = Long.parseLong(responseHeaders.get("Content-Length"));
            } catch(NumberFormatException e) { 
                handleConnectionClose(TerminationReason.DataError);
                return null;
            }
            
            // The body buffer is indexed by int, so lengths above Integer.MAX_VALUE are rejected
            // along with negative ones.
            if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
                handleConnectionClose(TerminationReason.DataError);
                return null;
            }
            
            // We have a complete header. Some of the body might already have been
            // received together with the header.
            readState_ = ReadState.ReadingBody;
            assert(readBody_ == null);
            // Bytes read past the header separator; with readSoFar_ 120 and hdrEnd 100, 20 bytes
            // belong to this body or to the next pipelined response.
            extraRead = readSoFar_ - hdrEnd;
            
            if (contentLength > 0) {
                readBody_ = ByteBuffer.allocate((int)contentLength);
                // Only up to Content-Length of those bytes belong to this body; with 50 expected
                // and 20 present, readSoFar_ becomes 20 and 30 more are read into readBody_.
                readSoFar_ = Math.min(extraRead, (int)contentLength);
                readBody_.put(readHdr_.array(), hdrEnd, (int)readSoFar_);
                readBody_.rewind();
                extraRead -= readSoFar_;
            }
            // Unfortunately, the buffer has been pre-allocated, and so, that would 
            // require copying unconsumed bytes to be moved to the front.
            if(extraRead > 0) { 
                // Moves the bytes past this response to the front of readHdr_ so the next header
                // parse starts at offset 0; e.g. readSoFar_ 120, hdrEnd 100 and Content-Length 15
                // copy 5 bytes from offset 115.
                System.arraycopy(readHdr_.array(), (int)(hdrEnd+contentLength), readHdr_.array(), 0, (int)extraRead);
                hasUnprocessed_ = true;
            }
        }
            
        // If the body is complete, deliver the response
        if (readState_ == ReadState.ReadingBody && (readBody_ == null || readSoFar_ == readBody_.capacity())) {
            HttpResponse retResponse = readResponse_;
            // Leftover bytes moved to the front of readHdr_ count as the start of the next header.
            readSoFar_ = extraRead;
            readState_ = ReadState.ReadingHeader;
            readResponse_ = null;
            
            // Hand the body buffer over to the response; a new one is allocated
            // for the next response
            if(readBody_ != null) {
                retResponse.bodyIs(readBody_);
                readBody_ = null;
            }
            
            // Any unprocessed data is picked up by the next call, which may
            // yield another HTTP response without reading from the socket.
            return retResponse;
        }

        return null;
    }
    
    private void writeData(SelectionKey key) throws IOException { 
        assert(writeState_ == WriteState.WritingHeader || 
                writeState_ == WriteState.WritingBody);
        
        assert(reqInfo_ != null);
        RequestInfo reqInfo = reqInfo_;
        byte[] buf = null;
        int offset = 0;
        long bufSize = 0;

        if (writeState_ == WriteState.WritingHeader) {
            // Header bytes are encoded again on each call; sentSoFar_ indexes into that UTF-8
            // encoding.
            buf = writeHdr_.toString().getBytes(utf8.displayName());
            bufSize = buf.length;
        } else {
            assert(writeState_ == WriteState.WritingBody);
            assert(writeBody_ != null);
            
            buf = writeBody_.array();
            // Body writes start at the buffer's position and sentSoFar_ counts from there; the
            // wrap below leaves writeBody_'s own position unchanged.
            offset = writeBody_.position();
            bufSize = writeBody_.remaining();
        }
        
        if (bufSize > 0) {
        	// write data either encrypted or unencrypted
            if(sslContext_ != null && encryptWrites_) {
		if(key.isReadable() || key.isWritable()) {
		    int ret = (int)(bufSize - sentSoFar_);
		    try{
			sslContext_.write(buf, (int)(offset +  sentSoFar_), (int)(bufSize - sentSoFar_));
		    }catch (IOException e){
			handleConnectionClose(TerminationReason.SslError);
			return;
		    }
		    sentSoFar_ += ret;
		}
            } else {
		ByteBuffer tmp = ByteBuffer.wrap(buf, (int)(offset + sentSoFar_), (int)(bufSize - sentSoFar_));
                int ret = 0;
                try {
                    ret = sockChannel_.write(tmp);
                } catch (IOException e) { 
                    handleConnectionClose(TerminationReason.DataError);
                    return;
                 }
                sentSoFar_ += ret;
            }
        }
        
        // A finished header with a missing or empty body falls through and completes the request.
        if (sentSoFar_ == bufSize) {
            sentSoFar_ = 0;
            writeBody_ = null;
            
            if(writeState_ == WriteState.WritingHeader) { 
                // Now, if there is an actual body that needs to be written, 
                // switch to writing the body.
                writeState_ = WriteState.WritingBody;
                writeBody_ = reqInfo.request().body();
                if(writeBody_ != null &&
                      writeBody_.remaining() > 0) {
                    // We need to continue writing body before processing the next request    
                    // and the SocketChannel is automatically writable.
                    return;
                }
            }
            assert(writeState_ == WriteState.WritingBody);
            
            // At this point we are done writing the headers and the body 
            reqInfo.requestSentIs(true);
            
            // Reset writeState_
            writeState_ = WriteState.NotWriting;
    
            // Stop listening for write events; only reads are of interest now
            ed_.registerChannel(sockChannel_, new ProcessEventCallback(this), 
                     SelectionKey.OP_READ);
    
            int reqIdx = reqList_.indexOf(reqInfo_);
            
            // No need to check isEmpty. The HttpClient and reqList_ will be valid
            // for the duration of the request
            reqInfo_ = (reqIdx + 1 < reqList_.size()) ? reqList_.get(reqIdx+1) : null;
            
            // Pipelining: the next request is written without waiting for the previous response.
            if (reqInfo_ != null) {
                // Start writing next request. If there are no more requests, 
                // then just return
                startNextWrite();
            }
        }
    }
    
    // Removes the request from reqList and makes the callback
    // if the callback has not been invoked already. finishRequest 
    // makes the assumption that the caller will take care of
    // maintaining consistency wrt reqInfo_
    private void finishRequest(RequestInfo reqInfo, HttpResponse response, 
                              TerminationReason errorStatus) throws IOException { 
        // callbackInvoked makes delivery happen at most once; the callback runs later from the
        // event driver, not inside this call.
        if (!reqInfo.callbackInvoked() && !reqInfo.cancelled()) {
            RequestCallback cb = new RequestCallback(reqInfo.callback(), reqInfo.request(), response, errorStatus);
            ed_.addEvent(cb);
            reqInfo.callbackInvokedIs(true);
        }
        
        removeRequest(reqInfo);
    }
    
    // Remove the request from reqList. It is assumed that the caller will have 
    // already invoked the callback or cancelled the request
    private void removeRequest(RequestInfo reqInfo) throws IOException {
        assert(reqInfo.callbackInvoked() || reqInfo.cancelled());
        
        boolean needAlarm = false;
        
        // Removing the request with the earliest deadline means the alarm must move to the next
        // one.
        if(reqInfo.timeoutUsecs() > 0) {
            // Remove this request from the timeout queue, and update timing on alarmQ
            needAlarm = reqInfo == timeoutSet_.peek();
            // Removed from timeoutSet_ while still in reqList_, because the comparator breaks ties
            // by reqList_ position.
            timeoutSet_.remove(reqInfo);
            reqInfo.timeoutUsecsIs(0);
        }
        
        int reqIdx = reqList_.indexOf(reqInfo);
        
        if (reqInfo == reqInfo_) {
            reqInfo_ = (reqIdx + 1 < reqList_.size()) ? reqList_.get(reqIdx+1) : null;
        }
        reqMap_.remove(reqInfo.reqId());
        reqList_.remove(reqIdx);
        // The idle clock starts when the last request leaves; maybeScheduleAlarm and alarmHandler
        // measure the idle timeout from reqListEmptyUsecs_.
        if(reqList_.isEmpty()) { 
            reqListEmptyUsecs_ = System.currentTimeMillis()*1000;
            assert(timeoutSet_.isEmpty());
            if(idleTimeoutMSecs_ > 0) {
                needAlarm = true;
            }
        }

        if(needAlarm) {
            maybeScheduleAlarm();
        }
    }
    
    // Schedules the next timeout event for processing. If the next 
    // timeout expires in the past, it will be scheduled immediately.
    private void maybeScheduleAlarm() throws IOException {
        // Only one alarm exists at a time; any previous one is cancelled before choosing the
        // earliest of request deadline, reconnect delay and idle close.
        if (alarmId_ >= 0) {
            ed_.cancelEvent(alarmId_);
            alarmId_ = -1;
        }
        
        long nowUsecs = System.currentTimeMillis()*1000;
        
        // alarmMsecs is used to track the earliest timer event
        int alarmMsecs = -1;
        
        // Check if there are requests with pending timeouts
        if (!timeoutSet_.isEmpty()) {
            RequestInfo reqInfo = timeoutSet_.peek();
            
            // A deadline already passed fires after 0 ms.
            alarmMsecs = (int)((reqInfo.timeoutUsecs() - nowUsecs)/1000);
            if (alarmMsecs < 0) {
                alarmMsecs = 0;
            }
        }

        // If there is no open connection but requests are outstanding,
        // schedule a connection attempt
        if (sockChannel_ == null && !reqList_.isEmpty()) {
            // serverIp_ might be null/empty and we still reach here 
            // if there are pending requests since we allow requests
            // to be processed over existing connections only. In this
            // case, we should just let the requests sit forever
            
            // Reconnect immediately after an idle timeout or a server close;
            // otherwise wait for the retry interval
            int connectTimeMsecs =
              ((lastTerminationReason_ != TerminationReason.IdleTimeout) && 
               (lastTerminationReason_ != TerminationReason.ServerClosedConnection)) ? 
                httpConnectionRetryIntervalMSecs_ : 0;
                
            if(alarmMsecs < 0) {
                alarmMsecs = connectTimeMsecs;
            } else { 
                alarmMsecs = Math.min(alarmMsecs, connectTimeMsecs);
            }
        }
        
        // Check for idle connection timeout
        if (sockChannel_ != null && reqList_.isEmpty() && idleTimeoutMSecs_ > 0) {
            // e.g. idleTimeoutMSecs_ 5000 after 3.2 s idle gives an alarm in 1800 ms.
            long idleTimeUsecs = nowUsecs - reqListEmptyUsecs_;
            
            if(idleTimeUsecs >= idleTimeoutMSecs_ * 1000L)
            { 
                alarmMsecs = 0;
            } else {
                // Get the time remaining before the connection is idle-closed
                int timeoutMsecs = 
                    (int)((idleTimeoutMSecs_ * 1000L - idleTimeUsecs)/1000);
                
                if(alarmMsecs < 0) {
                    alarmMsecs = timeoutMsecs;
                } else {
                    alarmMsecs = Math.min(alarmMsecs, timeoutMsecs);
                }
            }
        }
        
        // At this point, alarmMsecs has the earliest timer that needs to be initialized
        if (alarmMsecs >= 0) {
            Function.IFunc0<Void> func = new Function.IFunc0<Void>() {
                public Void invoke() throws Exception {
                    alarmHandler();
                    return null;
                }
            };
            alarmId_ = ed_.addEvent(func, alarmMsecs);
        }
    }
    
    // alarmHandler terminates idle connections and times out requests. It is possible
    // that the alarm fires and there is no work to be done. The code will re-schedule 
    // the alarm, and will be a no-op otherwise
    private void alarmHandler() throws IOException { 
        assert(alarmId_ >= 0);
        // Cleared first because removeRequest and startNextWrite below may schedule a new alarm.
        alarmId_ = -1;
        
        long nowUsecs = System.currentTimeMillis()*1000;
        
        
        while (!timeoutSet_.isEmpty()) {
            RequestInfo reqInfo = timeoutSet_.peek();
            
            if (!reqInfo.hasTimedOut(nowUsecs)) {
                break;
            }
            
            assert(reqInfo.callbackInvoked() == false);
            // Remove the request from the timeout queue
            timeoutSet_.poll();
            reqInfo.timeoutUsecsIs(0);
            
            // The Timeout callback is queued on the event driver and runs after this handler
            // returns.
            if (!reqInfo.cancelled()) {
                RequestCallback cb = new RequestCallback(reqInfo.callback(), reqInfo.request(), null, TerminationReason.Timeout);
                ed_.addEvent(cb);
                reqInfo.callbackInvokedIs(true);
            }
            
            // Unless this request is the one being written or already sent,
            // remove it from reqList_
            if (!reqInfo.requestSent() && (reqInfo_ != reqInfo || writeState_ == WriteState.NotWriting)) {
               removeRequest(reqInfo);
            }
        }
        
        // Requests waiting with nothing being written are tried again, which reconnects when
        // serverIp_ is set.
        if (!reqList_.isEmpty() && reqInfo_ != null && writeState_ == WriteState.NotWriting) {
            // If there are requests waiting to be processed, make another
            // attempt at startNextWrite.
            assert(sockChannel_ == null);    
            startNextWrite();
        }
        
        // The connection is closed only after the list has been empty for the whole idle timeout.
        if (reqList_.isEmpty() && idleTimeoutMSecs_ > 0 && 
            nowUsecs - reqListEmptyUsecs_ >= idleTimeoutMSecs_ * 1000L) {
            handleConnectionClose(TerminationReason.IdleTimeout);
        }

        // Re-schedule the timer
        maybeScheduleAlarm();
    }
    
    // Charset to use for encoding requests and decoding response headers
    private static final Charset utf8 = Charset.forName("UTF-8");
    /**
     * A CharsetDecoder keeps state between calls, so each client has its own.
     */
    private final CharsetDecoder decoder_ = utf8.newDecoder();
    // Value of the Host header inserted into requests that lack one; an empty
    // value disables the insertion
    public static final String httpInsertMissingHostHeader_ = 
        System.getProperty("com.eltetix.aster.net.httpInsertMissingHostHeader", "www");
    /**
     * Read once at class load. Delay before reconnecting, default 1000 ms, unless the last
     * termination was an idle timeout or a server close, which reconnect at once.
     */
    public static final int httpConnectionRetryIntervalMSecs_ = 
            Integer.getInteger("com.eltetix.aster.net.httpConnectionRetryIntervalMSecs", 
                 1000);
    
    // Id of the alarm that is used for different kinds of HttpClient 
    // alarm processing. At any given point in time, there will never be
    // more than one such outstanding alarm maintained by the HttpClient.
    private int alarmId_ = -1;
    
    // In a pipelined request implementation, reqList_ stores a list
    // of outstanding requests. Each outstanding request can be in
    // one of the following states: 
    //  (a) getting processed/waiting to be sent (irrespective of being timed-out)
    //  (b) fully sent, but still waiting for response
    //  (c) timed-out and user-callback needs to be invoked
    // 
    // Timeouts are tracked by a priority queue over the same reqInfo objects.
    
    // List of reqInfo objects that have not been completely processed
    private ArrayList<RequestInfo> reqList_ = new ArrayList<RequestInfo>();
    
    // At any given point of time, the client may be sending data for
    // one request. The request being processed (i.e. sent to a remote server if
    // one is available or queued for later processing) is pointed to by reqInfo_
    private RequestInfo reqInfo_ = null;
    
    // The time when reqList_ became empty is tracked by reqListEmptyUsecs_
    private long reqListEmptyUsecs_ = 0;
    
    // In order to avoid scanning through the entire reqList_ 
    // for timing requests, the timer PriorityQueue keeps track 
    // of reqInfo objects sorted by their timeout values
    private PriorityQueue<RequestInfo> timeoutSet_ = 
        new PriorityQueue<RequestInfo>(10, new RequestInfoComparator(this));
    
    // Quick mapping of reqId to its corresponding entry in reqList
    private HashMap<Long, RequestInfo> reqMap_ = new HashMap<Long, RequestInfo>();
    /**
     * Ids start at 0 and increase with each sendRequest, so they are unique within this client.
     */
    private long nextReqId_ = 0; 
    
    // Socket on which the communication channel is open and in which reading/writing 
    // is happening   
    private SocketChannel sockChannel_ = null; 
    private boolean connected_ = false;
    private TcpEndpointPair tcpEndpointPair_ = null;
    private long connectionId_ = 0;
    private TerminationReason lastTerminationReason_ = 
            TerminationReason.ServerClosedConnection;
    
    // Used to schedule when callbacks should be invoked and to notify 
    // completion of a pending I/O operation
    private EventDriver ed_ = null;
    
    // Remote server to which connections are established. If serverIp_ and 
    // serverPort_ are not specified in the constructor, HttpClient is not allowed 
    // to initiate connections on its own
    private final String serverIp_;
    private final int serverPort_;
    
    // When a request is being processed, but the connection breaks, the 
    // behavior is either to fail requests, or attempt retries on new connection
    private final BehaviorOnTermination behaviorOnTermination_; 
    
    // A termination call back is invoked when a connection is broken. This is separate
    // from the request's callback. Note that the termination callback is asynchronously
    // invoked
    private Function.IFunc1<Void, TerminationReason> terminationCb_ = null;
    
    private ReadState readState_ = ReadState.NotReading;
    private WriteState writeState_ = WriteState.NotWriting;
    private SslContext sslContext_ = null;
    
    // Number of bytes of the current header or body read so far
    private long readSoFar_ = 0;
    /**
     * Holds one header block plus any bytes of later responses read together with it.
     */
    private ByteBuffer readHdr_ = ByteBuffer.allocate(4096);
    private ByteBuffer readBody_ = null;
    // readResponse_ gets initialized as soon as the headers have been read
    private HttpResponse readResponse_ = null;
    
    private boolean hasUnprocessed_ = false;
    
    // Number of bytes of the current header or body sent so far
    private long sentSoFar_ = 0;
    private StringBuilder writeHdr_ = null;
    private ByteBuffer writeBody_ = null;
    
    // Whether reads and writes should be encrypted
    private boolean encryptedReads_ = false;
    private boolean encryptWrites_ = false;
    // Idle connections will eventually get closed
    private int idleTimeoutMSecs_ = 0;
    
    // State to track reading
    private enum ReadState { NotReading, ReadingHeader, ReadingBody };
    
    // State to track writing
    private enum WriteState { NotWriting, WritingHeader, WritingBody };
}
