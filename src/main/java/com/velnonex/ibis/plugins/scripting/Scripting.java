/*
 * Runs a user script through javax.script for one module call. The first property stream supplies
 * the module properties, including the language and the script text; an optional second stream
 * supplies the workflow variables. The script may change the variables, which are then written to
 * the second property output stream. The first input and output streams are bound as they are, so
 * the script reads and writes message content itself. Script errors are reported with the engine's
 * message, and any other failure is wrapped under a fixed internal error key.
 */
package com.velnonex.ibis.plugins.scripting;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Server side of the Scripting module: runs the module's "Script" with the javax.script engine of
 * the language in "ScriptLanguage" (chosen in ScriptingWizardPanel). The script sees the input
 * stream as "input", the output stream as "output", the workflow variables as "variables" and
 * the module properties as "properties"; the variables are written back after the run.
 */
public class Scripting implements I_IBISPluginInterface {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Scripting.class);

    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
            OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
        // The module properties are required, because without them neither the language nor the
        // script is known.
        if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null) {
            throw new VelnonexException("MissingPropertyMessage");
        }
        IBISPropertyHandler properties = new IBISPropertyHandler(propertyMessages[0]);
        // Variables are optional: a missing or null second stream gives an empty handler, so the
        // script always sees a non-null variables binding.
        IBISPropertyHandler variables = propertyMessages.length > 1 && propertyMessages[1] != null
                ? new IBISPropertyHandler(propertyMessages[1]) : new IBISPropertyHandler();
        String language = properties.getProperty("ScriptLanguage", "");
        ScriptEngine engine = getEngineByLanguage(language);
        if (engine == null) {
            throw new VelnonexException("No script engine found for language '" + language + "'.");
        }
        Bindings bindings = engine.createBindings();
        // A missing or empty stream array is bound as null instead of failing, so a script that
        // ignores input or output still runs.
        bindings.put("input", inputMessages != null && inputMessages.length > 0 ? inputMessages[0] : null);
        bindings.put("output", outputMessages != null && outputMessages.length > 0 ? outputMessages[0] : null);
        bindings.put("variables", variables);
        bindings.put("properties", properties);
        try {
            Tracer.debug("execute: running script in " + language);
            // The bindings passed here serve as the engine scope for this evaluation only, so
            // nothing from one call is left in the engine's own scope.
            engine.eval(properties.getProperty("Script", ""), bindings);
            // Flushed after the script has run, so buffered output reaches the stream before the
            // variables are written and the call returns.
            if (outputMessages != null && outputMessages.length > 0 && outputMessages[0] != null) {
                outputMessages[0].flush();
            }
            // Variables go to index 1, matching the input side where index 1 holds them; with
            // fewer than two output streams, any changes the script made to the variables are
            // dropped.
            if (propertyOutputMessages != null && propertyOutputMessages.length > 1 && propertyOutputMessages[1] != null) {
                variables.writeAsXml(propertyOutputMessages[1]);
            }
        } catch (ScriptException e) {
            Tracer.error("execute: script failed", e);
            throw new VelnonexException("Script error: " + e.getMessage(), e);
        } catch (Exception e) {
            Tracer.error("execute:", e);
            throw new VelnonexException("InternalModuleError", e, "Scripting");
        }
    }

    /**
     * The engine of the first factory whose language name matches case-insensitively, as the
     * wizard lists them; null if none does.
     */
    private static ScriptEngine getEngineByLanguage(String language) {
        // A new manager is built on every call and the factories are checked in the order it
        // returns them; the first match wins, so with two factories both named JavaScript the one
        // listed first is used.
        for (ScriptEngineFactory factory : new ScriptEngineManager().getEngineFactories()) {
            if (factory.getLanguageName().equalsIgnoreCase(language)) {
                return factory.getScriptEngine();
            }
        }
        return null;
    }
}
