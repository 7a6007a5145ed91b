/*
 * Round-trips workflow variables through a single bundle variable. A run with Action 0 packs the
 * variables into bundle, and a run with Action 1 unpacks bundle back into separate variables and
 * removes it. The helper checks each time that the message <msg/> passes through unchanged.
 * Restoring when no bundle is present must fail.
 */
package com.velnonex.ibis.plugins.workflowvariablebundler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class WorkflowVariableBundlerTest {

    /**
     * Runs the bundler with VariableName bundle and the given Action code, and returns the
     * workflow variables as they stand after the run.
     */
    private static IBISPropertyHandler run(String action, IBISPropertyHandler variables) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("VariableName", "bundle");
        module.setProperty("Action", action);
        EngineRun run = EngineRun.run(WorkflowVariableBundler.class, module, variables, "<msg/>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<msg/>", run.text());
        return run.variables();
    }

    @Test
    void savesTheVariablesInOneAndRestoresThem() throws Exception {
        IBISPropertyHandler variables = new IBISPropertyHandler();
        variables.setProperty("customer", "ACME & Co");
        variables.setProperty("amount", 42);
        IBISPropertyHandler saved = run("0", variables);

        IBISPropertyHandler later = new IBISPropertyHandler();
        // Only the bundle is carried over, so customer and amount after the second run must come
        // from it. The ampersand and the integer 42 show that text and numbers survive packing.
        later.setProperty("bundle", saved.getProperty("bundle"));
        IBISPropertyHandler restored = run("1", later);
        assertEquals("ACME & Co", restored.getProperty("customer"));
        assertEquals(42, restored.getIntProperty("amount", 0));
        assertNull(restored.getProperty("bundle"));

        assertThrows(VelnonexException.class, () -> run("1", new IBISPropertyHandler()));
    }
}
