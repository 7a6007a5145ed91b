package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.utils.VelnonexException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class handling certain deploy operations.
 * 
 */
public class DeployHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeployHelper.class);

  private String resultMessage;

  /**
   * @return the resultMessage
   */
  public String getResultMessage() {
    return resultMessage;
  }

  /**
   * @param pResultMessage the resultMessage to set
   */
  public void setResultMessage(String pResultMessage) {
    this.resultMessage = pResultMessage;
  }

  /**
   * Logs the message and raises an exception. If an exception is given, its
   * message is used for the raised exception.
   * 
   * @param msg
   * @param ex
   * @throws VelnonexException
   */
  public void throwError(String msg, Exception ex) throws VelnonexException {
    LOGGER.error(msg, ex);
    // This method never returns normally. When an exception is given, msg is only logged, and the
    // raised message is the cause's message, or its toString when that message is null.
    if (ex == null) {
      throw new VelnonexException(msg);
    } else {
      throw new VelnonexException(ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
  }

  /**
   * Raises an exception with a given message
   * 
   * @param msg
   * @throws VelnonexException
   */
  public void throwError(String msg) throws VelnonexException {
    throwError(msg, null);
  }

}
