/*
 * Signals expiration-date failures found during license validation, carrying a message key.
 */
package com.velnonex.ibis.licensing;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * @see VelnonexException
 */
public class LicenseDateException extends VelnonexException {
  public LicenseDateException(String msg) {
    super(msg);
  }
}
