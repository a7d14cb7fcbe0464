/*
 * Forwards every OutputStream call to a wrapped stream by posting it to a WorkerThread through
 * dispatch, so the wrapped stream is only touched from that worker's event loop. Each method
 * blocks until the posted operation has run, and an IOException raised there reaches the caller
 * through dispatch. Writes are posted directly, while flush and close pass true so the worker
 * holds them back until its event driver is at nesting level one.
 */
package com.eltetix.aster.adfs.fs;

import com.eltetix.aster.adfs.client.ADFSException;
import com.eltetix.aster.net.Function;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that serializes all operations to a particular stream
 * using a single thread.
 */
public class ADFSOutputStreamWrapper extends OutputStream {

    /**
     * Every call on stream_ is handed to this worker; the caller only waits for the result and
     * never touches stream_ itself.
     */
    private WorkerThread worker_;
    private OutputStream stream_;

    public ADFSOutputStreamWrapper(OutputStream stream, WorkerThread thread) {
        stream_ = stream;
        worker_ = thread;
    }

    @Override
    public void close() throws IOException {
        try {
            worker_.dispatch(new Function.IFunc0<Void>() {
                public Void invoke() throws IOException {
                    stream_.close();
                    return null;
                }
            }, true);
        } catch (ADFSException e) {
            // dispatch declares ADFSException, so it is turned into an unchecked AssertionError
            // here to keep the OutputStream signature of throwing only IOException.
            throw new AssertionError("ADFSException shouldn't happen");
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            worker_.dispatch(new Function.IFunc0<Void>() {
                public Void invoke() throws IOException {
                    stream_.flush();
                    return null;
                }
            }, true);
        } catch (ADFSException e) {
            throw new AssertionError("ADFSException shouldn't happen");
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(final byte[] b) throws IOException {
        // The array is captured by reference, not copied; dispatch blocks until the worker has
        // written it, so the caller cannot change the bytes before they are used.
        final byte[] data = b;
        try {
            worker_.dispatch(new Function.IFunc0<Void>() {
                public Void invoke() throws IOException {
                    stream_.write(data);
                    return null;
                }
            });
        } catch (ADFSException e) {
            throw new AssertionError("ADFSException shouldn't happen");
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(final byte[] b, final int off, final int len)
            throws IOException {
        final byte[] data = b;
        final int offset = off;
        final int length = len;
        try {
            worker_.dispatch(new Function.IFunc0<Void>() {
                public Void invoke() throws IOException {
                    stream_.write(data, offset, length);
                    return null;
                }
            });
        } catch (ADFSException e) {
            throw new AssertionError("ADFSException shouldn't happen");
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(final int b) throws IOException {
        // The int is captured so the anonymous operation can pass it on; as with
        // OutputStream.write(int), only its low eight bits are meant to be written.
        final int value = b;
        try {
            worker_.dispatch(new Function.IFunc0<Void>() {
                public Void invoke() throws IOException {
                    stream_.write(value);
                    return null;
                }
            });
        } catch (ADFSException e) {
            throw new AssertionError("ADFSException shouldn't happen");
        }
    }
}
