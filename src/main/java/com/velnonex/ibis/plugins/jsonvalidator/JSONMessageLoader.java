/*
 * Parses the input message text into a Jackson tree. It uses an ObjectMapper built once per
 * loader, limited by the model's JSONDocumentSettings, so oversized or overly deep input fails
 * during parsing. Missing input and parse failures both become JSONSchemaValidationFailedException
 * under the same message key.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;

class JSONMessageLoader {

    /**
     * This mapper is built in the constructor and reused for every message this loader parses.
     */
    private final ObjectMapper objectMapper;


    public JSONMessageLoader(JSONValidatorModel model) {
        this.objectMapper = createObjectMapper(model);
    }

    public JsonNode loadMessage(String message) throws JSONSchemaValidationFailedException {

        if (StringUtil.isNotSet(message)) {
            throw new JSONSchemaValidationFailedException("JSONValidatorMissingInputMessage");
        }

        try {
            // A breach of a limit, such as nesting deeper than maxNestingDepth, is thrown by
            // Jackson during readTree as an IOException subtype and is caught below.
            return objectMapper.readTree(message);
        } catch (IOException e) {
            // Syntax errors and limit breaches are reported under the same key as missing input,
            // with Jackson's exception kept as the nested cause.
            throw new JSONSchemaValidationFailedException("JSONValidatorMissingInputMessage", e);

        }

    }

    private ObjectMapper createObjectMapper(JSONValidatorModel jsonValidatorModel) {
        // The settings are read once, at construction, so later changes to the model do not reach
        // an existing loader.
        StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
                .maxDocumentLength(jsonValidatorModel.getJSONDocumentSettings().getMaxDocumentLength())
                .maxNameLength(jsonValidatorModel.getJSONDocumentSettings().getMaxNameLength())
                .maxNestingDepth(jsonValidatorModel.getJSONDocumentSettings().getMaxNestingDepth())
                .maxNumberLength(jsonValidatorModel.getJSONDocumentSettings().getMaxNumberLength())
                .maxStringLength(jsonValidatorModel.getJSONDocumentSettings().getMaxStringLength())
                .build();

        JsonFactory jsonFactory = JsonFactory.builder()
                .streamReadConstraints(streamReadConstraints)
                .build();
        // The constraints apply only because the mapper is built on this configured JsonFactory.
        return new ObjectMapper(jsonFactory);
    }
}
