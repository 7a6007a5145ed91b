/*
 * Defines a schema validator whose result methods report on its most recent validate call, as
 * FGEJSONSchemaValidator shows.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.fasterxml.jackson.databind.JsonNode;

import org.dom4j.Document;

interface JSONSchemaValidator {

    void validate(JsonNode jsonDocument) throws JSONSchemaValidationFailedException;

    boolean isSuccess();

    Document createValidationResultDocument(String jsonInputMessage);
}
