/*
 * Runs the configuration plugin with an Operation module property or with an XML request. With
 * getDataStreamSize, the message passes through unchanged and the variable ISDataStreamSize holds
 * its byte count. A request document is checked against a schema before it is answered. The second
 * test starts the licence check, expects an OK status for a valid version query, and expects a
 * refusal when User follows Operation.
 */
package com.velnonex.ibis.plugins.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IBISConfigurationTest {

    /** The operation getDataStreamSize passes the message on and sets ISDataStreamSize to its size in bytes. */
    @Test
    void dataStreamSizeIsTheMessageSizeInBytes() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("Operation", "getDataStreamSize");
        // The first message is plain ASCII, where bytes equal characters. In the second, ö and ß
        // each take two bytes in UTF-8, giving 7 bytes for 5 characters.
        for (String message : new String[] { "one, two", "größe" }) {
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            EngineRun run = EngineRun.run(IBISConfiguration.class, module, bytes);
            assertEquals(message, run.text());
            // The variable is compared with the encoded byte length, not with the character count.
            assertEquals(String.valueOf(bytes.length), run.variables().getProperty("ISDataStreamSize"));
        }
        // another operation name takes the message for a configuration request, which must be XML
        module.setProperty("Operation", "getDataStreamSise");
        assertThrows(VelnonexException.class,
                () -> EngineRun.run(IBISConfiguration.class, module, "one, two".getBytes(StandardCharsets.UTF_8)));
    }

    /** A request is checked against model/configuration.xsd: a valid one is answered, one whose login follows its operation is refused. */
    @Test
    void aRequestThatBreaksTheSchemaIsRefused() throws Exception {
        BehindLicenceCheck.start();
        IBISPropertyHandler module = new IBISPropertyHandler();
        String answer = EngineRun.run(IBISConfiguration.class, module,
                "<ISConfiguration><Operation name=\"getISVersion\"/></ISConfiguration>".getBytes(StandardCharsets.UTF_8)).text();
        assertTrue(answer.contains("<Status>OK</Status>"), answer);
        VelnonexException e = assertThrows(VelnonexException.class, () -> EngineRun.run(IBISConfiguration.class, module,
                "<ISConfiguration><Operation name=\"getISVersion\"/><User>admin</User></ISConfiguration>".getBytes(StandardCharsets.UTF_8)));
        // The refusal is recognised by its message text, not by an error key.
        assertTrue(e.getMessage().contains("no valid structure"), e.getMessage());
    }
}
