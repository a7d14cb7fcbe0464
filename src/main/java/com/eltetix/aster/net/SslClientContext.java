/*
 * Layers a client TLS socket over an already connected plain socket using the default factory,
 * allows only TLSv1.2, and wraps its streams in 8 KB buffers used by the inherited read, write and
 * flush methods. Passing false to createSocket keeps the plain socket open when the TLS socket
 * closes.
 */
package com.eltetix.aster.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslClientContext extends SslContext {
    public SslClientContext(Socket sock) throws IOException {
        final SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();

        String host = sock.getInetAddress().getHostName();
        int port = sock.getPort();
        sslSock_ = (SSLSocket) factory.createSocket(sock, host, port, false);
        SSLParameters params = sslSock_.getSSLParameters();
        // The server certificate is checked against the host name looked up from the peer address.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslSock_.setSSLParameters(params);

        // Set socket options
        sslSock_.setTcpNoDelay(true);
        sslSock_.setKeepAlive(true);
        // Use TLS protocol
        sslSock_.setEnabledProtocols(new String [] {"TLSv1.2"});

        reader_ = new BufferedInputStream(sslSock_.getInputStream(),  8192);
        writer_ = new BufferedOutputStream(sslSock_.getOutputStream(),  8192);
    }
}
