/*
 * Contract for rendering a metrics snapshot into a response body together with its matching media
 * type.
 */
package com.velnonex.ibis.server.rest.metrics;

import com.velnonex.ibis.utils.VelnonexException;

import org.restlet.data.MediaType;

public interface ResponseFormatter {

  MediaType getContentType();

  String format(MetricsDataPOJO metricsData) throws VelnonexException;

}
