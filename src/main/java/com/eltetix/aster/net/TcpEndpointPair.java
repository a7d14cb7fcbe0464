package com.eltetix.aster.net;

import java.net.InetSocketAddress;

/**
 * TCP endpoint pair: Local and remote.
 */
public class TcpEndpointPair {
    /**
     * Both addresses are stored as given, without checks; the accessors return these same
     * references.
     */
    public TcpEndpointPair(InetSocketAddress localEndPoint, InetSocketAddress remoteEndPoint) {
        localEndPoint_ = localEndPoint;
        remoteEndPoint_ = remoteEndPoint;
    }

    public InetSocketAddress localEndPoint() {
        return localEndPoint_;
    }
    public InetSocketAddress remoteEndPoint() {
        return remoteEndPoint_;
    }

    /**
     * Stores the pairs of local and remote endpoints for the connection through which
     * the HttpRequest was sent.
     */
    private final InetSocketAddress localEndPoint_, remoteEndPoint_;
}
