/*
 * Tests the JSON validator with a static draft-07 schema in both validator modes. Valid messages
 * come out unchanged, while an invalid one is replaced by an XML report that names the broken
 * rule. run rebuilds the module for each call, so each run reads the schema from a fresh stream.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JSONValidatorTest {
    /**
     * id is required and must be an integer; name is optional and must be a string.
     */
    private static final String SCHEMA = "{\"$schema\":\"http://json-schema.org/draft-07/schema#\",\"type\":\"object\","
            + "\"required\":[\"id\"],\"properties\":{\"id\":{\"type\":\"integer\"},\"name\":{\"type\":\"string\"}}}";

    private static String run(boolean modern, String json) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        // as the schema panel stores a static schema file: an internal document property
        InternalDocumentProperty schema = new InternalDocumentProperty(JSONValidatorModel.PROPERTY_STATIC_SCHEMA,
                new ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8)));
        schema.setDocName("order.schema.json");
        module.setProperty(schema);
        // Picks the validator mode as the string "true" or "false".
        module.setProperty("JSONModernValidator", String.valueOf(modern));
        return EngineRun.run(JSONValidator.class, module, null, json.getBytes(StandardCharsets.UTF_8)).text();
    }

    @Test
    void validMessagesPassAndAnInvalidOneGetsTheReport() throws Exception {
        for (boolean modern : new boolean[] { true, false }) {
            assertEquals("{\"id\":1,\"name\":\"a\"}", run(modern, "{\"id\":1,\"name\":\"a\"}"));
            // Passes without name, because only id is required.
            assertEquals("{\"id\":2}", run(modern, "{\"id\":2}"));
            // A string id breaks the integer type, so the output must be a report, not the
            // message.
            String report = run(modern, "{\"id\":\"x\"}");
            assertTrue(report.startsWith("<?xml") && report.contains("<Validation><Errors") && report.contains("integer"), report);
        }
    }
}
