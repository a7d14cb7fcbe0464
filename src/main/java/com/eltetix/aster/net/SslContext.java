package com.eltetix.aster.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * Base for SSL connections. A subclass must set sslSock_, reader_ and writer_ before any read,
 * write, close or handshake; until then they are null.
 */
public abstract class SslContext {
    public int read() throws IOException {
        return reader_.read();
    }

    public int read(byte[] buf) throws IOException {
        return reader_.read(buf);
    }

    public int read(byte[] buf, int offset, int length) throws IOException {
        return reader_.read(buf, offset, length);
    }

    public void write(int b) throws IOException {
        writer_.write(b);
    }

    public void write(byte[] buf) throws IOException {
        writer_.write(buf);
    }

    public void write(byte[] buf, int offset, int length) throws IOException {
        writer_.write(buf, offset, length);
    }

    public void flush() throws IOException {
        writer_.flush();
    }

    public void close() throws IOException {
        // The writer is closed first so its buffered bytes are flushed before the socket closes.
        writer_.close();
        reader_.close();
        sslSock_.close();
    }

    /**
     * Only meaningful for server contexts, which use it to accept a connection
     * on the server socket.
     */
    public void accept() throws IOException {
        assert false;
    }

    /**
     * All contexts should initiate an ssl handshake before reading/writing data
     * for a secure connection to begin
     * @throws IOException
     */
    public void startHandShake() throws IOException {
        // Blocks until the handshake finishes or fails.
        sslSock_.startHandshake();
    }

    protected SSLSocket sslSock_ = null;
    protected BufferedInputStream reader_ = null;
    protected BufferedOutputStream writer_ = null;
}
