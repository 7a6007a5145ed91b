package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.server.IBISController;

import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;

/**
 * Static helpers that write JSON bodies shaped as {"errorCode":n,"errorString":"..."} or
 * {"responsedata":"..."}.
 */
public class RESTEndpointUtility {

  private RESTEndpointUtility() {
  }

  private static final String SUCCESS_OK = "Created/updated successfully.";

  /**
   * Do Audit Logging
   *
   * @param actionName
   * @param objectName
   * @param status
   * @param message
   * @param user
   */
  public static void doAuditLogging(String actionName, String objectName, boolean status, String message, String user) {
    IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(actionName, objectName, status,
        message, user, null);
  }

  /**
   * Given the error status and message, initiate respective response.
   *
   * @param response
   * @param status
   * @param message
   */
  public static void applyJsonErrorResponse(Response response, Status status, String message) {
    String msg = message;
    // Makes sure the message ends with a period, so "Not found" becomes "Not found.". A null
    // message throws NullPointerException.
    if (!message.endsWith(".")) {
      msg = message + ".";
    }
    // The message is escaped so that quotes and backslashes cannot end the JSON string early.
    String errorMessage = String.format("{\"errorCode\":%d,\"errorString\":\"%s\"}",
        status.getCode(),
        escapeJson(msg));
    response.setEntity(errorMessage, MediaType.APPLICATION_JSON);
    response.setStatus(status);
  }

  /**
   * Apply the default success message
   *
   * @param response
   * @param status
   */
  public static void applyJsonSuccessResponse(Response response, Status status) {
    // SUCCESS_OK has no quotes or backslashes, so it is inserted without escaping.
    String successMessage = String.format("{\"responsedata\":\"%s\"}", SUCCESS_OK);
    response.setEntity(successMessage, MediaType.APPLICATION_JSON);
    response.setStatus(status);
  }

  /**
   * Generic method used to apply message for 200 + data or
   * message 2xx based on requirement
   *
   * @param response
   * @param message
   * @param status
   */
  public static void applyJsonSuccessResponse(Response response, String message, Status status) {
    String successMessage = String.format("{\"responsedata\":\"%s\"}", escapeJson(message));
    response.setEntity(successMessage, MediaType.APPLICATION_JSON);
    response.setStatus(status);
  }

  /**
   * Escapes backslashes and double quotes so the value can be placed inside a JSON string.
   */
  private static String escapeJson(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled first so the backslashes added before quotes are not doubled again;
    // a"b becomes a\"b.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
