/*
 * Tests the line reader, which returns a block of lines from a start position and records in
 * workflow variables how many lines it read and where it stopped.
 */
package com.velnonex.ibis.plugins.linereader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LineReaderTest {

    @Test
    void readsABlockOfLinesAndReportsWhereItStopped() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        // Start 1 with block size 2 gives "two" and "three", so indexes count from 0.
        module.setProperty("lr.startIndex", "1");
        module.setProperty("lr.blockSize", "2");
        module.setProperty("lr.lineBreak", "LF");
        // CRLF input with lineBreak LF: the lines come out joined by "\n" without the "\r".
        EngineRun run = EngineRun.run(LineReader.class, module, null, "one\r\ntwo\r\nthree\r\nfour\r\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("two\nthree", run.text());
        // linesRead is 2, and currentIndex is 3 = start 1 + 2 read.
        assertEquals("2", run.variables().getProperty("lr.linesRead"));
        assertEquals("3", run.variables().getProperty("lr.currentIndex"));

        // From index 3 only "four" is left, so the block is shorter than 2; this input also has no
        // trailing newline.
        module.setProperty("lr.startIndex", "3");
        assertEquals("four", EngineRun.run(LineReader.class, module, null, "one\ntwo\nthree\nfour".getBytes(StandardCharsets.ISO_8859_1)).text());
    }
}
