package com.velnonex.ibis.plugins.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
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
        for (String message : new String[] { "one, two", "größe" }) {
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            EngineRun run = EngineRun.run(IBISConfiguration.class, module, bytes);
            assertEquals(message, run.text());
            assertEquals(String.valueOf(bytes.length), run.variables().getProperty("ISDataStreamSize"));
        }
        // another operation name takes the message for a configuration request, which must be XML
        module.setProperty("Operation", "getDataStreamSise");
        assertThrows(VelnonexException.class,
                () -> EngineRun.run(IBISConfiguration.class, module, "one, two".getBytes(StandardCharsets.UTF_8)));
    }
}
