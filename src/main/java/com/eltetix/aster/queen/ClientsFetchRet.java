/*
 * Holds one fetch reply as a set of optional fields, each paired with a presence flag, plus a list
 * of row strings. It converts the reply to and from a tagged binary layout through the
 * ProtocolMessage serialize hooks. Setters named ...Is and errInfoMutable set a field's flag,
 * ...Reset clears it, and only flagged fields and non-empty rows are written, each after its
 * numeric tag. Deserialization reads tag after tag within a declared length, filling the same
 * fields and flags, and skips tags it does not recognise.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ClientsFetchRet extends ProtocolMessage {

  /**
   * Each ...Exists_ flag decides whether its value is written by serializeMessageType; the value
   * beside it keeps its reset default while the flag is false.
   */
  private boolean errInfoExists_;
  private ClientsErrorInfo errInfo_;
  /**
   * Has no presence flag: an empty list means no tag 2 is written, and each element is written as
   * its own tag 2 entry, in list order.
   */
  private Vector<String> rows_;
  private boolean endOfDataExists_;
  private boolean endOfData_;
  private boolean rowDescExists_;
  private String rowDesc_;
  private boolean commandStatusExists_;
  private String commandStatus_;
  private boolean encTypeExists_;
  private ResultEncodingType encType_;
  private boolean isMsgCompressedExists_;
  private boolean isMsgCompressed_;
  private boolean fetchMsgLengthExists_;
  private int fetchMsgLength_;
  
  public ClientsFetchRet() {
    reset();
  }

  public boolean errInfoExists() {
    return errInfoExists_;
  }
  public void errInfoReset() {
    errInfoExists_ = false;
    errInfo_ = null;
  }
  public ClientsErrorInfo errInfo() {
    return errInfo_;
  }
  // Calling this method implicitly sets exists bit for errInfo
  public ClientsErrorInfo errInfoMutable() {
    errInfoExists_ = true;
    // The nested object is created only on first use, so repeated calls and tag 1 during parsing
    // fill the same instance.
    if (errInfo_ == null) {
    errInfo_ = new ClientsErrorInfo();
    }
    return errInfo_;
  }
  public Vector<String> rows() {
    return rows_;
  }
  /**
   * Returns the same live Vector as rows(); adding to it is how rows are set, since there is no
   * rowsIs.
   */
  public Vector<String> rowsMutable() {
    return rows_;
  }
  public boolean endOfDataExists() {
    return endOfDataExists_;
  }
  public void endOfDataReset() {
    endOfDataExists_ = false;
    endOfData_ = false;
  }
  public boolean endOfData() {
    return endOfData_;
  }
  public void endOfDataIs(boolean endOfData) {
    endOfDataExists_ = true;
    endOfData_ = endOfData;
  }
  public boolean rowDescExists() {
    return rowDescExists_;
  }
  public void rowDescReset() {
    rowDescExists_ = false;
    rowDesc_ = "";
  }
  public String rowDesc() {
    return rowDesc_;
  }
  public void rowDescIs(String rowDesc) {
    rowDescExists_ = true;
    rowDesc_ = rowDesc;
  }
  public boolean commandStatusExists() {
    return commandStatusExists_;
  }
  public void commandStatusReset() {
    commandStatusExists_ = false;
    commandStatus_ = "";
  }
  public String commandStatus() {
    return commandStatus_;
  }
  public void commandStatusIs(String commandStatus) {
    commandStatusExists_ = true;
    commandStatus_ = commandStatus;
  }
  public boolean encTypeExists() {
    return encTypeExists_;
  }
  public void encTypeReset() {
    encTypeExists_ = false;
    encType_ = ResultEncodingType.PG_TEXT;
  }
  public ResultEncodingType encType() {
    return encType_;
  }
  public void encTypeIs(ResultEncodingType encType) {
    encTypeExists_ = true;
    encType_ = encType;
  }
  public boolean isMsgCompressedExists() {
    return isMsgCompressedExists_;
  }
  public void isMsgCompressedReset() {
    isMsgCompressedExists_ = false;
    isMsgCompressed_ = false;
  }
  public boolean isMsgCompressed() {
    return isMsgCompressed_;
  }
  public void isMsgCompressedIs(boolean isMsgCompressed) {
    isMsgCompressedExists_ = true;
    isMsgCompressed_ = isMsgCompressed;
  }
  public boolean fetchMsgLengthExists() {
    return fetchMsgLengthExists_;
  }
  public void fetchMsgLengthReset() {
    fetchMsgLengthExists_ = false;
    fetchMsgLength_ = 0;
  }
  public int fetchMsgLength() {
    return fetchMsgLength_;
  }
  public void fetchMsgLengthIs(int fetchMsgLength) {
    fetchMsgLengthExists_ = true;
    fetchMsgLength_ = fetchMsgLength;
  }

  
  @Override
  public void reset() {
    errInfoExists_ = false;
    errInfo_ = null;
    // A new Vector rather than clear(), so a list obtained earlier from rows() is detached, and
    // later edits to it no longer reach this message.
    rows_ = new Vector<String>();
    endOfDataExists_ = false;
    endOfData_ = false;
    rowDescExists_ = false;
    rowDesc_ = "";
    commandStatusExists_ = false;
    commandStatus_ = "";
    encTypeExists_ = false;
    encType_ = ResultEncodingType.PG_TEXT;
    isMsgCompressedExists_ = false;
    isMsgCompressed_ = false;
    fetchMsgLengthExists_ = false;
    fetchMsgLength_ = 0;
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    // Offset of the 4-byte length slot; the body length is measured from just after it.
    int msgLenIndx = outputBuf.size();
    for (int i=0; i<4; i++) {
      // This value is filled in later.
      outputBuf.write(0);
    }
    short tag = 1;
    if (errInfoExists_) {
      serializeShort(tag, false, outputBuf);
      errInfo_.serializeMessageType(outputBuf, msgLenMap);
    }

    tag = 2;
    if (rows_.size() > 0) {
      for (int i = 0; i < rows_.size(); i++) {
	serializeShort(tag, false, outputBuf);
	serializeString(rows_.get(i), true, outputBuf);
      }
    }

    tag = 3;
    if (endOfDataExists_) {
      serializeShort(tag, false, outputBuf);
      serializeBoolean(endOfData_, true, outputBuf);
    }
    tag = 4;
    if (rowDescExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(rowDesc_, true, outputBuf);
    }
    tag = 5;
    if (commandStatusExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(commandStatus_, true, outputBuf);
    }
    tag = 6;
    if (encTypeExists_) {
      serializeShort(tag, false, outputBuf);
      // Written as the enum ordinal, so reordering the ResultEncodingType constants changes the
      // values on the wire.
      serializeInt(encType_.ordinal(), true, outputBuf);
    }
    tag = 7;
    if (isMsgCompressedExists_) {
      serializeShort(tag, false, outputBuf);
      serializeBoolean(isMsgCompressed_, true, outputBuf);
    }
    tag = 8;
    if (fetchMsgLengthExists_) {
      serializeShort(tag, false, outputBuf);
      if (fetchMsgLength_ < 0) {
        throw new InvalidInput("fetchMsgLength_ is negative");
      }
      serializeInt(fetchMsgLength_, true, outputBuf);
    }
    // Example: a slot at offset 10 and a buffer size of 30 after the last field give msgLen 30 -
    // 10 - 4 = 16, stored under key 10.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    // Declared byte count of the fields that follow; it is refused below if the stream holds fewer
    // bytes than that.
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    int savedDataSize;
    // msgLen counts down by 2 for each tag and then by the bytes the field consumed, taken from
    // the drop in available(). Example: msgLen 12, the tag leaves 10, a field using 6 leaves 4,
    // and the loop goes on.
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
	errInfoExists_ = true;
	// Goes through errInfoMutable so an existing nested object is reused and parsed in place.
	ClientsErrorInfo errInfo = errInfoMutable();
	errInfo.deSerializeMessageType(inputBuf);
      } else if (fieldTag == 2) {
	String val = deSerializeString(inputBuf, true, true);
	// Appended, not replaced: each tag 2 adds one row after whatever rows_ already holds.
	rows_.add(val);
      } else if (fieldTag == 3) {
	endOfDataExists_ = true;
	endOfData_ = deSerializeBoolean(inputBuf, true, true);
      } else if (fieldTag == 4) {
	rowDescExists_ = true;
	rowDesc_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 5) {
	commandStatusExists_ = true;
	commandStatus_ = deSerializeString(inputBuf, true, true);
      } else if (fieldTag == 6) {
	encTypeExists_ = true;
	int encTypeValue = deSerializeInt(inputBuf, true, false);
	// Guards the ordinal lookup against values past the last constant; a value equal to the
	// constant count is refused.
	if (encTypeValue >= ResultEncodingType.values().length) {
         throw new InvalidInput();
	}
	encType_ = ResultEncodingType.values()[encTypeValue];
      } else if (fieldTag == 7) {
	isMsgCompressedExists_ = true;
	isMsgCompressed_ = deSerializeBoolean(inputBuf, true, true);
      } else if (fieldTag == 8) {
	fetchMsgLengthExists_ = true;
	fetchMsgLength_ = deSerializeInt(inputBuf, true, false);
      } else {
	// Unknown tag: an int length follows, and that many bytes are skipped so later known tags can
	// still be read.
	int fieldLen = deSerializeInt(inputBuf, false, false);
	if (fieldLen<0) {
	  throw new InvalidInput();
	}
	inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());

    }
    // A negative remainder means the last field ran past the declared length.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    if (requiredTagsSeen.size() < 0) {
      throw new InvalidInput();
    }
  }

}
