/*
 * Runs DataStreamAnalyzer on a byte array in one MIME mode, checks that the output is the input
 * unchanged, and returns the variables the run recorded. The test checks the PDF type under both
 * Tika and MimeUtil modes, the stream length variable, and XML detection under MimeUtil.
 */
package com.velnonex.ibis.plugins.datastreamanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DataStreamAnalyzerTest {

    private static IBISPropertyHandler analyze(String mode, byte[] data) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty(DataStreamAnalyzer.MIME_MODE_KEY, mode);
        EngineRun run = EngineRun.run(DataStreamAnalyzer.class, module, null, data);
        // ISO-8859-1 maps each byte to one character, so the string comparison is a byte-for-byte
        // check that the analyzer passed the data on unchanged.
        assertEquals(new String(data, StandardCharsets.ISO_8859_1), run.output.toString("ISO-8859-1"));
        return run.variables();
    }

    @Test
    void guessesTheTypeAndPassesTheDataOn() throws Exception {
        // A minimal body that starts with the %PDF- header and ends with %%EOF.
        byte[] pdf = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF".getBytes(StandardCharsets.ISO_8859_1);
        IBISPropertyHandler tika = analyze("Tika", pdf);
        assertEquals("application/pdf", tika.getProperty(DataStreamAnalyzer.MIME_TYPE_KEY));
        // The length is stored as the decimal string of the byte count.
        assertEquals(String.valueOf(pdf.length), tika.getProperty(DataStreamAnalyzer.STREAM_LENGTH_KEY));
        assertEquals("application/pdf", analyze("MimeUtil", pdf).getProperty(DataStreamAnalyzer.MIME_TYPE_KEY));
        assertEquals("text/xml", analyze("MimeUtil", "<?xml version='1.0'?><a/>".getBytes(StandardCharsets.ISO_8859_1))
                .getProperty(DataStreamAnalyzer.MIME_TYPE_KEY));
    }
}
