/*
 * Routes read and write requests to a DataOpAgent, and first attaches a network client whenever
 * the object's location is not local. Clients are cached per node address and port, so repeated
 * operations to the same node share one started session. close shuts every cached client and
 * clears the event driver, which is the marker isClosed checks. finalize also closes, and with
 * assertions enabled it first logs a warning if the object was never closed.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.aftp.AftpClient;
import com.eltetix.aster.net.EventDriver;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DataClient {
	private static Logger Log = Logger.getLogger(DataClient.class);

	private HashMap<String, AftpClient> aftpClientMap_;

	private EventDriver ed_;

	public DataClient(EventDriver ed) throws Exception {
		ed_ = ed;
		aftpClientMap_ = new HashMap<String, AftpClient>();
	}

	/**
	 * A null event driver is the only closed marker: the constructor sets it and close clears it.
	 */
	private boolean isClosed() {
		return (ed_ == null);
	}

	/**
	 * Closes all aftp clients associated with this object
	 */
	public void close() {
		if (!isClosed()) {
			Log.trace("Closing all aftp clients");
			for (AftpClient client : aftpClientMap_.values()) {
				client.close();
			}
			aftpClientMap_.clear();
			aftpClientMap_ = null;
			ed_ = null;
		}
	}

	/**
	 * Runs only inside an assert, so the warning appears only when assertions are enabled.
	 * Returning true keeps the assert itself from failing.
	 */
	@SuppressWarnings("deprecation")
	private boolean finalizeAssertion() {
		if (!isClosed()) {
			String msg = "This object was not explicitly closed";
			Log.warn(msg);
		}
		return true; // Always return true
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		assert (this.finalizeAssertion());
		close();
	}

	/**
	 * Writes data to local or remote blob store
	 * 
	 * @param dataOpAgent
	 * @param params
	 * @param writeDoneCallback
	 * @throws IOException
	 * @throws Exception
	 */
	public void writeData(DataOpAgent dataOpAgent, WriteParams params,
			DataOperationDoneCallback writeDoneCallback) throws IOException,
			Exception {

		// Local locations need no client, because the agent chooses a local writer from the
		// location itself.
		if (!params.smoreObjectLocation().isLocal()) {
			AftpClient aftpClient = getAftpClient(ed_, params.smoreObjectLocation().nodeIp(),
					params.smoreObjectLocation().nodePort());
			if (aftpClient == null) {
                throw new SmoreRetryOperationException(
                        "Another start session in progress. Retry");
            }
			dataOpAgent.aftpClientIs(aftpClient);
		}

		dataOpAgent.writeData(params, writeDoneCallback);
	}

	/**
	 * Reads data from blob store
	 * 
	 * @param dataOpAgent
	 * @param params
	 * @param readDoneCallback
	 * @throws IOException
	 * @throws Exception
	 */
	public void readData(DataOpAgent dataOpAgent, ReadParams params,
			DataOperationDoneCallback readDoneCallback) throws IOException,
			Exception {
		if (!params.smoreObjectLocation().isLocal()) {
			AftpClient aftpClient = getAftpClient(ed_, params.smoreObjectLocation().nodeIp(),
					params.smoreObjectLocation().nodePort());
			dataOpAgent.aftpClientIs(aftpClient);
		}

		dataOpAgent.readData(params, readDoneCallback);
	}

	/**
	 * Closes the writer
	 * 
	 * @param dataOpAgent
	 * @throws Exception
	 */
	public void closeWriter(DataOpAgent dataOpAgent) throws Exception {
		dataOpAgent.closeWriter();
	}

	/**
	 * Closes the reader
	 * 
	 * @param dataOpAgent
	 * @throws Exception
	 */
	public void closeReader(DataOpAgent dataOpAgent) throws Exception {
		dataOpAgent.closeReader();
	}
	
	public void clean() throws Exception {
	}

	/**
	 * Synchronized so that two callers asking for the same node do not both start a session. The
	 * session is started before the client is stored, so if startSession throws, nothing is cached
	 * and the next call tries again.
	 */
	private synchronized AftpClient getAftpClient(EventDriver ed,
			String nodeIp, short nodePort) throws Exception {
		String key = getKey(nodeIp, nodePort);
		AftpClient client = null;

		client = aftpClientMap_.get(key);
		if (null == client) {
			if (Log.isDebugEnabled()) {
				Log.debug("Starting a new aftp session to '" + key + "'");
			}
			client = new AftpClient();
			AftpClient.Params aftpParams = new AftpClient.Params(ed, nodeIp,
					nodePort);
			client.paramsIs(aftpParams);
			client.startSession();
			aftpClientMap_.put(key, client);
		}
		assert (null != client);
		return client;
	}

	/**
	 * Joins the ip and port with a colon, so each ip and port pair maps to exactly one cached
	 * client.
	 */
	private static String getKey(String nodeIp, short nodePort) {
		StringBuffer sb = new StringBuffer();
		sb.append(nodeIp);
		sb.append(":");
		sb.append(nodePort);
		return sb.toString();
	}
}
