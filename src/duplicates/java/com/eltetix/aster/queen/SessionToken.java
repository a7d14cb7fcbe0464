/*
 * Holds a session's user, auth token, queen IP, port and database name, plus optional tokens and a
 * statement id, as a protocol message that it writes to and reads from a byte stream. Each value
 * has a flag that its setter turns on. Serialization writes the fields in id order 1 to 8, each as
 * a short id followed by the value, and refuses to write if any of the first five is unset.
 * Deserialization walks a length-prefixed body, filling fields by id and skipping ids it does not
 * know.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class SessionToken extends ProtocolMessage {
	/**
	 * Each value field is paired with a flag saying whether it was set. Serialization reads the
	 * flag, not the value, so an empty string that was set through its setter still counts as
	 * present.
	 */
	private boolean usernameExists_;
	private String username_;
	private boolean authTokenExists_;
	private String authToken_;
	private boolean queenIpExists_;
	private String queenIp_;
	private boolean portExists_;
	private String port_;
	private boolean dbNameExists_;
	private String dbName_;
	private boolean dfsTokenExists_;
	private String dfsToken_;
	private boolean hiveTokenExists_;
	private String hiveToken_;
	private boolean statementIdExists_;
	private long statementId_;

	/**
	 * Starts with every flag false, strings empty and the statement id zero, so the five required
	 * fields must be set before serializing.
	 */
	public SessionToken() {
		reset();
	}

	public String username() {
		return this.username_;
	}

	public void usernameIs(String val) {
		usernameExists_ = true;
		username_ = val;
	}

	public String authToken() {
		return this.authToken_;
	}

	public void authTokenIs(String val) {
		authTokenExists_ = true;
		authToken_ = val;
	}

	public String queenIp() {
		return this.queenIp_;
	}

	public void queenIpIs(String val) {
		queenIpExists_ = true;
		queenIp_ = val;
	}

	public String port() {
		return this.port_;
	}

	public void portIs(String val) {
		portExists_ = true;
		port_ = val;
	}

	public String dbName() {
		return this.dbName_;
	}

	public void dbNameIs(String val) {
		dbNameExists_ = true;
		dbName_ = val;
	}

	public boolean dfsTokenExists() {
		return this.dfsTokenExists_;
	}

	/**
	 * Clearing the flag drops field 6 from the next serialization, and emptying the value keeps
	 * the getter from returning the old token.
	 */
	public void dfsTokenReset() {
		dfsTokenExists_ = false;
		dfsToken_ = "";
	}

	public String dfsToken() {
		return this.dfsToken_;
	}

	public void dfsTokenIs(String val) {
		dfsTokenExists_ = true;
		dfsToken_ = val;
	}

	public boolean hiveTokenExists() {
		return this.hiveTokenExists_;
	}

	public void hiveTokenReset() {
		hiveTokenExists_ = false;
		hiveToken_ = "";
	}

	public String hiveToken() {
		return this.hiveToken_;
	}

	public void hiveTokenIs(String val) {
		hiveTokenExists_ = true;
		hiveToken_ = val;
	}

	public boolean statementIdExists() {
		return this.statementIdExists_;
	}

	public void statementIdReset() {
		statementIdExists_ = false;
		statementId_ = 0L;
	}

	public long statementId() {
		return this.statementId_;
	}

	public void statementIdIs(long val) {
		statementIdExists_ = true;
		statementId_ = val;
	}

	/**
	 * Returns the object to its constructed state. Deserialization does not call this, so fields
	 * absent from the input keep the values and flags they had before.
	 */
	public void reset() {
		usernameExists_ = false;
		username_ = "";
		authTokenExists_ = false;
		authToken_ = "";
		queenIpExists_ = false;
		queenIp_ = "";
		portExists_ = false;
		port_ = "";
		dbNameExists_ = false;
		dbName_ = "";
		dfsTokenExists_ = false;
		dfsToken_ = "";
		hiveTokenExists_ = false;
		hiveToken_ = "";
		statementIdExists_ = false;
		statementId_ = 0L;
	}

	protected void serializeMessageType(ByteArrayOutputStream bos, HashMap<Integer, Integer> map) throws ProtocolMessage.InvalidInput {
		// Remembers where this message starts in the shared stream, then writes four zero bytes as
		// room for the body length; this method does not fill them in.
		int start_size = bos.size();
		for(int i = 0; i < 4; i++) {
			bos.write(0);
		}

		short id = 1;
		// Fields 1 to 5 are required. A missing one throws InvalidInput, and the bytes already
		// written for earlier fields stay in the stream.
		if (!this.usernameExists_) {
			throw new ProtocolMessage.InvalidInput("username is required");
		} else {
			serializeShort(id, false, bos);
			serializeString(this.username_, true, bos);
			id = 2;
			if (!this.authTokenExists_) {
				throw new ProtocolMessage.InvalidInput("authToken is required");
			} else {
				serializeShort(id, false, bos);
				serializeString(this.authToken_, true, bos);
				id = 3;
				if (!this.queenIpExists_) {
					throw new ProtocolMessage.InvalidInput("queenIp is required");
				} else {
					serializeShort(id, false, bos);
					serializeString(this.queenIp_, true, bos);
					id = 4;
					if (!this.portExists_) {
						throw new ProtocolMessage.InvalidInput("port is required");
					} else {
						serializeShort(id, false, bos);
						serializeString(this.port_, true, bos);
						id = 5;
						if (!this.dbNameExists_) {
							throw new ProtocolMessage.InvalidInput("dbName is required");
						} else {
							serializeShort(id, false, bos);
							serializeString(this.dbName_, true, bos);
							id = 6;
							// Fields 6 to 8 are written only when their flags are set; otherwise a
							// reader sees them as absent.
							if (this.dfsTokenExists_) {
								serializeShort(id, false, bos);
								serializeString(this.dfsToken_, true, bos);
							}

							id = 7;
							if (this.hiveTokenExists_) {
								serializeShort(id, false, bos);
								serializeString(this.hiveToken_, true, bos);
							}

							id = 8;
							if (this.statementIdExists_) {
								serializeShort(id, false, bos);
								serializeLong(this.statementId_, true, bos);
							}

							// Body size leaves out the four reserved bytes. A message starting at
							// offset 10 and ending at 60 gives 60 - 10 - 4 = 46.
							int body_size = bos.size() - start_size - 4;
							// Records the body size under the offset of the reserved length bytes,
							// so several messages in one stream get separate entries.
							map.put(Integer.valueOf(start_size), Integer.valueOf(body_size));
						}
					}
				}
			}
		}
	}

	/**
	 * Reads a body length, then consumes fields until that many bytes are used. It counts the
	 * bytes actually taken from the stream rather than trusting the sizes the fields declare.
	 */
	protected void deSerializeMessageType(ByteArrayInputStream bis) throws ProtocolMessage.InvalidInput {
		// Collects the ids of required fields that were seen. A repeated id is stored once, so a
		// duplicate neither counts twice nor fails, and its last value wins.
		HashSet deserialized_fields = new HashSet();
		int len = deSerializeInt(bis, false, true);
		// Rejects a declared length larger than the bytes left in the stream before any field is
		// read.
		if (bis.available() < len) {
			throw new ProtocolMessage.InvalidInput();
		} else {
			while(len > 0) {
				short field_id = deSerializeShort(bis, false, false);
				len -= 2;
				// The bytes a value consumed are measured as the drop in available(), so no field
				// type needs a fixed size here; the 2-byte id was already subtracted.
				int old_available = bis.available();
				if (field_id == 1) {
					this.usernameExists_ = true;
					deserialized_fields.add(Short.valueOf(field_id));
					this.username_ = deSerializeString(bis, true, true);
				} else if (field_id == 2) {
					this.authTokenExists_ = true;
					deserialized_fields.add(Short.valueOf(field_id));
					this.authToken_ = deSerializeString(bis, true, true);
				} else if (field_id == 3) {
					this.queenIpExists_ = true;
					deserialized_fields.add(Short.valueOf(field_id));
					this.queenIp_ = deSerializeString(bis, true, true);
				} else if (field_id == 4) {
					this.portExists_ = true;
					deserialized_fields.add(Short.valueOf(field_id));
					this.port_ = deSerializeString(bis, true, true);
				} else if (field_id == 5) {
					this.dbNameExists_ = true;
					deserialized_fields.add(Short.valueOf(field_id));
					this.dbName_ = deSerializeString(bis, true, true);
				} else if (field_id == 6) {
					// Optional fields are not added to the set, so only ids 1 to 5 count toward
					// the required total of five.
					this.dfsTokenExists_ = true;
					this.dfsToken_ = deSerializeString(bis, true, true);
				} else if (field_id == 7) {
					this.hiveTokenExists_ = true;
					this.hiveToken_ = deSerializeString(bis, true, true);
				} else if (field_id == 8) {
					this.statementIdExists_ = true;
					this.statementId_ = deSerializeLong(bis, true, true);
				} else {
					// An unknown id is read as an int length prefix followed by that many bytes,
					// which are skipped, so a body containing ids beyond 8 still parses. The
					// prefix is counted in the consumed bytes.
					int length = deSerializeInt(bis, false, false);
					if (length < 0) {
						throw new ProtocolMessage.InvalidInput();
					}

					bis.skip((long)length);
				}

				// Example: with len 20, reading an id leaves 18, and a string value taking 8 bytes
				// leaves 10. The loop stops once len reaches zero or below.
				len -= old_available - bis.available();
			}

			// A negative remainder means the last field ran past the declared body length.
			if (len < 0) {
				throw new ProtocolMessage.InvalidInput();
			} else if (deserialized_fields.size() < 5) {
				throw new ProtocolMessage.InvalidInput();
			}
		}
	}
}
