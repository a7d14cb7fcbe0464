package com.eltetix.aster.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A little wrapper class around socket that simplifies reading writting multiple bytes.
 *
 */
public class SyncConnection {
    public static enum ShutdownMode {ShutdownRead, ShutdownWrite, ShutdownReadWrite};
    static private final String INADDR_ANY = "0.0.0.0";
    
    public SyncConnection(String serverIp, int serverPort, String localIp) throws IOException {
        // Binds to localIp before connecting.
        this(clientSocket(serverIp, serverPort, localIp));
    }
    
    public SyncConnection(String serverIp, int serverPort) throws IOException {
        // Passing the INADDR_ANY constant skips the bind, so the system chooses the local address.
        this(clientSocket(serverIp, serverPort, INADDR_ANY));
    }
    
    public SyncConnection(Socket sock) {
        assert sock != null;
        socket_ = sock;
    }

    public void close() throws IOException {
        // Closing twice is a no-op.
        if (status_ != Status.CLOSED) {
            status_ = Status.CLOSED;
            if (socket_ != null) {
                socket_.close();
            }
        }
    }

    public Socket socket() {
        return socket_;
    }
    
    public void remoteAddressIs(String addr) {
        remoteAddress_ = addr;
    }
    
    public String remoteAddress() {
        return remoteAddress_;
    }
    
    public void shutdown(SyncConnection.ShutdownMode mode) throws IOException {
        switch (mode) {
        case ShutdownRead:
            socket_.shutdownInput();
            break;
        case ShutdownWrite:
            socket_.shutdownOutput();
            break;
        case ShutdownReadWrite:
            // Input is shut down before output; a failure on the first call skips the second.
            socket_.shutdownInput();
            socket_.shutdownOutput();
            break;
        default:
            assert false;
        }
    }

    /**
     * Reads exactly the number of bytes required to fill the destination buffer.
     * Blocks till the call has data to read. Effectively, this is a synchronous
     * read call.
     * @param destinationBuffer
     * @throws IOException.
     */
    public void read(byte[] destinationBuffer) throws IOException {
        readExact(destinationBuffer);
    }

    public byte read() throws IOException {
        if (status_  == Status.CLOSED) {
            throw new IOException("Attemp to read on an already closed socket.");
        }
        // Returns 0..255 or -1. The byte cast makes values above 127 negative, e.g. 200 becomes
        // -56.
        int val = socket_.getInputStream().read();
        if (val == -1) {
            throw new IOException("The end of stream has been reached.");
        }
        return (byte) val;
    }
    /**
     * Writes the source array to the syncConnection. This call is synchronous in the sense
     * that it will block till all the bytes are written.
     * @param sourceBuffer
     * @throws IOException
     */
    public void write(byte[] sourceBuffer) throws IOException {
        writeExact(sourceBuffer);
    }

    public void write(byte val) throws IOException {
        if (status_ == Status.CLOSED) {
            throw new IOException("Attempt to write on an already closed socket.");
        }
        // Only the low 8 bits are written.
        socket_.getOutputStream().write(val);
    }

    /**
     * Sets the socket on the connection object up. 
     * @param serverIp
     * @param serverPort
     * @return
     * @throws IOException
     */
    static protected Socket clientSocket(String serverIp, int serverPort, String localIp)
    throws IOException {
        Socket sock = new Socket();
        // Binding with port 0 lets the system pick the local port.
        if (localIp != INADDR_ANY) {
            sock.bind(new InetSocketAddress(localIp, 0));
        }
        // Keepalive is set before connect so it applies from the start of the connection.
        sock.setKeepAlive(true);
        sock.connect(new InetSocketAddress(serverIp, serverPort));
        return sock;
    }
    
    /**
     * Reads out exactly the bytes necessary to fill the buffer.
     * @param buf
     * @return
     * @throws IOException
     */
    public int readExact(byte[] buf) throws IOException {
        if (status_ == Status.CLOSED) {
            throw new IOException("Attempt to read on an already closed socket.");
        }
        int offset = 0;
        int readBytes = 0;
        // A single read may return fewer bytes than asked, so loop until the buffer is full. An
        // empty buffer returns 0 without reading.
        while (offset < buf.length) {
            readBytes = socket_.getInputStream().read(buf, offset, buf.length  - offset);
            if (readBytes > 0) {
                offset += readBytes;
            } else if (-1 == readBytes) {
                // Bytes already read into buf are kept there, but the caller gets only the
                // exception.
                throw new IOException("The end of stream has reached");
            } else {
                // Ignore 0 reads.
            }
        }
        assert (offset == buf.length);
        return offset;
    }

    /**
     * Implements the blocking sync send method. Intended for use by the client code
     * to talk to the message server.
     * @param buf
     * @return
     * @throws IOException
     */
    public int writeExact(byte[] buf) throws IOException {
        if (status_ == Status.CLOSED) {
            throw new IOException("Attempt to write on an already closed socket.");
        }
        // OutputStream.write(byte[]) returns only after all bytes are handed to the socket.
        socket_.getOutputStream().write(buf);
        return buf.length;
    }

    protected static enum Status {ACTIVE, CLOSED};

    protected String remoteAddress_ = "No remote address available.";
    protected final Socket socket_;
    protected Status status_ = Status.ACTIVE;
}
