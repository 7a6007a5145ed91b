/*
 * Checks that the workflow starter emits the message file stored in its module and exposes that
 * file's MD5 as a workflow variable. Each loop pass rewrites the same start.xml, attaches it again
 * and stores a freshly computed MD5 before running. The second pass therefore shows that the
 * output follows the current file, not the first one. A final run with the option off expects
 * empty output and no variable.
 */
package com.velnonex.ibis.plugins.workflowstarter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.workflowstarter.panels.IBISWorkflowStarterMessagePanel.Property;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IBISWorkflowStarterTest {

    /** The start message stored in the module is the output, its MD5 (as the panel stores it) the variable workflowStarter.MD5. */
    @Test
    void startsWithTheStoredMessage(@TempDir Path dir) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        // Both messages go through the same module object, so each pass overwrites the previous
        // pass's properties instead of adding to them.
        for (String message : new String[] { "<order>one</order>", "<order>two</order>" }) {
            Path file = Files.writeString(dir.resolve("start.xml"), message);
            module.setProperty(Property.USEOUTPUTMESSAGEFILE, true);
            module.setProperty(new InternalDocumentProperty(Property.OUTPUTMESSAGE, file.toFile()));
            // Encoder hashes the file's bytes, and the result is turned into a String, the form
            // the module keeps under OUTPUTMESSAGEMD5.
            String md5 = new String(Encoder.encode(Files.newInputStream(file), Encoder.MD5));
            module.setProperty(Property.OUTPUTMESSAGEMD5, md5);
            // The input is empty, so whatever appears as output comes only from the stored
            // message.
            EngineRun run = EngineRun.run(IBISWorkflowStarter.class, module, new byte[0]);
            assertEquals(message, run.text());
            assertEquals(md5, run.variables().getProperty("workflowStarter.MD5"));
        }
        // without the tick the stored message is not sent
        module.setProperty(Property.USEOUTPUTMESSAGEFILE, false);
        EngineRun unticked = EngineRun.run(IBISWorkflowStarter.class, module, new byte[0]);
        assertEquals("", unticked.text());
        assertNull(unticked.variables().getProperty("workflowStarter.MD5"));
    }
}
