package com.eltetix.aster.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class SslServerContext extends SslContext {
    /**
     * Creates a server context listening on the given port, using the default
     * SSL server socket factory.
     * 
     * @param port
     * @throws IOException
     */
    public SslServerContext(int port) throws IOException {
        // The factory uses the JVM's default SSL configuration.
        final SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory
            .getDefault();
        // Binds and listens on the port at once; port 0 lets the system pick a free port.
        sslServSock_ = (SSLServerSocket) factory.createServerSocket(port);
    }

    /**
     * Creates a server context around an existing SSL server socket.
     * 
     * @param sslServSock
     */
    public SslServerContext(SSLServerSocket sslServSock) {
        sslServSock_ = sslServSock;
    }

    /**
     * Accepts a connection on the server socket and sets up the buffered
     * streams for it.
     */
    @Override
    public void accept() throws IOException {
        // Blocks until a client connects.
        sslSock_ = (SSLSocket) sslServSock_.accept();
        // Disables Nagle's algorithm so small flushed writes are sent at once instead of waiting
        // to be coalesced.
        sslSock_.setTcpNoDelay(true);
        // Both directions use 8192-byte buffers, so output reaches the peer only on flush, on
        // close or when the buffer fills.
        reader_ = new BufferedInputStream(sslSock_.getInputStream(),  8192);
        writer_ = new BufferedOutputStream(sslSock_.getOutputStream(),  8192);
    }

    private SSLServerSocket sslServSock_ = null;
}
