/*
 * Holds two required non-negative ids, a statement id and a process id, and encodes them as a
 * length-prefixed body of tagged fields. Serialization reserves a length slot, writes tag 1 and
 * then tag 2, and records the body size in the shared length map. Deserialization walks tags until
 * the declared length is used up, skips unknown tags, and rejects input that lacks either tag.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class CancelQueryMsg extends ProtocolMessage {
	public CancelQueryMsg() { 
		reset();
	}
	public long curStatementId() {
		return curStatementId_;
	}
	/**
	 * Setting a value also marks it present. Serialization throws unless both setters have been
	 * called since the last reset().
	 */
	public void curStatementIdIs(long curStatementId) {
		this.curStatementIdExists_ = true;
		this.curStatementId_ = curStatementId;
	}
	public long queenProcessId() {
		return queenProcessId_;
	}
	public void queenProcessIdIs(long queenProcessId) {
		this.queenProcessIdExists_ = true;
		this.queenProcessId_ = queenProcessId;
	}
	@Override
	public void reset() {
		curStatementIdExists_ = false;
		curStatementId_ = 0;
		queenProcessIdExists_ = false;
		queenProcessId_ = 0;
	}
	@Override
	protected void serializeMessageType(ByteArrayOutputStream outputBuf,
			HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
		// Reserve space for the message length, filled in later
		int msgLenIndx = outputBuf.size();
		for (int i=0; i<4; i++)
			outputBuf.write((byte)0);

		short tag = 1;
		// curStatementId
		if (!curStatementIdExists_)
			throw new InvalidInput("curStatementId is required");
		
		serializeShort(tag, false, outputBuf);
		// Negative values are rejected before their bytes are written, so only ids of 0 and up
		// reach the wire.
		if (curStatementId_ < 0)
			throw new InvalidInput("curStatementId_ is negative");
		serializeLong(curStatementId_, true, outputBuf);
		tag = 2;
		// queenProcessId
		if (!queenProcessIdExists_)
			throw new InvalidInput("queenProcessId is required");
		
		serializeShort(tag, false, outputBuf);
		if (queenProcessId_ < 0)
			throw new InvalidInput("queenProcessId_ is negative");
		serializeLong(queenProcessId_, true, outputBuf);
		// The body length leaves out the four slot bytes. A slot reserved at offset 10 in a buffer
		// that ends at 40 gives 40 - 10 - 4 = 26.
		int msgLen = outputBuf.size() - msgLenIndx - 4;
		msgLenMap.put(msgLenIndx, msgLen);
	}
	@Override
	protected void deSerializeMessageType(ByteArrayInputStream inputBuf) throws InvalidInput {
		HashSet<Short> requiredTagsSeen = new HashSet<Short>();
		int msgLen = deSerializeInt(inputBuf, false, true);
		if (inputBuf.available() < msgLen)
			throw new InvalidInput();
		while (msgLen > 0) {
			short fieldTag = deSerializeShort(inputBuf, false, false);
			msgLen -= 2;
			// Bytes used by the value are measured from the stream's remaining count, so the loop
			// stays in step whatever size each value encoding takes.
			int savedDataSize = inputBuf.available();
			if (fieldTag == 1) {
				curStatementIdExists_ = true;
				requiredTagsSeen.add(fieldTag);
				curStatementId_ = deSerializeLong(inputBuf, true, false);
			}
			else if (fieldTag == 2) {
				queenProcessIdExists_ = true;
				requiredTagsSeen.add(fieldTag);
				queenProcessId_ = deSerializeLong(inputBuf, true, false);
			}
			else {
				int fieldLen = (int) deSerializeInt(inputBuf,
					false, false);
				if (fieldLen < 0)
					throw new InvalidInput();
				inputBuf.skip(fieldLen);
			}
			int bytesConsumed = savedDataSize - inputBuf.available();
			msgLen -= bytesConsumed;
		}
		if (msgLen < 0)
			throw new InvalidInput();
		// The set counts distinct tags, so tag 1 sent twice without tag 2 still fails.
		if (requiredTagsSeen.size() < 2)
			throw new InvalidInput();
	}
	// required field curStatementId
	private boolean curStatementIdExists_;
	private long curStatementId_;
	// required field queenProcessId
	private boolean queenProcessIdExists_;
	private long queenProcessId_;
}
