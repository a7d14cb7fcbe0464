/*
 * Wraps a SmoreOpAgent built at construction from the event driver and Janus client, and forwards
 * object write, access, delete, group stat and node report calls to it. listObjects turns the
 * agent's ObjectInfo records into SmoreObject instances bound to this client. close releases the
 * agent and drops all references, so calls must come between construction and close.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.janus.JanusClient;
import com.eltetix.aster.net.EventDriver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SmoreClient implements Closeable {
	private static final Logger Log = Logger.getLogger(SmoreClient.class);
	private SmoreOpAgent smoreOpAgent_;
	private EventDriver ed_;
	private JanusClient janus_;

	/**
	 * Construction throws SmoreException if the agent cannot be built, so a constructed client
	 * always starts with an agent.
	 */
	public SmoreClient(EventDriver ed, JanusClient janus) throws Exception {
		ed_ = ed;
		janus_ = janus;
		initSmoreOperations();
	}

	// Invoked only through assert from finalize(); warns if this object
	// was not closed before being reclaimed by the garbage collector.
	private boolean finalizeAssertion() {
		if (null != smoreOpAgent_) {
			String msg = "This object was not explicitly closed";
			Log.warn(msg);
		}

		// Always true, so the assert itself never fails.
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		assert finalizeAssertion();
		close();
	}

	/**
	 * The null check makes repeated close calls, including the one from finalize, do nothing after
	 * the first.
	 */
	public void close() {
		if (null != smoreOpAgent_) {
			smoreOpAgent_.close();
			smoreOpAgent_ = null;
			janus_ = null;
			ed_ = null;
		}
	}

	public void beginWriteObject(SmoreObjectInfo obj,
			SmoreOpDoneCallback callback) throws IOException, Exception {
		smoreOpAgent_.beginWriteObject(obj, callback);
	}

	public void endWriteObject(SmoreObjectInfo obj,
			SmoreEndWriteCallback callback) throws IOException, Exception {
		smoreOpAgent_.endWriteObject(obj, callback);
	}
	
	public void accessObject(SmoreObjectInfo obj,
			SmoreOpDoneCallback callback) throws IOException, Exception {
		smoreOpAgent_.accessObject(obj, callback);
	}

	/**
	 * Each record becomes a new SmoreObject sharing this client and event driver; version,
	 * location and crc32 are copied only when flagged present, so absent fields stay unset. An
	 * empty agent list gives an empty result.
	 */
	public List<SmoreObject> listObjects(String groupId,
			boolean latestVersionOnly) throws Exception {

		List<ObjectInfo> objList = smoreOpAgent_.listObjects(groupId,
				latestVersionOnly);

		ArrayList<SmoreObject> result = new ArrayList<SmoreObject>(
				objList.size());
		for (ObjectInfo obj : objList) {
			SmoreObject smoreObj = new SmoreObject(ed_, this);
			smoreObj.groupIdIs(groupId);
			smoreObj.objectIdIs(obj.objectId());
			if (obj.versionExists()) {
				smoreObj.versionIs(obj.version());
			}
			if (obj.locationExists()) {
				SmoreObjectLocation smoreObjLocation = new SmoreObjectLocation(
						obj.location());
				smoreObj.smoreObjectLocationIs(smoreObjLocation);
			}
			if (obj.crc32Exists()) {
				smoreObj.crc32Is(obj.crc32());
			}
			result.add(smoreObj);
		}
		return result;
	}

	public void deleteObject(SmoreObjectInfo obj) throws Exception {
		smoreOpAgent_.deleteObject(obj);
	}

	public SmoreStatInfo statGroup(String groupId) throws Exception {
		// The address is passed as null, leaving its handling to the agent.
		return statGroup(groupId, null);
	}

	public SmoreStatInfo statGroup(String groupId, InetSocketAddress addr)
			throws Exception {
		StatInfo statInfo = smoreOpAgent_.statGroup(groupId, addr);
		return new SmoreStatInfo(statInfo, groupId);
	}

	/**
	 * Any failure is logged and reported as false instead of being thrown.
	 */
	public boolean reportObjectNode(SmoreObjectInfo obj) {
		try {
			smoreOpAgent_.reportObjectNode(obj);
			return true;
		} catch (Exception e) {
			Log.error("Failed to report on object", e);
			return false;
		}
	}

	private void initSmoreOperations() throws SmoreException {
		try {
			smoreOpAgent_ = new SmoreOpAgent(ed_, janus_);
		} catch (Exception e) {
			Log.warn("Failed to init smore ops: ", e);
			throw new SmoreException("Smore operations agent failure");
		}
	}
}
