/*
 * Writes an in-memory byte source to a remote file through an AFTP file handle, in chunks sent
 * asynchronously on an event driver. write opens the file on first use and blocks in a nested
 * event loop until the open completes, then issues every chunk write back to back without waiting.
 * One WriteDone callback, shared by all chunks, totals the bytes written and queues the caller's
 * callback once the total reaches the requested size or a chunk fails. close waits the same way
 * for the close to finish.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.aftp.AftpClient;
import com.eltetix.aster.aftp.AftpConstants;
import com.eltetix.aster.aftp.AftpFile;
import com.eltetix.aster.aftp.AftpOpDoneCallback;
import com.eltetix.aster.aftp.AftpOpenDoneCallback;
import com.eltetix.aster.aftp.AftpWriteDoneCallback;
import com.eltetix.aster.aftp.Mode;
import com.eltetix.aster.net.EventDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class RemoteWriter extends Writer {
	private static final Logger Log = Logger.getLogger(RemoteWriter.class);
	/**
	 * Only the three-argument constructor sets this, so write and close need an instance built
	 * with an AFTP client.
	 */
	private AftpFile aftpFile_;

	public RemoteWriter(EventDriver ed) throws Exception {
		super(ed);
	}

	public RemoteWriter(EventDriver ed, AftpClient aftpClient,
			WriteParams params) throws Exception {

		super(ed);
		params.smoreObjectLocation().nodeIp();
		params.smoreObjectLocation().nodePort();
		aftpFile_ = new AftpFile(ed_, aftpClient, params.filepath());
	}

	/**
	 * Exposes a window of the source buffer, starting at offset_, as a chunk without copying it:
	 * size gives the window length and writeTo emits those bytes from the source's backing array.
	 * Every mutating or copying method is disabled.
	 */
	class SourceStreamWrapper extends ByteArrayOutputStream {
		private WriteParams.ByteArrayInputStreamWrapper in_;
		private int chunkSize_;
		private int size_;
		private int offset_;

		public SourceStreamWrapper(WriteParams.ByteArrayInputStreamWrapper in, int off,
				int chunkSize) throws IOException {
			in_ = in;
			offset_ = off;
			chunkSize_ = chunkSize;
			int avail = in_.available() - offset_;
			// The last chunk is shortened to what remains: with 1000 bytes available and a chunk
			// size of 512, offset 0 gives 512 and offset 512 gives 488.
			size_ = (avail < chunkSize_) ? avail : chunkSize_;
		}

		@Override
		public void reset() {
			throw new AssertionError("Not needed");
		}

		@Override
		public int size() {
			return size_;
		}

		@Override
		public byte[] toByteArray() {
			throw new AssertionError("Not needed");
		}

		@Override
		public void write(byte b[], int off, int len) {
			throw new AssertionError("Not needed");
		}

		@Override
		public void write(int b) {
			throw new AssertionError("Not needed");
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			out.write(in_.buffer(), offset_, size_);
		}
	}

	public void write(WriteParams params,
			DataOperationDoneCallback writeDoneCallback) throws Exception {
		long totalToWrite = params.size();
		int chunkSize = params.chunkSize();
		assert totalToWrite == params.source().available() : "total="
				+ totalToWrite + " available=" + params.source().available();
		// An empty source completes at once, without opening the file, by marking EOF and queuing
		// the caller's callback.
		if (0 >= params.source().available()) {
			params.eofIs(true);
            ed_.addEvent(writeDoneCallback);
			return;
		}

		if (!aftpFile_.isOpen()) { // Implicit open operation
			Log.debug("Performing an open before the actual writeNext call");
			// The callback records the nesting level of the loop entered below and tells the
			// driver to exit that loop when the open finishes.
			OpenDoneCallback openDoneCb = new OpenDoneCallback(ed_);
			aftpFile_.open(Mode.AFTP_RW, AftpConstants.OPEN_CREATE, openDoneCb);
			if (Log.isTraceEnabled()) {
				Log.trace("Entering loop for open()");
			}
			ed_.loop(); // Spin in the event loop until the open completes
			if (openDoneCb.getResult().isError()) {
				throw new Exception(
						"Implicit open failed before write. Cannot perform write",
						openDoneCb.getResult().exception());
			}
			Log.debug("Implicit open completed");
		}

		WriteDone chunkWriteDoneCb = new WriteDone(ed_, writeDoneCallback);
		chunkWriteDoneCb.writeParamsIs(params);
		// offset indexes the source buffer from zero, while writeOffset is the position in the
		// remote file starting at params.offset(); each chunk advances both by its size.
		long offset = 0;
		// write only until the source stream has been consumed
		long writeOffset = params.offset();
		while (offset < totalToWrite && 0 < params.source().available()) { // Call the Aftp layer to perform asynchronous writes
			if (Log.isTraceEnabled()) {
				Log.trace("write loop. offset=" + offset + " writeOffset="
						+ writeOffset);
			}
			SourceStreamWrapper dataChunk = new SourceStreamWrapper(
					params.source(), (int) offset, chunkSize);
			aftpFile_.writeNext(dataChunk, writeOffset, chunkWriteDoneCb);
			offset += dataChunk.size();
			writeOffset += dataChunk.size();
			assert offset <= totalToWrite : "offset=" + offset + " total="
					+ totalToWrite;
		}
		assert totalToWrite == offset : "total=" + totalToWrite + " offset="
				+ offset;
	}

	/**
	 * Blocks in a nested loop until the remote close completes, then rethrows any reported failure
	 * with its cause.
	 */
	public void close() throws Exception {
		AftpOpDoneCallback cb = new CloseDoneCallback(ed_);
		aftpFile_.close(cb);
		if (Log.isTraceEnabled()) {
			Log.trace("Entering loop for close()");
		}
		ed_.loop();
		if (cb.getResult().isError()) {
			throw new Exception("close failure:", cb.getResult().exception());
		}
	}

	/**
	 * writeParamsIs must be called before any chunk completes, because invoke and setBytesWritten
	 * both read writeParams_.
	 */
	public class WriteDone extends AftpWriteDoneCallback {
		private final EventDriver ed_;
		private WriteParams writeParams_;
		private DataOperationDoneCallback writeDoneCallback_;

		public WriteDone(EventDriver ed,
				DataOperationDoneCallback writeDoneCallback) {
			ed_ = ed;
			writeDoneCallback_ = writeDoneCallback;
		}

		@Override
		public Void invoke() throws IOException {
			boolean invokeCb = false;
			if (null == writeDoneCallback_) {
				return null;
			}
			try {
				if (this.getResult().isError()) {
					throw new SmoreException(this.getResult().exception());
				}
				// Example: 1000 bytes sent as 512 and 488. After the first completion the total is
				// 512 and nothing is queued; after the second it is 1000, so EOF is set and the
				// caller is notified.
				if (writeParams_.totalBytesWritten() >= writeParams_.size()) {
					if (Log.isTraceEnabled()) {
						Log.trace("EOF bytesWritten="
								+ writeParams_.totalBytesWritten());
					}
					writeParams_.eofIs(true);
					invokeCb = true;
				}
			} catch (Exception e) {
				Log.error("write failed:", e);
				SmoreError err = new SmoreError(e.getMessage());
				writeDoneCallback_.errorIs(err);
				invokeCb = true;
			}

			if (invokeCb) {
				ed_.addEvent(writeDoneCallback_);
				// Clearing the callback limits the notification to one; later chunk completions
				// return at the null check.
				writeDoneCallback_ = null;
			}
			return null;
		}

		public void writeParamsIs(WriteParams writeParams) {
			writeParams_ = writeParams;
		}

		@Override
		public void setBytesWritten(int bytesWritten) {
			// Locking on the shared WriteParams keeps concurrent completions from losing
			// increments in this read-then-write update.
			synchronized (writeParams_) {
				final long totalBytesWritten = writeParams_
						.totalBytesWritten();
				writeParams_
						.totalBytesWrittenIs(totalBytesWritten + bytesWritten);
			}
		}
	}

	private class OpenDoneCallback extends AftpOpenDoneCallback {
		private EventDriver ed_;
		private int nl_;

		public OpenDoneCallback(EventDriver ed) {
			ed_ = ed;
			nl_ = ed.nestingLevel() + 1;
		}

		@Override
		public Void invoke() {
			if (Log.isTraceEnabled()) {
				Log.trace("Exiting loop for open()");
			}
			ed_.makeLoopExit(nl_);
			return null;
		}
	}

	private class CloseDoneCallback extends AftpOpDoneCallback {
		private EventDriver ed_;
		private int nl_;

		public CloseDoneCallback(EventDriver ed) {
			ed_ = ed;
			nl_ = ed.nestingLevel() + 1;
		}

		public Void invoke() {
			if (Log.isTraceEnabled()) {
				Log.trace("Exiting loop for close()");
			}
			ed_.makeLoopExit(nl_);
			super.setResult(getResult());

			return null;
		}
	}
}
