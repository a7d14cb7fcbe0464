package com.eltetix.aster.adfs.client;

import com.eltetix.aster.adfs.Result;

//
// Just a basic wrapper exception that has the ability of returning us a result
// that we should report and retry.
//
public class ReportAndRetryException extends Exception {
  private Result result_;

  public ReportAndRetryException (Result result) {
    // Message is the status, a space, then ":" and the description if present. Without a
    // description it ends in a trailing space.
    super(result.status().toString() + " " + (result.descriptionExists()?(":" + result.description()):""));
    result_ = result;
  }

  public ReportAndRetryException (Exception e) {
    super(e);
  }

  public ReportAndRetryException (String msg) {
    super(msg);
  }

  /**
   * Null unless built from a Result.
   */
  public Result result () {
    return result_;
  }
}
