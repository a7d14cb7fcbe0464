/*
 * Performs reads and writes for one caller by lazily creating a single Reader and a single Writer,
 * each local or remote depending on the object's location. Offsets in the parameters are rewritten
 * from object-relative to file-absolute before the reader or writer sees them. A remote agent
 * needs aftpClientIs called before its first operation, as DataClient does.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.aftp.AftpClient;
import com.eltetix.aster.net.EventDriver;

import java.io.IOException;

public class DataOpAgent {

	private EventDriver ed_ = null;

	private Reader reader = null;

	private Writer writer = null;

	private AftpClient aftpClient_;

	public DataOpAgent(EventDriver ed) {
		ed_ = ed;
	}

	public void aftpClientIs(AftpClient aftpClient) {
		aftpClient_ = aftpClient;
	}

	public void writeData(WriteParams params,
			DataOperationDoneCallback writeDoneCallback) throws Exception {
		params.filepathIs(params.smoreObjectLocation().filepath());
		// Overwrites params in place: a location offset of 4096 and a write offset of 100 become a
		// file offset of 4196.
		params.offsetIs(params.smoreObjectLocation().offset() + params.offset());
		initWriter(ed_, params);
		writer.write(params, writeDoneCallback);
	}

	public void readData(ReadParams params,
			DataOperationDoneCallback readDoneCallback) throws Exception {
		params.filepathIs(params.smoreObjectLocation().filepath());
		params.srcOffsetIs(params.srcOffset()
				+ params.smoreObjectLocation().offset());
		initReader(ed_, params);
		reader.read(params, readDoneCallback);
	}

	/**
	 * Clearing the field lets the next write create a fresh writer.
	 */
	public void closeWriter() throws Exception {
		if (null != writer) {
			writer.close();
			writer = null;
		}
	}

	public void closeReader() throws Exception {
		if (null != reader) {
			reader.close();
			reader = null;
		}
	}

	private void initWriter(EventDriver ed, WriteParams params)
			throws IOException, Exception {
		// The writer is created once, and later writes reuse it even if new params point
		// elsewhere, until closeWriter clears it.
		if (writer == null) {
			if (params.smoreObjectLocation().isLocal()) {
				writer = new LocalWriter(ed, params);
			} else {
				writer = new RemoteWriter(ed, aftpClient_, params);
			}
		}
	}

	private void initReader(EventDriver ed, ReadParams params)
			throws IOException, Exception {
		if (reader == null) {
			if (params.smoreObjectLocation().isLocal()) {
				reader = new LocalReader(ed, params);
			} else {
				reader = new RemoteReader(ed, aftpClient_, params);
			}
		}
	}
}
