package com.velnonex.ibis.plugins;

import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs a plugin as the engine's WorkflowExecutor does: created by class name, one input message, the property streams
 * module properties, workflow variables and module XML, one output and five property outputs.
 */
public final class EngineRun {
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final ByteArrayOutputStream[] propertyOutputs = new ByteArrayOutputStream[5];

    private EngineRun() {
        for (int i = 0; i < propertyOutputs.length; i++) {
            propertyOutputs[i] = new ByteArrayOutputStream();
        }
    }

    public static InputStream[] propertyStreams(IBISPropertyHandler module, IBISPropertyHandler variables, byte[] moduleXml) {
        return new InputStream[] { module.getInputStream(),
                (variables == null ? new IBISPropertyHandler() : variables).getInputStream(),
                new ByteArrayInputStream(moduleXml == null ? new byte[0] : moduleXml) };
    }

    public static EngineRun run(Class<?> pluginClass, IBISPropertyHandler module, byte[] input) throws Exception {
        return run(pluginClass, module, null, input);
    }

    /** A null input is a null input stream, as a listener connector gets it. */
    public static EngineRun run(Class<?> pluginClass, IBISPropertyHandler module, IBISPropertyHandler variables, byte[] input)
            throws Exception {
        return run(pluginClass, new InputStream[] { input == null ? null : new ByteArrayInputStream(input) },
                propertyStreams(module, variables, "<Module/>".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    public static EngineRun run(Class<?> pluginClass, InputStream[] inputs, InputStream[] propertyStreams) throws Exception {
        EngineRun run = new EngineRun();
        DefaultEnvironment.init(); // the "BC" security provider, as every program of the product sets up at start
        // the server's root folder, which the running server sets; plugins name their folders from it
        boolean setRoot = System.getProperty("ibis.root.directory") == null;
        if (setRoot) {
            System.setProperty("ibis.root.directory", System.getProperty("java.io.tmpdir"));
        }
        try {
            I_IBISPluginInterface plugin = (I_IBISPluginInterface) Class.forName(pluginClass.getName()).getDeclaredConstructor()
                    .newInstance();
            plugin.execute(inputs, propertyStreams, new OutputStream[] { run.output }, run.propertyOutputs);
        } finally {
            if (setRoot) {
                System.clearProperty("ibis.root.directory");
            }
        }
        return run;
    }

    public String text() {
        return output.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The workflow variables the plugin wrote back (property output 1). */
    public IBISPropertyHandler variables() throws Exception {
        return new IBISPropertyHandler(new ByteArrayInputStream(propertyOutputs[1].toByteArray()));
    }
}
