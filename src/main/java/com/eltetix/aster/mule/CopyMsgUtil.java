/*
 * Runs the client side of a copy exchange over one connection. Each message is a one-byte type,
 * then a four-byte big-endian length that counts itself but not the type byte, then length minus
 * four body bytes. Callers first read the start reply with recvCopyInResponse or
 * recvCopyOutResponse; a false return means an error type arrived instead. Copy-in then sends
 * payloads through sendCopyInData and ends with sendCopyInEndOfData. Copy-out calls getCopyOutData
 * repeatedly until its Ref holds COPY_DONE or COPY_FAIL. Reads go through the SSL context only
 * when the client context asks for encrypted reads, while writes use it whenever it is set.
 */
package com.eltetix.aster.mule;

import com.eltetix.aster.net.Ref;
import com.eltetix.aster.net.SslContext;
import com.eltetix.aster.net.SyncConnection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CopyMsgUtil {

    /**
     * The three handles are kept for the object's lifetime. A null sCtx sends all reads through
     * conn, and a null sslContext sends all writes through it.
     */
    public CopyMsgUtil(SyncConnection conn,
                       SslContext sslContext,
                       SslClientContext sCtx) {
        dataConn_ = conn;
        sslContext_ = sslContext;
        sslClientContext_ = sCtx;
    }

    /**
     * Reads the copy-out start reply: the type byte, the length, a format field and an attribute
     * count, then one two-byte format per attribute, which are only logged. An error type returns
     * false once its length is read; any other unexpected type throws MuleCopyException.
     */
    public boolean recvCopyOutResponse() throws IOException, MuleCopyException {
        logger_.debug("Recieving Copy Out Response");
        char msgType = 0;
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            msgType = (char)sslContext_.read();
        } else {
            msgType = (char)dataConn_.read();
        }
        // Only the start reply or an error is accepted here; any other byte means the stream is
        // not at the expected message.
        if (msgType != CopyOutResp && msgType != CopyError) {
            logger_.error("Recieving Copy Out Response Error");
            throw new MuleCopyException("Error in receiving COPY Out response");
        }
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.BIG_ENDIAN);
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            sslContext_.read(buf.array());
        } else {
            dataConn_.read(buf.array());
        }
        // A relative getInt works because reading into the backing array leaves the buffer
        // position at zero.
        int msgLen = buf.getInt();
        logger_.trace("msgLen is " + msgLen);
        // On an error reply the method stops here and returns false, reading nothing further.
        if (msgType == CopyError) {
            logger_.debug("Got error on Copy");
            return false;
        }
        buf = ByteBuffer.allocate(2);
        buf.order(ByteOrder.BIG_ENDIAN);
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            buf.put((byte)sslContext_.read());            
        } else {
            buf.put(dataConn_.read());
        }
        buf.rewind();
        short copyFormat = buf.getShort();
        logger_.trace("copyFormat is " + copyFormat);
        // clear resets the position to zero, so the next getShort reads from the start of the
        // refilled backing array.
        buf.clear();
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            sslContext_.read(buf.array());
        } else {
            dataConn_.read(buf.array());
        }
        short numAttributes = buf.getShort();
        // Each pass refills the same two-byte buffer; a count of zero or a negative count skips
        // the loop entirely.
        for (short i = 0; i < numAttributes; i++) {
            buf.clear();
            if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
                sslContext_.read(buf.array());
            } else {
                dataConn_.read(buf.array());
            }
            copyFormat = buf.getShort();
            logger_.trace("copyFormat is " + copyFormat);
            // XXX add message version check
        }
        return true;
    }
    
    /**
     * Uses the same framing and checks as recvCopyOutResponse, but expects the copy-in start type.
     * It must succeed before any data is sent.
     */
    public boolean recvCopyInResponse() throws IOException, MuleCopyException {
        logger_.debug("Recieving Copy In Response");
        char msgType = 0;
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            msgType = (char)sslContext_.read();
        } else {
            msgType = (char)dataConn_.read();
        }
        if (msgType != CopyInResp && msgType != CopyError) {
            logger_.error("Recieving Copy In Response Error");
            throw new MuleCopyException("Error in recieving COPY In response");
        }
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.BIG_ENDIAN);
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            sslContext_.read(buf.array());
        } else {
            dataConn_.read(buf.array());
        }        
        // Absolute getInt(0) reads the four length bytes whatever the buffer position is.
        int msgLen = buf.getInt(0);
        logger_.trace("msgLen is " + msgLen);
        if (msgType == CopyError) {
            logger_.debug("Got error on Copy");
            return false;
        }
        buf = ByteBuffer.allocate(2);
        buf.order(ByteOrder.BIG_ENDIAN);
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            buf.put((byte)sslContext_.read());            
        } else {
            buf.put(dataConn_.read());
        }
        buf.rewind();
        short copyFormat = buf.getShort();
        logger_.trace("copyFormat is " + copyFormat);
        buf.clear();
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            sslContext_.read(buf.array());
        } else {
            dataConn_.read(buf.array());
        }
        short numAttributes = buf.getShort();
        for (short i = 0; i < numAttributes; i++) {
            buf.clear();
            if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
                sslContext_.read(buf.array());
            } else {
                dataConn_.read(buf.array());
            }
            copyFormat = buf.getShort();
            logger_.trace("copyFormat is " + copyFormat);            
        }
        return true;
    }
    
    /**
     * Frames one payload as a data message. The length written is data.capacity() plus four, and
     * the whole backing array is sent, so the buffer must be array-backed and its full capacity
     * counts as payload whatever its position or limit. Example: a 100-byte buffer gives type 'd',
     * length 104, then 100 bytes.
     */
    public void sendCopyInData(ByteBuffer data) throws IOException {
        logger_.debug("Sending CopyIn Data");
        if (sslContext_ != null) {
            sslContext_.write(CopyData);
        } else {
            dataConn_.write((byte)CopyData);
        }
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putInt(data.capacity() + 4);
        if (sslContext_ != null) {
            sslContext_.write(buf.array());
        } else {
            dataConn_.write(buf.array());
        }
        if (sslContext_ != null){
            sslContext_.write(data.array());
            // The flush pushes the whole frame out through the SSL layer; the plain path writes
            // without an explicit flush.
            sslContext_.flush();
        } else {
            dataConn_.write(data.array());
        }
    }

    /**
     * Sends the done type when isSuccess is true, else the fail type, each with a bare length of
     * four, then reads one reply type byte. If that byte is command-complete or error, its length
     * and body are read and dropped so the stream sits after it. Any other reply byte is consumed
     * and nothing more is read.
     */
    public void sendCopyInEndOfData(boolean isSuccess) throws IOException, MuleCopyException {
        logger_.debug("Sending CopyIn End of Data - status " + isSuccess);
        if (sslContext_ != null) {
            sslContext_.write(isSuccess ? CopyDone : CopyFail);
        } else {
            dataConn_.write(isSuccess ? (byte)CopyDone : (byte)CopyFail);
        }
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.BIG_ENDIAN);
        int msgLen = 4;
        buf.putInt(msgLen);
        if (sslContext_ != null) {
            sslContext_.write(buf.array());
            sslContext_.flush();
        } else {
            dataConn_.write(buf.array());
        }
                
        char msgType = 0;
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            msgType = (char)sslContext_.read();
        } else {
            msgType = (char)dataConn_.read();
        }
        logger_.debug("Sending CopyIn End of Data - status " + msgType);
        if (msgType == CommandDone || msgType == CopyError) {
            logger_.debug("Sending CopyIn End of Data - status " + msgType);
            buf.clear();
            if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
                sslContext_.read(buf.array());
            } else {
                dataConn_.read(buf.array());
            }
            msgLen = buf.getInt(0);
            // A length under four would give a negative body size, so it is rejected before
            // allocating.
            if (msgLen < 4) {
                throw new MuleCopyException("Invalid COPY IN message length");
            }
            ByteBuffer body = ByteBuffer.allocate(msgLen - 4);
            if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
                sslContext_.read(body.array());
            } else {
                dataConn_.read(body.array());
            }
        }
               
    }
    
    /**
     * Reads one copy-out message and reports through ret: the payload length for data, COPY_DONE
     * (-1) at the end, or COPY_FAIL (-2) after a failure. Payload lengths reaching ret are at
     * least one, so they never collide with the negative sentinels. Returns the payload buffer for
     * data and null otherwise.
     */
    public ByteBuffer getCopyOutData(Ref<Integer> ret) throws IOException, MuleCopyException {
        logger_.debug("Receiving Copy Out Data");
        char msgType = 0;
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            msgType = (char)sslContext_.read();
        } else {
            msgType = (char)dataConn_.read();
        }                
        if (msgType != CopyData && msgType != CopyDone && msgType != CopyFail) {
            logger_.error("Invalid message type");
            throw new MuleCopyException("Invalid COPY message type");
        }
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.BIG_ENDIAN);
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            sslContext_.read(buf.array());
        } else {
            dataConn_.read(buf.array());
        }
        int msgLen = buf.getInt(0);
        if (msgLen < 4) {
            throw new MuleCopyException("Invalid COPY Out message length");
        }
        if (msgType == CopyDone || (msgLen - 4) == 0) {
            // a CopyDone or an empty message ends the copy; expect CommandDone next
            logger_.debug("got copy done");
            if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
                msgType = (char)sslContext_.read();
            } else {
                msgType = (char)dataConn_.read();
            }
            if (msgType == CommandDone) {
                buf.clear();
                if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
                    sslContext_.read(buf.array());
                } else {
                    dataConn_.read(buf.array());
                }
                msgLen = buf.getInt(0);
                if (msgLen < 4) {                
                    throw new MuleCopyException("Invalid COPY Done message length");
                }
                // The command-complete body is read only to drain it from the stream; for example,
                // a length of 13 consumes 9 more bytes.
                ByteBuffer body = ByteBuffer.allocate(msgLen - 4);
                if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
                    sslContext_.read(body.array());
                } else {
                    dataConn_.read(body.array());
                }
                ret.valIs(COPY_DONE);
                return null;
            } else {
                throw new MuleCopyException("Invalid message recieved when expecting CommandDone");
            }
        } else if (msgType == CopyFail) {            
            // After a fail message the next byte must be an error type. Only the error's length is
            // checked here; its body is not read.
            logger_.info("got copy fail");
            if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
                msgType = (char)sslContext_.read();
            } else {
                msgType = (char)dataConn_.read();
            }
            if (msgType == CopyError) {
                buf.clear();
                if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
                    sslContext_.read(buf.array());
                } else {
                    dataConn_.read(buf.array());
                }
                msgLen = buf.getInt(0);
                if (msgLen < 4) {                
                    throw new MuleCopyException("Invalid COPY message length");
                }
                ret.valIs(COPY_FAIL);
                return null;
            } else
                throw new MuleCopyException("Invalid COPY message recieved expecting CopyError");
        }        
        // Reached only for a data message with at least one payload byte. For example, a length of
        // 20 reads a 16-byte payload and sets ret to 16.
        ByteBuffer outBuffer = ByteBuffer.allocate(msgLen - 4);
        if (sslClientContext_ != null && sslClientContext_.sslEncryptReads()) {
            sslContext_.read(outBuffer.array());
        } else {
            dataConn_.read(outBuffer.array());
        }
        ret.valIs(msgLen - 4);
        return outBuffer;
    }
    
    private static final Logger logger_ = Logger.getLogger(CopyMsgUtil.class);
    /**
     * Negative sentinels stored in getCopyOutData's ret, kept apart from the positive payload
     * lengths.
     */
    public static final int COPY_DONE = -1;
    public static final int COPY_FAIL = -2;
    
    /**
     * Type bytes are compared with the first byte of each message read and are written first in
     * each message sent.
     */
    private static final char CopyData      = 'd';	/* Copy data transfer */
    private static final char CopyDone      = 'c';	/* Copy complete */
    private static final char CopyFail      = 'f';	/* Copy failed */
    private static final char CopyError     = 'E';	/* Copy error */
    private static final char CopyInResp    = 'G';	/* Start Copy In */
    private static final char CopyOutResp   = 'H';	/* Start Copy Out */
    private static final char CommandDone   = 'C'; 	/* Command Complete */
    
    /**
     * Plain connection used for every read or write that does not go through the SSL context.
     */
    private SyncConnection dataConn_ = null;
    private SslContext sslContext_ = null;
    private SslClientContext sslClientContext_ = null;
}
