/*
 * Holds shared string and numeric constants for the hybrid protocol: message type and version
 * keys, error and status texts, and close codes. The private constructor keeps the class from
 * being instantiated.
 */
package com.velnonex.ibis.plugins.iguasu;

public class IGUASUConstants {

  private IGUASUConstants() {

  }

  public static final String IGUASU_VERSION = "1";

  // hybrid specific constants
  public static final String HYBRID_PUSH = "hybrid.push";
  public static final String HYBRID_LISTENER = "hybrid.listener";
  public static final String HYBRID_REQUEST = "hybrid.request";
  public static final String HYBRID_RESPONSE = "hybrid.response";
  public static final String HYBRID_INVOKER = "hybrid.invoker";
  /**
   * Unlike the keys around it, this one has no "hybrid." prefix.
   */
  public static final String LISTENERS = "listeners";
  public static final String HYBRID_ERROR = "hybrid.error";
  public static final String HYBRID_VERSION_CLIENT = "hybrid.version.client";
  public static final String HYBRID_CLUSTER = "hybrid.cluster";
  public static final String HYBRID_VERSION_SERVER = "hybrid.version.server";
  /**
   * Ends with "requestId: " so the request id can be appended directly.
   */
  public static final String VERSION_CHECK_ERROR_MESSAGE = "Request received but version check is not yet completed. Request ignored - requestId: ";
  public static final String BAD_REQUEST_ERROR_MESSAGE = "The message sent does not follow Examplesoft's "
      + "Hybrid Cloud Protocol." + "Please report this error.";
  public static final String MAINTENANCEMODE_ERROR_MESSAGE = "Request rejected as VELNONEX is running in maintenance mode.";
  public static final String LISTENERS_COULD_NOT_BE_PARSED_FROM_THE_SENT_CONTENT = "Listeners could not be parsed from the sent content.";
  public static final String VELNONEX_SERVER_SHUTDOWN_MESSAGE = "VELNONEX server shutdown";
  public static final int CONNECTION_CLOSE_CODE = 1000;
  public static final String VERSION_MISMATCH_MESSAGE = "version mismatch";
  public static final int VERSION_MISMATCH_CODE = 1002;
}
