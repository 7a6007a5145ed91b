/*
 * Test harness that runs a server plugin the way the engine does and captures everything the
 * plugin writes. The static run methods build the input and property streams. execute then
 * confirms the plugin's server class in the bundled plugin configuration, wraps the streams in
 * PluginExecutorData and calls the plugin. Afterwards the instance gives the results back through
 * text() and variables(). The root-directory system property is set for the run only when none is
 * set, and it is cleared again afterwards, even when the plugin throws.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs a plugin as the engine's WorkflowExecutor does: the server class that conf/plugin.xml names for it (as the first
 * start lays it out), created through PluginExecutorData, with one input message, the property streams module
 * properties, workflow variables and module XML, the output and the error output, and five property outputs.
 */
public final class EngineRun {
    /**
     * The main output, which text() reads back as UTF-8.
     */
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /** the error output, which a failing plugin may fill for its module's error branch */
    public final ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
    /**
     * All five slots are filled in the constructor, so a plugin never gets a null output;
     * variables() reads slot 1 back.
     */
    public final ByteArrayOutputStream[] propertyOutputs = new ByteArrayOutputStream[5];
    /**
     * Starts empty and is replaced in execute when property stream 1 is present; variables() falls
     * back to it when the plugin wrote nothing to property output 1.
     */
    private IBISPropertyHandler workflowVariables = new IBISPropertyHandler();

    public EngineRun() {
        for (int i = 0; i < propertyOutputs.length; i++) {
            propertyOutputs[i] = new ByteArrayOutputStream();
        }
    }

    /**
     * Keeps the fixed order: module properties, workflow variables, module XML. A null handler
     * becomes an empty one and null XML an empty stream, so no slot is ever null.
     */
    public static InputStream[] propertyStreams(IBISPropertyHandler module, IBISPropertyHandler variables, byte[] moduleXml) {
        return new InputStream[] { module.getInputStream(),
                (variables == null ? new IBISPropertyHandler() : variables).getInputStream(),
                new ByteArrayInputStream(moduleXml == null ? new byte[0] : moduleXml) };
    }

    public static EngineRun run(Class<?> pluginClass, IBISPropertyHandler module, byte[] input) throws Exception {
        // Shorthand for a run with no workflow variables.
        return run(pluginClass, module, null, input);
    }

    /** A null input is a null input stream, as a listener connector gets it. */
    public static EngineRun run(Class<?> pluginClass, IBISPropertyHandler module, IBISPropertyHandler variables, byte[] input)
            throws Exception {
        // Wraps the single input and passes a bare <Module/> element as the module XML.
        return run(pluginClass, new InputStream[] { input == null ? null : new ByteArrayInputStream(input) },
                propertyStreams(module, variables, "<Module/>".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    public static EngineRun run(Class<?> pluginClass, InputStream[] inputs, InputStream[] propertyStreams) throws Exception {
        // Each static run uses a new instance, so the outputs of different runs never mix.
        return new EngineRun().execute(pluginClass, inputs, propertyStreams);
    }

    /** Runs the plugin into this run's streams, which keep what it wrote when it fails (its error output). */
    public EngineRun execute(Class<?> pluginClass, InputStream[] inputs, InputStream[] propertyStreams) throws Exception {
        DefaultEnvironment.init(); // the "BC" security provider, as every program of the product sets up at start
        // the server's root folder, which the running server sets; plugins name their folders from it
        boolean setRoot = System.getProperty("ibis.root.directory") == null;
        // Only a property that this run set is cleared later, so a root directory chosen by the
        // caller is kept.
        if (setRoot) {
            System.setProperty("ibis.root.directory", System.getProperty("java.io.tmpdir"));
        }
        try {
            // The server class is looked up first, so an unregistered plugin fails before anything
            // is created; output index 0 is the main output and index 1 the error output.
            PluginExecutorData data = new PluginExecutorData(serverClass(pluginClass), inputs, propertyStreams,
                    new OutputStream[] { output, errorOutput }, propertyOutputs, null, "1", null);
            // the workflow variables, which the engine also hands over as an object (plugins that take its data use it)
            if (propertyStreams.length > 1 && propertyStreams[1] != null) {
                // A stream can be read only once, so its bytes are taken, the slot gets a new
                // stream over them for the plugin, and a second copy is parsed into the variables
                // object.
                byte[] variables = propertyStreams[1].readAllBytes();
                propertyStreams[1] = new ByteArrayInputStream(variables);
                workflowVariables = new IBISPropertyHandler(new ByteArrayInputStream(variables));
            }
            // Set on every run, so a plugin that reads the object gets at least an empty handler.
            data.setWorkflowSystemProperties(workflowVariables);
            // The streams are taken back out of data, so the plugin receives exactly what
            // PluginExecutorData holds.
            data.getPluginObject().execute(data.getInputStreamArray(), data.getPropertyStreamArray(), data.getOutputStreamArray(),
                    data.getPropertyOutputStreamArray());
        } finally {
            if (setRoot) {
                // Runs even when the plugin throws, so a failing test does not leave the property
                // set for later tests.
                System.clearProperty("ibis.root.directory");
            }
        }
        return this;
    }

    /** The server class of the plugin of conf/plugin.xml, read as the server reads it, that is pluginClass. */
    private static String serverClass(Class<?> pluginClass) throws Exception {
        // Checks every plugin in the bundled configuration and returns the first whose server
        // class equals the given name; the string returned is that same name, so the lookup only
        // confirms that the class is registered.
        try (InputStream in = EngineRun.class.getResourceAsStream("/ibis_root/conf/plugin.xml")) {
            for (PluginData plugin : IBISPluginEngine.readPluginsXMLInputStream(in).values()) {
                if (plugin.getServerJavaClass().equals(pluginClass.getName())) {
                    return plugin.getServerJavaClass();
                }
            }
        }
        // Reached only when no entry matches.
        throw new IllegalArgumentException("conf/plugin.xml names no plugin of server class " + pluginClass.getName());
    }

    public String text() {
        return output.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The workflow variables after the run, as the engine takes them: property output 1 if written, else the object. */
    public IBISPropertyHandler variables() throws Exception {
        // An empty property output 1 means the plugin wrote no variables, so the object handed to
        // it in execute is returned instead.
        return propertyOutputs[1].size() > 0 ? new IBISPropertyHandler(new ByteArrayInputStream(propertyOutputs[1].toByteArray()))
                : workflowVariables;
    }
}
