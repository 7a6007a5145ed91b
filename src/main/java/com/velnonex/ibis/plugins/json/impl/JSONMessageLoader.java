/*
 * Parses a JSON message into a Jackson tree under size limits taken from the model's input
 * settings, or from JSONInputDocumentSettings.DEFAULT when the model has none. The ObjectMapper is
 * built once per loader and applies these limits while reading, and syntax errors are reported as
 * InvalidJsonInputException.
 */
package com.velnonex.ibis.plugins.json.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.plugins.json.InvalidJsonInputException;
import com.velnonex.ibis.plugins.json.JSONAdapterModel;
import com.velnonex.ibis.plugins.json.JSONInputDocumentSettings;

import java.io.IOException;
import java.io.InputStream;

class JSONMessageLoader {

	private final ObjectMapper objectMapper;

	public JSONMessageLoader(JSONAdapterModel model) {
		this.objectMapper = createObjectMapper(model);
	}

	public JsonNode loadMessage(InputStream inputStream) throws IOException {
		try {
			// Only JsonParseException is translated here; any other IOException propagates
			// unchanged.
			return objectMapper.readTree(inputStream);
		} catch (JsonParseException e) {
			throw new InvalidJsonInputException("Cannot parse given JSON message. Please note JSON adapter is supporting UTF-8 encoding only!",
				e);
		}

	}

	private ObjectMapper createObjectMapper(JSONAdapterModel model) {
		final JSONInputDocumentSettings settings = model.getJSONInputDocumentSettings()
			.orElse(JSONInputDocumentSettings.DEFAULT);

		// Each limit from the settings is copied into Jackson's constraints, so reading stops with
		// an exception as soon as any one limit is exceeded.
		final StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
			.maxDocumentLength(settings.getMaxDocumentLength())
			.maxNameLength(settings.getMaxNameLength())
			.maxNestingDepth(settings.getMaxNestingDepth())
			.maxNumberLength(settings.getMaxNumberLength())
			.maxStringLength(settings.getMaxStringLength())
			.build();

		// The mapper is built on this factory so that readTree enforces these constraints; a
		// default ObjectMapper would apply Jackson's default limits instead.
		final JsonFactory jsonFactory = JsonFactory.builder()
			.streamReadConstraints(streamReadConstraints)
			.build();

		return new ObjectMapper(jsonFactory);
	}
}
