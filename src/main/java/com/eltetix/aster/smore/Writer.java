package com.eltetix.aster.smore;

import com.eltetix.aster.net.EventDriver;

//
// Abstract writer to be used with objectId + Offset
//
public abstract class Writer {
 /**
  * Stored for subclasses; the base class does nothing else with it.
  */
 protected EventDriver ed_;
 public Writer(EventDriver ed) throws Exception {
   ed_ = ed;
 }

 public abstract void write(WriteParams params,
                            DataOperationDoneCallback cb) throws Exception;
 public abstract void close() throws Exception;
}
