/*
 * Obtains the JSON schema for a validator model as a Jackson tree. It reads from an external URI
 * when the model names one, and otherwise from a schema document stored in the model. Read errors
 * and URI syntax errors are logged and rethrown as JSONSchemaValidationFailedException with a
 * message key.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JSONSchemaLoader {

    private final Logger logger = LoggerFactory.getLogger(JSONSchemaLoader.class);

    public JsonNode loadSchema (JSONValidatorModel model) throws JSONSchemaValidationFailedException {
        // The external URI is checked first, so it takes precedence when the model reports both
        // sources.
        if (model.isExternalURILocation()) {
            return fromURI(model.getExternalURILocation());
        } else if (model.isStaticJSONSchema()){
            return fromStream(model.getJSONSchemaDocument().getInputStream());
        } else {
            throw new JSONSchemaValidationFailedException("JSONValidatorSchemaNotFound");
        }
    }

    private JsonNode fromStream(InputStream inputStream) throws JSONSchemaValidationFailedException {
        try {
            // An InputStreamReader without a charset decodes with the JVM's default encoding, so
            // non-ASCII schema text depends on that setting.
            return JsonLoader.fromReader(new InputStreamReader(inputStream));
        } catch (IOException e) {
            logger.error("Error loading schema from properties!", e);
            throw new JSONSchemaValidationFailedException("JSONValidatorCannotReadSchema", e);
        }
    }

    private JsonNode fromURI(String uri) throws JSONSchemaValidationFailedException {

        try {
            // The string must be an absolute URI whose scheme java.net.URL supports. A relative
            // URI makes toURL throw IllegalArgumentException, which is not caught here.
            return JsonLoader.fromURL(new URI(uri).toURL());
        } catch (IOException | URISyntaxException e) {
            logger.error("Error  loading schema from URI {}", uri, e);
            // The URI is passed as a message parameter so the error text can include it.
            throw new JSONSchemaValidationFailedException("JSONValidatorURINotValid", e, uri);
        }

    }
}
