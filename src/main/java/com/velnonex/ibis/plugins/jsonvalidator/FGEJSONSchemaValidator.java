/*
 * Validates a parsed JSON document against a schema using the fge json-schema-validator library.
 * Each validate call loads the schema through JSONSchemaLoader, compiles it and stores the
 * resulting report. isSuccess and createValidationResultDocument read that stored report, so they
 * describe the most recent validation that completed. Failures to load, compile or run the schema
 * surface as JSONSchemaValidationFailedException, each with its own message key.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link JSONSchemaValidator} based on fges java json-schema-validator.
 */
class FGEJSONSchemaValidator implements JSONSchemaValidator {

    private final Logger logger = LoggerFactory.getLogger(FGEJSONSchemaValidator.class);
    private final JSONValidatorModel model;
    private final JSONSchemaLoader jsonSchemaLoader;
    /**
     * This field is null until a validation completes. A later call that fails while loading,
     * compiling or validating leaves the previous report in place.
     */
    private ProcessingReport report;


    public FGEJSONSchemaValidator(JSONValidatorModel model, JSONSchemaLoader jsonSchemaLoader) {
        this.model = model;
        this.jsonSchemaLoader = jsonSchemaLoader;
    }


    @Override
    public void validate(JsonNode jsonDocument) throws JSONSchemaValidationFailedException {
        // The schema is loaded and compiled again on every call; nothing is cached between
        // documents.
        JsonNode jsonSchema = jsonSchemaLoader.loadSchema(model);
        JsonSchema schema = compileJSONSchema(jsonSchema);

        try {
            report = schema.validate(jsonDocument);
        } catch (ProcessingException e) {
            logger.error("Error validating JSON against schema.", e);
            throw new JSONSchemaValidationFailedException("JSONValidatorCouldNotValidateJSONDocument", e);
        }
    }

    private JsonSchema compileJSONSchema(JsonNode jsonSchemaDocument) throws JSONSchemaValidationFailedException {
        try {
            // byDefault uses the library's default configuration; no model setting affects
            // compilation.
            JsonSchemaFactory factory = JsonSchemaFactory.byDefault();
            return factory.getJsonSchema(jsonSchemaDocument);
        } catch (ProcessingException e) {
            logger.error("Error compiling JSON schema.", e);
            throw new JSONSchemaValidationFailedException("JSONValidatorCanNotCompileSchema", e);
        }
    }

    @Override
    public boolean isSuccess() {
        // This returns false before any validation has completed, and also when the report holds
        // errors.
        return report != null && report.isSuccess();
    }

    @Override
    public Document createValidationResultDocument(String jsonInputMessage) {
        // The stored report is passed as is, and it is null if validate has never completed.
        return new JSONValidationResult(jsonInputMessage, report).getValidationDocument();
    }

}
