package com.velnonex.ibis.plugins.cryptographer;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handlers of this kind get already parsed properties instead of raw streams. They must be wrapped
 * in CryptographerHandlerWrapper to be registered with the server plugin.
 */
public interface SimpleCryptographerHandler extends CryptographerHandlerClientInfo {

  /**
   * Uses the same rule as CryptographerHandler: exact, case-sensitive equality with getType().
   */
  default boolean handles(final String intendedType) {
    return this.getType().equals(intendedType);
  }

  /**
   * Performs the action associated with this handler.
   *
   * @param inputMessage the input containing the data on which the cryptography
   *                     algorithm should be performed
   * @param outputMessage the output from the cryptography processing
   * @param propertyHandler the property handler containing all properties passed
   *                        to the cryptography module.
   *
   * @throws VelnonexException (for example: error or exception) occurred
   */
  void handle(InputStream inputMessage,
              OutputStream outputMessage,
              IBISPropertyHandler propertyHandler) throws VelnonexException;
}
