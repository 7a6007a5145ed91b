/*
 * Runs the Scripting plugin through EngineRun with a JavaScript script and a BeanShell script,
 * each operating on the message bytes and the workflow variables. It also checks that an unknown
 * language, or a script that does not parse, raises VelnonexException. The helper run sets the
 * module's ScriptLanguage and Script properties and seeds the variable greeting with "hello". The
 * scripts reach the message through the bindings input, output and variables.
 */
package com.velnonex.ibis.plugins.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.Test;

class ScriptingTest {

    /**
     * The input string is turned into UTF-8 bytes, and the scripts decode with UTF-8 as well, so
     * "&" and the other characters pass through unchanged.
     */
    private static EngineRun run(String language, String script, String input) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("ScriptLanguage", language);
        module.setProperty("Script", script);
        IBISPropertyHandler variables = new IBISPropertyHandler();
        variables.setProperty("greeting", "hello");
        return EngineRun.run(Scripting.class, module, variables, input.getBytes(StandardCharsets.UTF_8));
    }

    /** JavaScript as the wizard lists it: the language name of the engine that answers to "javascript". */
    private static String javaScript() {
        for (ScriptEngineFactory factory : new ScriptEngineManager().getEngineFactories()) {
            if (factory.getNames().contains("javascript")) {
                return factory.getLanguageName();
            }
        }
        // Fails the test outright when no engine answers to "javascript", instead of letting a
        // later run fail with a less clear error.
        throw new IllegalStateException("no JavaScript engine on the class path");
    }

    @Test
    void javaScriptAndBeanShellScriptsRunOnTheMessageAndVariables() throws Exception {
        // The script reads all input bytes, upper-cases the text and writes it back as UTF-8. It
        // then appends " js" to greeting, giving "hello js" in the returned variables.
        EngineRun js = run(javaScript(), "var s = new java.lang.String(input.readAllBytes(), 'UTF-8');"
                + "output.write(new java.lang.String(s.toUpperCase()).getBytes('UTF-8')); variables.setProperty('greeting', variables.getProperty('greeting') + ' js');",
                "one & two");
        assertEquals("ONE & TWO", js.text());
        assertEquals("hello js", js.variables().getProperty("greeting"));

        // BeanShell is selected by the literal name "BeanShell". Replacing each 'o' with '0' turns
        // "one & two" into "0ne & tw0".
        EngineRun bsh = run("BeanShell", "output.write(new String(input.readAllBytes(), \"UTF-8\").replace('o', '0').getBytes(\"UTF-8\"));",
                "one & two");
        assertEquals("0ne & tw0", bsh.text());

        // No engine is registered under "Cobol"; the exception message has to name the requested
        // language.
        VelnonexException noEngine = assertThrows(VelnonexException.class, () -> run("Cobol", "", ""));
        assertTrue(noEngine.getMessage().contains("Cobol"), noEngine.getMessage());
        // An unterminated call in the script is a syntax error, which also has to surface as
        // VelnonexException.
        assertThrows(VelnonexException.class, () -> run(javaScript(), "output.write(", ""));
    }
}
