/*
 * Serves the metrics endpoint by dispatching on the HTTP method. A GET checks the "velnonex
 * Metrics" license feature, records the request's host port on the shared MetricsData, builds a
 * MetricsDataPOJO and renders it with the formatter named by the "format" query parameter. OPTIONS
 * and any other method get a 404, and every error, including caught exceptions, is written as a
 * small JSON body holding the status code and a message.
 */
package com.velnonex.ibis.server.rest.metrics;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.naming.NamingException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Resource handling incoming requests to the metrics endpoint.
 *
 */
class MetricsRestlet extends AbstractVelnonexRestlet {


    /**
     * Tracer for the MetricsRestlet.
     */
    private final static IBISTracer Tracer = IBISTracer.getTracer(MetricsRestlet.class);

    /**
     * Feature name for velnonex Metrics.
     */
    private static final String FEATURE_NAME = "velnonex Metrics";

    /**
     * Map of the available response formatters.
     */
    private final Map<String, ResponseFormatter> responseFormatterMap;

    /**
     * Object holding the Data.
     */
    private final MetricsData metricsData;

    /**
     * Constructs a new {@link MetricsRestlet}.
     */
    public MetricsRestlet(MetricsData metricsData) {
        super();
        // Formatter keys are lowercase because the format parameter is lowercased before lookup.
        this.responseFormatterMap = new HashMap<>();
        this.metricsData = metricsData;
        responseFormatterMap.put("json", new JSONResponseFormatter());
        responseFormatterMap.put("prometheus", new PrometheusResponseFormatter());
        responseFormatterMap.put("xml", new XMLResponseFormatter());
    }

    @Override
    public void handle(Request request, Response response) {
        // The raw query string is logged, or "none" when the request has none.
        Tracer.debug("Request to /metrics endpoint received with parameters: " + Optional.ofNullable(request.getResourceRef().getQuery()).orElse("none"));

        try {
            Method method = request.getMethod();
            // OPTIONS gets the same 404 JSON reply as unsupported methods, not a list of allowed
            // methods.
            if (Method.OPTIONS.equals(method)) {
                handleOPTIONSRequest(response);
            } else if (Method.GET.equals(method)) {
                handleGETRequest(request, response);
            } else {
                handleUnsupportedHTTPMethod(response);
            }
        } catch (VelnonexException | SQLException | NamingException e) {
            Tracer.error(e);
            handleException(e, response);
        }
    }

    private void handleOPTIONSRequest(Response response) {
        Status errorStatus = Status.CLIENT_ERROR_NOT_FOUND;
        String message = errorStatus.getDescription();
        applyJsonErrorResponse(response, errorStatus, message);
    }

    private void handleGETRequest(Request request, Response response) throws VelnonexException, SQLException, NamingException {
            // The license check runs before any data is gathered, and an unlicensed server answers
            // 500 with an explanation.
            if (!checkIfFeatureAvailable(FEATURE_NAME)) {
                Status status = Status.SERVER_ERROR_INTERNAL;
                String message = "Output is available only with licensed monitoring. Please upgrade your license accordingly.";
                applyJsonErrorResponse(response, status, message);
                return;
            }

            // The port stays 0 when the request has no host reference.
            int metricsPort = 0;

            if (request.getHostRef() != null) {
                metricsPort = request.getHostRef().getHostPort();
            }

            // The port is stored on the MetricsData instance that every request to this restlet
            // shares, ahead of createDataContainer.
            metricsData.setMetricsPort(metricsPort);

            MetricsDataPOJO metricsDataPojo = metricsData.createDataContainer();

            // A missing parameter defaults to json, and case is ignored. For example,
            // "?format=Prometheus" selects the Prometheus formatter, while "?format=csv" finds no
            // entry and gets a 400.
            String format = Optional.ofNullable(getParameterValue(request, "format")).map(String::toLowerCase).orElse("json");
            Optional<ResponseFormatter> responseFormatter = Optional.ofNullable(responseFormatterMap.get(format));
            if (responseFormatter.isPresent()) {
                ResponseFormatter formatter = responseFormatter.get();
                String value = formatter.format(metricsDataPojo);
                response.setEntity(value, formatter.getContentType());
            } else {
                Status status = Status.CLIENT_ERROR_BAD_REQUEST;
                String message = "Value for parameter 'format' must be one of: json, xml or prometheus.";
                applyJsonErrorResponse(response, status, message);
            }
    }

    /**
     * This is an overridable instance method wrapped around the static controller check, so a
     * subclass can replace the decision.
     */
    protected boolean checkIfFeatureAvailable(@SuppressWarnings("SameParameterValue") String featureName) {
        return IBISController.checkIfFeatureAvailable(featureName);
    }

    @Override
    protected void handleException(Throwable e, Response response) {
        // Every handled exception maps to 500, with the exception's message as the error text.
        Status status = Status.SERVER_ERROR_INTERNAL;
        String message = e.getMessage();
        applyJsonErrorResponse(response, status, message);
    }

    private void handleUnsupportedHTTPMethod(Response response) {
        Status status = Status.CLIENT_ERROR_NOT_FOUND;
        String message = status.getDescription();
        applyJsonErrorResponse(response, status, message);
    }

    private void applyJsonErrorResponse(Response response, Status status, String message) {
        // A trailing period is added once. For example, "Not Found" becomes "Not Found.", while a
        // message already ending in "." is left alone.
        if (!message.endsWith(".")) {
            message += ".";
        }
        // escape the message so it stays a valid JSON string
        message = message.replace("\\", "\\\\").replace("\"", "\\\"");
        // For a 400, the body looks like {"errorCode":400,"errorString":"Value for parameter
        // 'format' must be one of: json, xml or prometheus."}.
        String errorMessage = String.format("{\"errorCode\":%d,\"errorString\":\"%s\"}", status.getCode(), message);
        response.setEntity(errorMessage, MediaType.APPLICATION_JSON);
        // The status is set after the entity, so the reply carries both the JSON body and the
        // matching HTTP code.
        response.setStatus(status);
    }

}
