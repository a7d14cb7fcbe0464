package com.eltetix.aster.janus;

/**
 * Indicates that some error was detected in the configuration provided.
 */
public class BadConfigException extends JanusException {
  /**
   * All constructors forward unchanged to JanusException.
   */
  public BadConfigException() {
    super();
  }

  public BadConfigException(String msg) {
    super(msg);
  }

  public BadConfigException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
