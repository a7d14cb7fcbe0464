/*
 * Abstract reader bound to an EventDriver that subclasses share; read takes a ReadParams and a
 * completion callback, and close ends the reader.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.EventDriver;

public abstract class Reader {

  protected EventDriver ed_;

  public Reader(EventDriver ed)
      throws Exception {
    this.ed_ = ed;
  }

  public abstract void read(ReadParams readParams,
      DataOperationDoneCallback readDoneCallback)
          throws Exception;

  public abstract void close()
      throws Exception;
}
