package com.velnonex.ibis.server.rest.metrics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.utils.VelnonexException;

import org.restlet.data.MediaType;

class JSONResponseFormatter implements ResponseFormatter {

	@Override
	public MediaType getContentType() {
		return MediaType.APPLICATION_JSON;
	}

	@Override
	public String format(MetricsDataPOJO metricsData) throws VelnonexException {
		return convertToJSON(metricsData);
	}

	/**
	 * Converts the provided object to JSON string.
	 * 
	 * @param objectToConvert
	 *            - the object to be converted
	 * @return the JSON string representation of the object
	 * @throws VelnonexException
	 */
	public String convertToJSON(Object objectToConvert) throws VelnonexException {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// Field visibility ANY makes Jackson read private fields directly, so properties
			// without public getters still appear in the JSON.
			objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			return objectMapper.writeValueAsString(objectToConvert);
		} catch (JsonProcessingException e) {
			// Any Jackson serialization failure reaches callers as an VelnonexException, with the
			// original exception as its cause.
			throw new VelnonexException("Error", e);
		}
	}
}
