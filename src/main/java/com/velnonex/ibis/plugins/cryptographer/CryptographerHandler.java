package com.velnonex.ibis.plugins.cryptographer;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base interface for cryptography handlers that use the property handler.
 * Handler on base of this interface need to support the property handler,
 * either by using their own instance or an instance from the given properties.
 */
public interface CryptographerHandler extends CryptographerHandlerClientInfo {

  /**
   * A handler matches only on exact, case-sensitive equality with getType(). A null intended type
   * never matches, and a null getType() throws here. The server takes the first match, so types
   * should be unique.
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
   * @param propertyMessages the property input containing all properties passed to the cryptography module.
   * @param propertyOutputMessages the property output containing all properties passed from the cryptography module.
   *
   * @throws VelnonexException (for example: error or exception) occurred
   */
  void handle(InputStream inputMessage,
              OutputStream outputMessage,
              InputStream[] propertyMessages,
              OutputStream[] propertyOutputMessages) throws VelnonexException;
}
