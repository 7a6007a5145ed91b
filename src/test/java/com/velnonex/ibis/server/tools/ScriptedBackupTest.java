package com.velnonex.ibis.server.tools;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.Test;

class ScriptedBackupTest {

    /** A backup without its archive file names the missing option and shows the help. */
    @Test
    void missingFileOptionIsNamedWithTheHelp() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            assertThrows(MissingOptionException.class, () -> new ScriptedBackup().execute(new String[] { "--userGroup", "sales" }));
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("ERROR - Missing option: file") && text.contains("usage: backup"), text);
    }
}
