/*
 * Describes one statement parameter (mode, type, size, nullability, position and an optional name)
 * and converts it to and from the tagged binary layout used by ProtocolMessage. Tags 1 to 5 are
 * required. serializeMessageType throws InvalidInput naming the first of them whose flag is unset,
 * and deSerializeMessageType throws unless all five distinct tags appeared. The ...Is setters mark
 * a field as present; only the name has an exists query and a reset.
 */
package com.eltetix.aster.queen;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class ClientsParameter extends ProtocolMessage {

  private boolean paramModeExists_;
  private ParameterMode paramMode_;
  private boolean paramTypeExists_;
  private int paramType_;
  private boolean paramSizeExists_;
  private int paramSize_;
  private boolean paramNullableExists_;
  private boolean paramNullable_;
  private boolean paramPositionExists_;
  private int paramPosition_;
  private boolean paramNameExists_;
  private String paramName_;
  
  public ClientsParameter() {
    reset();
  }

  /**
   * Sent as its ordinal, 0 for PARAMETER_MODE_INPUT up to 3 for PARAMETER_MODE_UNKNOWN, so
   * constant order is part of the wire format.
   */
  public enum ParameterMode {
    PARAMETER_MODE_INPUT,
    PARAMETER_MODE_OUTPUT,
    PARAMETER_MODE_INPUT_OUTPUT,
    PARAMETER_MODE_UNKNOWN
  }

  public ParameterMode paramMode() {
    return paramMode_;
  }
  public void paramModeIs(ParameterMode paramMode) {
    paramModeExists_ = true;
    paramMode_ = paramMode;
  }
  public int paramType() {
    return paramType_;
  }
  public void paramTypeIs(int paramType) {
    paramTypeExists_ = true;
    paramType_ = paramType;
  }
  public int paramSize() {
    return paramSize_;
  }
  public void paramSizeIs(int paramSize) {
    paramSizeExists_ = true;
    paramSize_ = paramSize;
  }
  public boolean paramNullable() {
    return paramNullable_;
  }
  public void paramNullableIs(boolean paramNullable) {
    paramNullableExists_ = true;
    paramNullable_ = paramNullable;
  }
  public int paramPosition() {
    return paramPosition_;
  }
  public void paramPositionIs(int paramPosition) {
    paramPositionExists_ = true;
    paramPosition_ = paramPosition;
  }
  public boolean paramNameExists() {
    return paramNameExists_;
  }
  public void paramNameReset() {
    paramNameExists_ = false;
    paramName_ = "";
  }
  public String paramName() {
    return paramName_;
  }
  public void paramNameIs(String paramName) {
    paramNameExists_ = true;
    paramName_ = paramName;
  }
  
  @Override
  public void reset() {
    paramModeExists_ = false;
    // Defaults to the first constant, PARAMETER_MODE_INPUT, but leaves the flag false, so
    // serialization still demands an explicit paramModeIs.
    paramMode_ = ParameterMode.values()[0];
    paramTypeExists_ = false;
    paramType_ = 0;
    paramSizeExists_ = false;
    paramSize_ = 0;
    paramNullableExists_ = false;
    paramNullable_ = false;
    paramPositionExists_ = false;
    paramPosition_ = 0;
    paramNameExists_ = false;
    paramName_ = "";
  }

  @Override
  protected void serializeMessageType(ByteArrayOutputStream outputBuf,
      HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
    int msgLenIndx = outputBuf.size();
    for (int i=0; i<4; i++) {
      // This value is filled in later.
      outputBuf.write(0);
    }
    short tag = 1;
    // Each required field is checked before its tag is written; the 4-byte slot and any earlier
    // fields are already in outputBuf when a later check throws.
    if (!paramModeExists_) {
      throw new InvalidInput("paramMode is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeInt(paramMode_.ordinal(), true, outputBuf);
    tag = 2;
    if (!paramTypeExists_) {
      throw new InvalidInput("paramType is required");
    }
    serializeShort(tag, false, outputBuf);
    // Type and position must be zero or more; size has no such check and may be negative.
    if (paramType_ < 0) {
      throw new InvalidInput("paramType_ is negative");
    }
    serializeInt(paramType_, true, outputBuf);
    tag = 3;
    if (!paramSizeExists_) {
      throw new InvalidInput("paramSize is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeInt(paramSize_, true, outputBuf);
    tag = 4;
    if (!paramNullableExists_) {
      throw new InvalidInput("paramNullable is required");
    }
    serializeShort(tag, false, outputBuf);
    serializeBoolean(paramNullable_, true, outputBuf);
    tag = 5;
    if (!paramPositionExists_) {
      throw new InvalidInput("paramPosition is required");
    }
    serializeShort(tag, false, outputBuf);
    if (paramPosition_ < 0) {
      throw new InvalidInput("paramPosition_ is negative");
    }
    serializeInt(paramPosition_, true, outputBuf);
    tag = 6;
    if (paramNameExists_) {
      serializeShort(tag, false, outputBuf);
      serializeString(paramName_, true, outputBuf);
    }
    int msgLen = outputBuf.size() - msgLenIndx - 4;
    msgLenMap.put(msgLenIndx, msgLen);
  }

  @Override
  protected void deSerializeMessageType(ByteArrayInputStream inputBuf)
      throws InvalidInput {
    // Collects tags 1 to 5 as they are read; being a set, it counts a repeated tag once toward the
    // five needed.
    HashSet<Short> requiredTagsSeen = new HashSet<Short>();
    int msgLen = deSerializeInt(inputBuf, false, true);
    if (inputBuf.available() < msgLen) {
      throw new InvalidInput();
    }
    int savedDataSize;
    while (msgLen > 0) {
      short fieldTag = deSerializeShort(inputBuf, false, false);
      msgLen -= 2;
      savedDataSize = inputBuf.available();
      if (fieldTag == 1) {
	paramModeExists_ = true;
	requiredTagsSeen.add(fieldTag);
	 int paramModeValue = deSerializeInt(inputBuf, true, false);
	 // Example: 2 maps to PARAMETER_MODE_INPUT_OUTPUT, while 4 or more is refused.
	 if (paramModeValue >= ParameterMode.values().length) {
          throw new InvalidInput();
	 }
	 paramMode_ = ParameterMode.values()[paramModeValue];
      } else if (fieldTag == 2) {
	paramTypeExists_ = true;
	requiredTagsSeen.add(fieldTag);
	paramType_ = deSerializeInt(inputBuf, true, false);
      } else if (fieldTag == 3) {
	paramSizeExists_ = true;
	requiredTagsSeen.add(fieldTag);
	paramSize_ = deSerializeInt(inputBuf, true, true);
      } else if (fieldTag == 4) {
	paramNullableExists_ = true;
	requiredTagsSeen.add(fieldTag);
	paramNullable_ = deSerializeBoolean(inputBuf, true, true);
      } else if (fieldTag == 5) {
	paramPositionExists_ = true;
	requiredTagsSeen.add(fieldTag);
	paramPosition_ = deSerializeInt(inputBuf, true, false);
      } else if (fieldTag == 6) {
	// Optional, so it is not added to requiredTagsSeen.
	paramNameExists_ = true;
	paramName_ = deSerializeString(inputBuf, true, true);
      } else {
	int fieldLen = deSerializeInt(inputBuf, false, false);
	if (fieldLen<0) {
	  throw new InvalidInput();
	}
	inputBuf.skip(fieldLen);
      }
      msgLen -= (savedDataSize - inputBuf.available());

    }
    if (msgLen < 0) {
      throw new InvalidInput();
    }
    // Example: a message with tags 1, 2, 3, 5 and 6 leaves the set at four and is refused, because
    // paramNullable never arrived.
    if (requiredTagsSeen.size() < 5) {
      throw new InvalidInput();
    }
  }

}
