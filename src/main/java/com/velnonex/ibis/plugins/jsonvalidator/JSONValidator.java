/*
 * Plugin entry point that reads one JSON message, validates it against a schema and routes the
 * result to the output streams. execute checks the stream arrays, decodes the first input as UTF-8
 * and builds the settings from the first property stream. It then parses the message, gets a
 * validator from the factory and validates. A valid message is copied to the first output;
 * otherwise an XML validation report goes either to the second output followed by an exception, or
 * to the first output. One schema loader is created per plugin instance and shared by every
 * execute and testConnection call.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONValidator implements I_IBIS_SC_PluginInterface {

    public static final String JSON_VALIDATOR_PLUGIN_NAME = "JSON Validator";

    private final Logger logger = LoggerFactory.getLogger(JSONValidator.class);

    private final JSONSchemaLoader jsonSchemaLoader;

    public JSONValidator() {
        this.jsonSchemaLoader = new JSONSchemaLoader();
    }

    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
            OutputStream[] propertyOutputMessages) throws VelnonexException {

        // Runs first so the index-0 accesses below cannot hit an empty or null array.
        verifyInputStreams(inputMessages, propertyMessages, outputMessages);

        final String inputMessage = readInputMessage(inputMessages[0]);

        final IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
        final JSONValidatorModel model = new JSONValidatorModel(propertyHandler);
        final JsonNode jsonMessage = new JSONMessageLoader(model).loadMessage(inputMessage);

        final JSONSchemaValidator validator = new JSONSchemaValidatorFactory(propertyHandler, jsonSchemaLoader).getValidator();
        // Times only the validate call; the elapsed milliseconds are logged at debug level.
        long validateTime = System.currentTimeMillis();
        validator.validate(jsonMessage);

        if (logger.isDebugEnabled()) {
            logger.debug("Validate time: {}", System.currentTimeMillis() - validateTime);
        }

        // isSuccess is asked only after validate, because the validator keeps the outcome as
        // state.
        if (validator.isSuccess()) {
            writeInputMessageToOutput(inputMessage, outputMessages);
        } else {
            writeErrorToOutput(inputMessage, model, validator, outputMessages);
        }
    }

    private void writeInputMessageToOutput(String inputMessage, OutputStream[] outputMessages) {
        // Writes the decoded text re-encoded as UTF-8, not the raw input bytes.
        IBISFileHandler.writeBytesToStream(outputMessages[0], inputMessage.getBytes(StandardCharsets.UTF_8));
    }

    private void writeErrorToOutput(String inputMessage, JSONValidatorModel model, JSONSchemaValidator validator,
            OutputStream[] outputMessages) throws JSONSchemaValidationFailedException {

        final Document resultDocument = validator.createValidationResultDocument(inputMessage);

        // The error branch is used only when the setting is on and a second, non-null output
        // stream exists. Otherwise the report goes to the normal output and execute returns
        // normally.
        if (model.isJSONError2ErrorBranch() && outputMessages.length > 1 && outputMessages[1] != null) {
            XmlUtil.documentToOutputStream(resultDocument, outputMessages[1]);
            // Thrown after the report is written, so the error output is filled even though
            // execute fails.
            throw new JSONSchemaValidationFailedException("JSONSchemaValidationFailed");
        } else {
            XmlUtil.documentToOutputStream(resultDocument, outputMessages[0]);
        }
    }

    private String readInputMessage(InputStream inputMessage) throws VelnonexException {
        try {
            final ByteArrayOutputStream stream = IBISUtilsHandler.readStream(inputMessage);
            // The whole stream is buffered in memory before it is decoded.
            return stream.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new VelnonexException("Error reading input message.", e);
        }
    }

    @Override
    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws JSONSchemaValidationFailedException {
        final JSONValidatorModel model = new JSONValidatorModel(propertyHandler);

        // Only a configured external URI can be tested. The test passes when loading the schema
        // does not throw. A setup with no URI fails with JSONValidatorURINotSet.
        if (model.isExternalURILocation()) {
            this.jsonSchemaLoader.loadSchema(model);
        } else {
            throw new JSONSchemaValidationFailedException("JSONValidatorURINotSet");
        }
    }

    @Override
    public String getSystemConnectionIdentifier(String moduleId, String moduleName,
            IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        // Every call throws, whatever the arguments.
        throw new VelnonexException("FunctionNotYetImplemented", "getSystemConnectionIdentifier");
    }

    private void verifyInputStreams(InputStream[] inputMessages, InputStream[] propertyMessages,
            OutputStream[] outputMessages) throws VelnonexException {
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }

        // Two non-null property streams are required, though execute reads only the first.
        if (propertyMessages == null || propertyMessages.length < 2 || propertyMessages[0] == null
                || propertyMessages[1] == null) {
            throw new VelnonexException("MissingPropertyMessage");
        }

        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
            throw new VelnonexException("MissingOutputMessage");
        }
    }
}
