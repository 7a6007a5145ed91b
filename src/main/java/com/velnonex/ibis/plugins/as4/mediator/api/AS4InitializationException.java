package com.velnonex.ibis.plugins.as4.mediator.api;

/**
 * Represents an exception that happened while initializing AS4 connector.
 *
 */
public class AS4InitializationException extends AS4Exception {
  /**
   * Subtype lets callers catch start-up failures separately, or together with other AS4Exceptions.
   */
  public AS4InitializationException(String msg) {
    super(msg);
  }

  public AS4InitializationException(String msg, Exception e) {
    super(msg, e);
  }
}
