package com.eltetix.aster.adfs.client;

//
// Thrown when the session is no longer valid.
//
public class SessionInvalidatedException extends Exception {

  /**
   * Carries only a message, with no cause or result.
   */
  public SessionInvalidatedException (String msg) {
    super(msg);
  }
}
