/*
 * Answers health requests. handle logs the call when debug is on, sends GET to HealthData for a
 * fresh snapshot that Jackson turns into JSON, and answers OPTIONS and every other method with a
 * 404 JSON error. All error bodies go through applyJsonErrorResponse, which builds a small JSON
 * object by hand from the status code and a message ending in a full stop. A VelnonexException
 * from JSON conversion is traced and then turned into a 500 response by handleException.
 */
package com.velnonex.ibis.server.rest.health;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Class to request the components status via GET
 */
public class HealthRestlet extends AbstractVelnonexRestlet
{
   private final static IBISTracer Tracer = IBISTracer.getTracer(HealthRestlet.class);

   private final HealthData healthData;

   public HealthRestlet(HealthData healthData)
   {
      this.healthData = healthData;
   }

   @Override
   public void handle(Request request, Response response)
   {
      if (Tracer.isDebugEnabled()) {
         final String url = request.getResourceRef().toString();
         // "NA" stays as the agent text when the request carries no client info.
         String agent = "NA";
         if (request.getClientInfo() != null)
            agent = request.getClientInfo().getAgent();
         Tracer.debugf("Request to %s endpoint received with agent: %s",
               url, agent);
      }

      try {
         final Method method = request.getMethod();
         // OPTIONS and unsupported methods both end in a 404 body; only GET reaches HealthData.
         if (Method.OPTIONS.equals(method)) {
            handleOPTIONSRequest(response);
         } else if (Method.GET.equals(method)) {
            handleGETRequest(response);
         } else {
            handleUnsupportedHTTPMethod(response);
         }
      } catch (VelnonexException e) {
         Tracer.error(e);
         handleException(e, response);
      }
   }

   /**
    * OPTIONS method not allowed. Scribbles an error
    * 
    * @param response
    */
   private void handleOPTIONSRequest(Response response)
   {
      // This uses not-found rather than method-not-allowed, and the message is the status's own
      // description.
      final Status errorStatus = Status.CLIENT_ERROR_NOT_FOUND;
      final String message = errorStatus.getDescription();
      applyJsonErrorResponse(response, errorStatus, message);
   }

   /**
    * GET request initiating the data flow for getting server details
    * 
    * @param response
    * @throws VelnonexException
    */
   private void handleGETRequest(Response response) throws VelnonexException
   {
      final HealthDataPOJO healthDataPOJO = healthData.createDataContainer();
      response.setEntity(convertToJSON(healthDataPOJO), MediaType.APPLICATION_JSON);
      response.setStatus(Status.SUCCESS_OK);
   }

   public String convertToJSON(Object objectToConvert) throws VelnonexException
   {
      try {
         // A new mapper is made per call, and field visibility ANY lets Jackson serialise private
         // fields directly, so a HealthDataPOJO yields the keys status, maintenancemode and
         // timestamp.
         final ObjectMapper objectMapper = new ObjectMapper();
         objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
         return objectMapper.writeValueAsString(objectToConvert);
      } catch (JsonProcessingException e) {
         // Wrapping the failure in VelnonexException routes it to handle's catch block, which
         // answers with 500 through handleException.
         throw new VelnonexException("Error", e);
      }
   }

   @Override
   protected void handleException(Throwable e, Response response)
   {
      // Every exception that reaches here becomes a 500, with the exception's own message used as
      // errorString.
      final Status status = Status.SERVER_ERROR_INTERNAL;
      final String message = e.getMessage();
      applyJsonErrorResponse(response, status, message);
   }

   /**
    * HTTP method not implemented
    * 
    * @param response
    */
   private void handleUnsupportedHTTPMethod(Response response)
   {
      final Status status = Status.CLIENT_ERROR_NOT_FOUND;
      final String message = status.getDescription();
      applyJsonErrorResponse(response, status, message);
   }

   private void applyJsonErrorResponse(Response response, Status status, String message)
   {
      // For example, status 404 with the message "Not found" gives
      // {"errorCode":404,"errorString":"Not found."}; the message is inserted as it is.
      final String errorMessage = String.format("{\"errorCode\":%d,\"errorString\":\"%s\"}", status.getCode(),
            getErrorString(message));
      response.setEntity(errorMessage, MediaType.APPLICATION_JSON);
      response.setStatus(status);
   }

   private String getErrorString(String message)
   {
      // A full stop is appended only when it is missing, so "Done." stays unchanged and "Done"
      // becomes "Done.".
      if (!message.endsWith(".")) {
         message = message + ".";
      }
      return message;
   }
}
