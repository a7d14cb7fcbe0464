/*
 * Base class for completion callbacks. Subclasses supply invoke, and the code reporting completion
 * may attach a SmoreError first, which hasError then reports.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.Function;

import java.io.IOException;

public abstract class OperationDoneCallback implements Function.IFunc0<Void> {
  private SmoreError err_;

  public abstract Void invoke() throws IOException;
  
  public void errorIs(SmoreError err) {
    this.err_ = err;
  }
  
  public SmoreError error() {
    return err_;
  }
  
  public boolean hasError() {
    return null != err_;
  }
}
