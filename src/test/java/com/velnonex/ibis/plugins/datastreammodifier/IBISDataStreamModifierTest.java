/*
 * Runs IBISDataStreamModifier over ISO-8859-1 text with two hex byte replacements, first over the
 * whole input and then over a byte range set by the read counters.
 */
package com.velnonex.ibis.plugins.datastreammodifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IBISDataStreamModifierTest {

    private static String run(IBISPropertyHandler module, String input) throws Exception {
        return EngineRun.run(IBISDataStreamModifier.class, module, null, input.getBytes(StandardCharsets.ISO_8859_1)).output
                .toString("ISO-8859-1");
    }

    @Test
    void replacesByteSequencesWithinTheByteRange() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        // The unsuffixed pair and the ".1" pair are two independent rules: CRLF becomes LF, and
        // each comma becomes two semicolons.
        module.setProperty("ByteHexCleaner", "0x0D 0x0A");
        module.setProperty("ReplaceByteHex", "0x0A");
        module.setProperty("ByteHexCleaner.1", "0x2C");
        module.setProperty("ReplaceByteHex.1", "0x3B 0x3B");
        // Worked through: a,b CRLF becomes a;;b LF, and likewise for c,d.
        assertEquals("a;;b\nc;;d\n", run(module, "a,b\r\nc,d\r\n"));

        // Counting bytes from 1, the input holds a(1) ,(2) b(3) CR(4) LF(5) c(6) ,(7) d(8), so the
        // range keeps bytes 3 to 7 inclusive; the replacements then turn them into b, LF, c and
        // ";;".
        module.setProperty("StartReadByteCounter", "3");
        module.setProperty("EndReadByteCounter", "7");
        assertEquals("b\nc;;", run(module, "a,b\r\nc,d\r\n"));
    }
}
