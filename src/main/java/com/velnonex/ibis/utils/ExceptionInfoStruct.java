/*
 * Holds the parts of one encoded exception message as public final fields and turns them back into
 * an exception, choosing its type by whether an error key is present.
 */
package com.velnonex.ibis.utils;

/**
 * One part of an encoded {@link VelnonexException} message: error key, short server message and
 * the message parameters. A part without error key is a plain message.
 */
public class ExceptionInfoStruct {

  public final String errorKey;
  public final String shortServerMessage;
  public final String[] vars;

  public ExceptionInfoStruct(String errorKey, String shortServerMessage, String[] vars) {
    this.errorKey = errorKey;
    this.shortServerMessage = shortServerMessage;
    this.vars = vars;
  }

  /** @return a part with neither key nor message */
  public static ExceptionInfoStruct emptyInfoStruct() {
    // vars stays null here, so callers of this part cannot assume a parameter array.
    return new ExceptionInfoStruct(null, "", null);
  }

  public Exception createException() {
    return createException(null);
  }

  /**
   * @param nested the exception to nest; may be null
   * @return an VelnonexException for a part with error key, else an Exception with the message
   */
  public Exception createException(Exception nested) {
    // Without a key the vars are dropped, since a plain Exception has no place for them.
    if (errorKey == null) {
      return new Exception(shortServerMessage, nested);
    }
    return new VelnonexException(errorKey, nested, vars);
  }
}
