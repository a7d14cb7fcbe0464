/*
 * Holds a reply with a required nested Result, an optional long handle and an optional nested
 * NewFileInfo. The nested parts are reached through ...Mutable accessors, which raise the flag and
 * create the object when it is null. Both serialization and parsing hand the nested parts the same
 * stream, so their bytes sit inline after their tag. Output needs only tag 1; input must contain
 * tag 1 and may hold tags 2, 3 or unknown tags in any order.
 */
package com.eltetix.aster.adfs;

import com.eltetix.aster.net.ProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class CreateFileResponse extends ProtocolMessage {
 private boolean resultExists_;
 private Result result_;
 private boolean handleExists_;
 private long handle_;
 private boolean infoExists_;
 private NewFileInfo info_;

 public CreateFileResponse() {
  reset();
 }

 public Result result() {
  return result_; }
 public Result resultMutable() {
  resultExists_ = true;
  if (result_ == null) {
    result_ = new Result();
  }
  return result_; }
 public boolean handleExists() {
  return handleExists_; }
 public void handleReset() {
  handleExists_ = false;
  handle_ = 0; }
 public long handle() {
  return handle_; }
 public void handleIs(long handle) {
  handleExists_ = true;
  handle_ = handle; }
 public boolean infoExists() {
  return infoExists_; }
 public void infoReset() {
  infoExists_ = false;
  // After reset or infoReset, info_ is null while infoExists_ is false, so info() can return null,
  // whereas result() returns the Result that reset created.
  info_ = null; }
 public NewFileInfo info() {
  return info_; }
 public NewFileInfo infoMutable() {
  infoExists_ = true;
  if (info_ == null) {
    info_ = new NewFileInfo();
  }
  return info_; }

 @Override
 public void reset() {
  resultExists_ = false;
  result_ = new Result();
  handleExists_ = false;
  handle_ = 0;
  infoExists_ = false;
  info_ = null;
 }

 @Override
 protected void serializeMessageType(
  ByteArrayOutputStream outputBuf,
  HashMap<Integer, Integer> msgLenMap) throws InvalidInput {
  int msgLenIndx = outputBuf.size();
  for (int i = 0; i < 4; i++) outputBuf.write(0);
  short tag;
   tag = 1;
  if (!resultExists_) {
   throw new InvalidInput("result is required");
  }
  serializeShort(tag, false, outputBuf);
  result_.serializeMessageType(outputBuf, msgLenMap);
   tag = 2;
 if (handleExists_) {
  serializeShort(tag, false, outputBuf);
  serializeLong(handle_, true, outputBuf);
 }
   tag = 3;
 // infoExists_ becomes true only inside infoMutable or on a tag 3 read that then calls
 // infoMutable, so a raised flag always comes with a non-null info_ to write here.
 if (infoExists_) {
  serializeShort(tag, false, outputBuf);
  info_.serializeMessageType(outputBuf, msgLenMap);
 }

  int msgLen = outputBuf.size() - msgLenIndx - 4;
  msgLenMap.put(msgLenIndx, msgLen);
 }

 @Override
 protected void deSerializeMessageType(ByteArrayInputStream inputBuf)

 throws InvalidInput {
  HashSet<Short> requiredTagsSeen = new HashSet<Short>();
  int msgLen = deSerializeInt(inputBuf, false, true);
  if (inputBuf.available() < msgLen) {
   throw new InvalidInput();
  }
  while (msgLen > 0) {
   short fieldTag = deSerializeShort(inputBuf, false, false);
   msgLen -= 2;
   int savedDataSize = inputBuf.available();
   if (fieldTag == 1) {
    resultExists_ = true;
    requiredTagsSeen.add(fieldTag);
    Result fieldPtr = resultMutable();
    fieldPtr.deSerializeMessageType(inputBuf);
   } else if (fieldTag == 2) {
handleExists_ = true;
handle_ = deSerializeLong(inputBuf, true, true);
   } else if (fieldTag == 3) {
// Tag 3 reuses any NewFileInfo already present instead of starting a fresh one. Its nested read
// consumes its own framing, and the outer loop counts those bytes through available().
infoExists_ = true;
NewFileInfo fieldPtr = infoMutable();
fieldPtr.deSerializeMessageType(inputBuf);
   } else {
    int fieldLen = deSerializeInt(inputBuf, false, false);
    if (fieldLen < 0) {
     throw new InvalidInput();
    }
    inputBuf.skip(fieldLen);
   }
   msgLen -= (savedDataSize - inputBuf.available());
  }
  if (msgLen < 0) {
   throw new InvalidInput();
  }
  // Only tag 1 is tracked, so a reply that carries just a handle and an info is rejected.
  if (requiredTagsSeen.size() < 1) {
   throw new InvalidInput();
  }
 }
}
