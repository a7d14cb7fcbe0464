/*
 * Holds a session description: username, auth token, queen IP, port and database name, plus
 * optional dfs, hive and hs2 tokens and a statement id. It converts that description to and from a
 * tagged binary message using the serialize and deserialize helpers inherited from
 * ProtocolMessage. Each value is paired with an exists flag. Setters raise the flag, reset()
 * lowers all of them, and each optional field can be cleared on its own. serializeMessageType
 * writes fields in tag order 1 to 9 behind a 4-byte length slot and fails if any of tags 1 to 5 is
 * unset. deSerializeMessageType accepts tags in any order, skips unknown ones and requires all
 * five required tags.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class SessionToken extends ProtocolMessage {
  /**
   * Each exists flag records whether its value was set or decoded. The serializer checks only the
   * flag, so an empty string with its flag raised is still written.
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
  private boolean hs2TokenExists_;
  private String hs2Token_;

  /**
   * Starts in the reset state: every string is empty, statementId is 0 and no field counts as
   * present.
   */
  public SessionToken() {
    reset();
  }

  public String username() {
    return username_;
  }
  
  public void usernameIs(String username) {
    usernameExists_ = true;
    username_ = username;
  }

  public String authToken() {
    return authToken_;
  }
  
  public void authTokenIs(String authToken) {
    authTokenExists_ = true;
    authToken_ = authToken;
  }

  public String queenIp() {
    return queenIp_;
  }
  
  public void queenIpIs(String queenIp) {
    queenIpExists_ = true;
    queenIp_ = queenIp;
  }

  public String port() {
    return port_;
  }
  
  public void portIs(String port) {
    portExists_ = true;
    port_ = port;
  }

  public String dbName() {
    return dbName_;
  }
  
  public void dbNameIs(String dbName) {
    dbNameExists_ = true;
    dbName_ = dbName;
  }

  public boolean dfsTokenExists() {
    return dfsTokenExists_;
  }

  /**
   * Optional fields can be cleared one at a time, which makes serializeMessageType omit their tag
   * again.
   */
  public void dfsTokenReset() {
    dfsTokenExists_ = false;
    dfsToken_ = "";
  }

  public String dfsToken() {
    return dfsToken_;
  }
  
  public void dfsTokenIs(String dfsToken) {
    dfsTokenExists_ = true;
    dfsToken_ = dfsToken;
  }

  public boolean hiveTokenExists() {
    return hiveTokenExists_;
  }

  public void hiveTokenReset() {
    hiveTokenExists_ = false;
    hiveToken_ = "";
  }

  public String hiveToken() {
    return hiveToken_;
  }
  
  public void hiveTokenIs(String hiveToken) {
    hiveTokenExists_ = true;
    hiveToken_ = hiveToken;
  }

  public boolean statementIdExists() {
    return statementIdExists_;
  }

  public void statementIdReset() {
    statementIdExists_ = false;
    statementId_ = 0;
  }

  public long statementId() {
    return statementId_;
  }
  
  public void statementIdIs(long statementId) {
    statementIdExists_ = true;
    statementId_ = statementId;
  }

  public boolean hs2TokenExists() {
    return hs2TokenExists_;
  }

  public void hs2TokenReset() {
    hs2TokenExists_ = false;
    hs2Token_ = "";
  }

  public String hs2Token() {
    return hs2Token_;
  }
  
  public void hs2TokenIs(String hs2Token) {
    hs2TokenExists_ = true;
    hs2Token_ = hs2Token;
  }

  /**
   * Returns every field to its unset state. deSerializeMessageType does not call this, so decoding
   * into a reused object keeps any optional values the new input lacks.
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
    statementId_ = 0;
    hs2TokenExists_ = false;
    hs2Token_ = "";
  }

  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
                                      HashMap<Integer, Integer> msgLenMap)
    throws InvalidInput {

    // reserve room for the message length, filled in later from msgLenMap
    int msgLenIndx = outputBuf.size();
    for (int i = 0; i < 4; i++) { outputBuf.write(0); }

    // When a required field is unset, the exception is thrown before its tag is written. The
    // length slot and earlier fields remain in outputBuf, and no msgLenMap entry is recorded.
    short tag = 1;
    if (!usernameExists_) {
      throw new InvalidInput("username is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(username_, true, outputBuf);

    tag = 2;
    if (!authTokenExists_) {
      throw new InvalidInput("authToken is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(authToken_, true, outputBuf);

    tag = 3;
    if (!queenIpExists_) {
      throw new InvalidInput("queenIp is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(queenIp_, true, outputBuf);

    tag = 4;
    if (!portExists_) {
      throw new InvalidInput("port is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(port_, true, outputBuf);

    tag = 5;
    if (!dbNameExists_) {
      throw new InvalidInput("dbName is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeString(dbName_, true, outputBuf);

    tag = 6;
    // Optional tags 6 to 9 are omitted entirely when their flag is down.
    if (dfsTokenExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(dfsToken_, true, outputBuf);
    }

    tag = 7;
    if (hiveTokenExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(hiveToken_, true, outputBuf);
    }

    tag = 8;
    if (statementIdExists_) {
      serializeShort(tag, false, outputBuf);
      // statementId is the only non-string field, so it is written with serializeLong and read
      // back with deSerializeLong.
      serializeLong(statementId_, true, outputBuf);
    }

    tag = 9;
    if (hs2TokenExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(hs2Token_, true, outputBuf);
    }

    // Counts the bytes written after the 4-byte slot. For example, if the slot starts at offset 10
    // and the buffer ends at 60, the body length is 60 - 10 - 4 = 46.
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
    throws InvalidInput {

    // Only tags 1 to 5 are added to this set. A repeated tag counts once, so the size reaches 5
    // only when every required field has appeared.
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();

    int savedDataSize;
    short fieldTag;
    int fieldLen;
    // msgLen starts as the declared body length and is reduced as each field is consumed.
    int msgLen = deSerializeInt(inputBuf, false, true);

    // Rejects a declared length larger than the bytes left in the stream, before any field is
    // read.
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }

    while (msgLen > 0) {
      // The 2-byte tag is subtracted from msgLen here. The field body is subtracted later,
      // measured by how much available() shrank while it was read.
      fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      // A repeated tag overwrites the value read earlier.
      if (fieldTag == 1) {
        usernameExists_ = true;
        requiredTagsSeen.add(fieldTag);
        username_ = deSerializeString(inputBuf, true, true);
      } else  if (fieldTag == 2) {
        authTokenExists_ = true;
        requiredTagsSeen.add(fieldTag);
        authToken_ = deSerializeString(inputBuf, true, true);
      } else  if (fieldTag == 3) {
        queenIpExists_ = true;
        requiredTagsSeen.add(fieldTag);
        queenIp_ = deSerializeString(inputBuf, true, true);
      } else  if (fieldTag == 4) {
        portExists_ = true;
        requiredTagsSeen.add(fieldTag);
        port_ = deSerializeString(inputBuf, true, true);
      } else  if (fieldTag == 5) {
        dbNameExists_ = true;
        requiredTagsSeen.add(fieldTag);
        dbName_ = deSerializeString(inputBuf, true, true);
      } else  if (fieldTag == 6) {
        dfsTokenExists_ = true;
        dfsToken_ = deSerializeString(inputBuf, true, true);
      } else  if (fieldTag == 7) {
        hiveTokenExists_ = true;
        hiveToken_ = deSerializeString(inputBuf, true, true);
      } else  if (fieldTag == 8) {
        statementIdExists_ = true;
        statementId_ = deSerializeLong(inputBuf, true, true);
      } else  if (fieldTag == 9) {
        hs2TokenExists_ = true;
        hs2Token_ = deSerializeString(inputBuf, true, true);
      } else {
        // unknown field: skip it by its length prefix
        fieldLen = deSerializeInt(inputBuf, false, false);
        // A negative length is refused. ByteArrayInputStream.skip stops at the end of the data,
        // and the available() difference below charges only the bytes actually skipped.
        if (fieldLen < 0) { throw new InvalidInput(); }
        inputBuf.skip(fieldLen);
      }
      // Example: with msgLen 20, a 2-byte tag followed by a field read that consumes 8 bytes
      // leaves msgLen at 10.
      msgLen -= savedDataSize - inputBuf.available();
    }
    // A negative remainder means the last field extended past the declared length.
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    if (requiredTagsSeen.size() < 5) {
      throw new InvalidInput();
    }
  }
}
