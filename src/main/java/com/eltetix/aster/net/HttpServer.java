/*
 * Abstract base for a nonblocking HTTP server. It holds the shared configuration, opens the
 * listening channel, and prepares each new client socket before handing it to the subclass's
 * addConnectionInternal. Sockets arrive in one of two ways: acceptNewConnection takes them from an
 * acceptable selection key, while addConnection takes sockets that are already connected. Both set
 * keep-alive and nonblocking mode and drop the socket if nonblocking mode cannot be set.
 * Subclasses supply handler registration, per-thread event drivers, suspend and resume, linger and
 * callback flushing. The nested classes wrap a termination notice, the default 404 handler and a
 * loop exit as function objects.
 */
package com.eltetix.aster.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public abstract class HttpServer {

    /**
     * Reasons passed as the first argument to the termination callback.
     */
    public enum TerminationReason
    {
        NotTerminated,
        InternalError,
        DataError,
        ClientClosedConnection,
        IdleTimeout,
        ServerClosedConnection,
    }
    
    /**
     * Captures the termination callback and its three arguments up front, so the call can be run
     * later as a function with no arguments.
     */
    protected static class TerminationCallback 
        implements Function.IFunc0<Void>
    {
        
        public TerminationCallback(
                Function.IFunc3<Void, TerminationReason, TcpEndpointPair, Long> terminationCb,
                TerminationReason reason,
                TcpEndpointPair clientAddr,
                Long clientId)
        {
            terminationCb_ = terminationCb;
            reason_ = reason;
            clientAddr_ = clientAddr;
            clientId_ = clientId;
        }
        
        public Void 
        invoke() throws Exception
        {
            return terminationCb_.invoke(reason_, clientAddr_, clientId_);
        }
        
        private final Function.IFunc3<Void, TerminationReason, TcpEndpointPair, Long> terminationCb_;
        private final TerminationReason reason_;
        private final TcpEndpointPair clientAddr_;
        private final Long clientId_;
    }

    /**
     * Adapts the static DefaultNotFoundCallback to the two-argument handler type taken by
     * registerHandler.
     */
    protected static class DefaultNotFoundCallback 
    implements Function.IFunc2<Void, HttpRequest, HttpResponse>
    {
        public Void 
        invoke(HttpRequest request, HttpResponse response) throws Exception
        {
            HttpServer.DefaultNotFoundCallback(request, response);
            return null;
        }
    }


    /**
     * Defers a call to makeLoopExit on the given event driver and level until invoke runs.
     */
    protected static class MakeLoopExitCallback implements Function.IFunc0<Void>
    {

        public MakeLoopExitCallback(EventDriver ed, int level)
        {
            ed_ = ed;
            level_ = level;
        }
        
        @Override
        public Void invoke() throws Exception
        {
            ed_.makeLoopExit(level_);
            return null;
        }
        
        private final EventDriver ed_;
        private final int level_;
    }

    
    /**
     * The assertions require exactly one threading mode: a given event driver with numThreads of
     * 0, or no driver with numThreads above 0. A port of 0 or below opens no listener, so
     * connections can then come only through addConnection.
     */
    public HttpServer(
            EventDriver ed,
            int numThreads, 
            int port,
            int idleTimeoutSecs,
            Function.IFunc3<Void, TerminationReason, TcpEndpointPair, Long> terminationCb,
            boolean encryptedReads,
            boolean encryptWrites) 
                throws IOException
    {
        this.ed_ = ed;
        this.numThreads_ = numThreads;
        this.port_ = port;
        this.idleTimeoutSecs_ = idleTimeoutSecs;
        this.terminationCb_ = terminationCb;
        this.encryptedReads_ = encryptedReads;
        this.encryptWrites_ = encryptWrites;

        assert ed_ != null || numThreads_ > 0;
        assert ed_ == null || numThreads_ == 0;
        
        if (port_ > 0) {
            listenSockChannel_ = setupListenSocket();
        }
    }

    
    public void
    close() throws Exception
    {
        // Only the listening channel is closed here; it is null when no port was given.
        if (listenSockChannel_ != null)
            listenSockChannel_.close();
    }

    public abstract void
    registerHandler(
        String uri,
        Function.IFunc2<Void, HttpRequest, HttpResponse> handler)
            throws IOException, InterruptedException;
    
    
    public abstract void
    unregisterHandler(String uri) throws IOException, InterruptedException;
    
    
    /**
     * Brings in a socket that is already connected. It returns false when nonblocking mode cannot
     * be set, and in that case the socket has already been closed.
     */
    public boolean
    addConnection(SocketChannel clisock) throws IOException
    {
        assert clisock.socket().getRemoteSocketAddress() != null;

        String peerIp = clisock.socket().getInetAddress().getHostAddress();
        int peerPort = clisock.socket().getPort();
        
        if (!setNewConnectionOptions(clisock))
            return false;

        addConnectionInternal(clisock, peerIp, peerPort);
        
        return true;
    }


    public abstract void
    enableLinger() throws IOException;
    
    
    public abstract void
    flushCallbacks() throws Exception;
    
    
    /**
     * Fills the response with a 404 HTML page and sends it. send() passes Invalid, so the NotFound
     * code set first is kept. The response must have been built with a send function.
     */
    public static void
    DefaultNotFoundCallback(HttpRequest request, HttpResponse response) throws Exception
    {
        response.responseCodeIs(HttpResponse.ResponseCode.NotFound);
        response.contentTypeIsHTML();

        HtmlPage page = new HtmlPage();
        
        String title = "404 Not Found";

        page.titleIs(title);
        page.addText("<h1>Not Found</h1>\n" +
                     "<p>The requested URL  was not found on this server.</p>");
        

        StringBuilder outputStr = new StringBuilder();
        page.emitHtml(outputStr);

        // getBytes with a charset name can throw UnsupportedEncodingException, which this method's
        // throws clause allows.
        response.bodyIs(ByteBuffer.wrap(outputStr.toString().getBytes(utf8.displayName())));
        
        response.send();
    }

    
    public EventDriver
    eventdriver()
    {
        return ed_;
    }
    
    
    public int
    numThreads()
    {
        return numThreads_;
    }
    
    
    public abstract EventDriver
    threadEventDriver(int threadIndex);
    
    
    public abstract void
    suspendConnection(SocketChannel clisock) throws IOException;
            
            
    public abstract void
    resumeConnection(SocketChannel clisock) throws IOException;
            
    
    protected ServerSocketChannel
    setupListenSocket() throws IOException
    {
        // Nonblocking mode is needed to register the channel with a selector, and it makes accept
        // return null when no client is waiting.
        ServerSocketChannel server = ServerSocketChannel.open();
        server.configureBlocking(false);
        try {
            // Address reuse is attempted only; if it fails, binding still goes ahead.
            server.socket().setReuseAddress(true);
        } catch (IOException e) {
            // Ignore this error
        }

        // Binds to port_ on every local address with the default backlog.
        server.socket().bind(new InetSocketAddress(port_));

        return server;
    }
    
    
    protected void
    acceptNewConnection(SelectionKey key) throws IOException
    {
        // Must only be called for a valid key that is ready to accept.
        assert key.isValid() && key.isAcceptable();
        SocketChannel clisock = null;
        
        try
        {
            clisock = listenSockChannel_.accept();
            // A null result means no connection was pending, so there is nothing to add.
            if (clisock == null)
                return;
            clisock.configureBlocking(false);
        } catch (IOException e) {
            // A failed accept is skipped.
            return;
        }
        
        String clientIp = clisock.socket().getInetAddress().getHostAddress();
        int clientPort = clisock.socket().getPort();
        
        if (!setNewConnectionOptions(clisock))
            return;

        addConnectionInternal(clisock, clientIp, clientPort);
    }


    /**
     * Keep-alive is set when possible and its failure ignored. Nonblocking mode is required: if it
     * cannot be set, the socket is closed and false is returned so the caller drops it.
     */
    protected boolean
    setNewConnectionOptions(SocketChannel clisock) throws IOException
    {
        try {
            clisock.socket().setKeepAlive(true);
        } catch (IOException e) {
            // Ignore.
        }

        try {
            clisock.configureBlocking(false);
        } catch (IOException e) {
            clisock.close();
            return false;
        }
        
        return true;
    }


    protected abstract void
    addConnectionInternal(SocketChannel clisock, String peerIp, int peerPort) throws IOException;
    

    private final static Charset utf8 = Charset.forName("UTF-8");
    

    /**
     * Both limits come from system properties read once when the class loads. Integer.getInteger
     * falls back to 60 and 500 when the property is missing or not an integer.
     */
    public static final int httpServerDefaultIdleTimeoutSecs_ =
        Integer.getInteger("com.eltetix.aster.net.httpServerDefaultIdleTimeoutSecs", 60);
    
    public static final int httpServerListenQueueSize_ =
        Integer.getInteger("com.eltetix.aster.net.httpServerListenQueueSize", 500);

    
    /**
     * Null when the server runs its own threads (numThreads_ above 0), as the constructor's
     * assertions require.
     */
    protected EventDriver ed_ = null;

    protected final int numThreads_;
    
    protected final int port_;
    
    protected final int idleTimeoutSecs_;
    
    protected Function.IFunc3<Void, TerminationReason, TcpEndpointPair, Long> terminationCb_ = null;
          
    /**
     * Stays null when the constructor received a port of 0 or below.
     */
    protected ServerSocketChannel listenSockChannel_ = null;

    /**
     * These flags are only stored here, for subclasses to read.
     */
    protected boolean encryptedReads_ = false;
    
    protected boolean encryptWrites_ = false;
}
