/*
 * Runs CLI commands in-process through RawCommandExecutor and ScriptableCommandExecutor, and once
 * in a child JVM, checking what is printed when arguments fail their checks. BeforeAll sets up a
 * class-wide ServerConfiguration that answers only ServerInformation, with this client's own
 * version, and AfterAll destroys it. Every test in between shares that configuration. Sessions get
 * the user root and either no client or a proxy client that answers getObject with a fixed message
 * list.
 */
package com.velnonex.ibis.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.cli.executors.RawCommandExecutor;
import com.velnonex.ibis.cli.executors.ScriptableCommandExecutor;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.apache.commons.cli.PosixParser;
import org.junit.jupiter.api.Test;

/** The shell's commands as the CLI runs them, on checks made before any server call. */
class CLICommandsTest {

    /** The server's configuration as the CLI has it after login: here only the server's version, this client's. */
    @org.junit.jupiter.api.BeforeAll
    static void serverConfiguration() throws Exception {
        // The server version equals the client's own, so a version comparison after login finds
        // them equal; every other property lookup returns null.
        MapProperty info = new MapProperty("ServerInformation");
        info.setProperty(new StringProperty("ServerVersion", IBISVersion.getActualVersion().toString(), "AdminServerVersion"));
        ServerConfiguration.initialize(new I_ServerConfigurationHandler() {
            public void addPropertyChangeListener(PropertyChangeListener listener) { }
            public void removePropertyChangeListener(PropertyChangeListener listener) { }
            public void setProperty(IBISProperty property) { }
            public IBISProperty getProperty(String name) { return "ServerInformation".equals(name) ? info : null; }
            public <T extends IBISProperty> T getProperty(T prop) { return null; }
            public String asXML() { return ""; }
            public void initialize() { }
            public void reloadServerDetails(IBISProperty property) { }
        });
    }

    @org.junit.jupiter.api.AfterAll
    static void noServerConfiguration() {
        ServerConfiguration.destroy();
    }

    private static Session rootSession() {
        // A null client: the tests that use it only reach checks made before any server call.
        SessionImpl session = new SessionImpl(null);
        session.setUser("root");
        return session;
    }

    /** What the shell prints for a failed --execCommand: the result text of the error. */
    private static String execFails(String mode, String command) {
        // start() must throw; the exception is then rendered through CommandResult, the same text
        // the shell prints for an error.
        Exception e = assertThrows(Exception.class, () -> new RawCommandExecutor(rootSession(), new ByteArrayOutputStream(), mode, command).start());
        return new CommandResult(e).toString();
    }

    @Test
    void cacheModeHasTraceWithItsNodeNameCheck() {
        // In CACHE mode, trace with no node name fails on its argument check.
        String out = execFails("CACHE", "trace");
        assertTrue(out.contains("Missing <NODENAME> argument."), out);
    }

    @Test
    void errorKeysPrintTheirTextWithTheUsage() {
        // With no mode, process alone fails, and its error text carries the export usage line.
        String out = execFails(null, "process");
        assertTrue(out.contains("Command missing. Usage: export "), out);
    }

    @Test
    void oneShotRenameOptionIsDispatched() throws Exception {
        ScriptableCommandExecutor executor = new ScriptableCommandExecutor(new PosixParser(), true);
        java.io.PrintStream stdout = System.out;
        // The executor prints to System.out, so the stream is swapped for a buffer and restored in
        // finally; a failing call cannot leave it redirected.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // --renameFile with only one value gives FAILURE from processLine and prints the
            // syntax message.
            assertEquals(CLI.ExitStatus.FAILURE, executor.processLine(rootSession(),
                    new PosixParser().parse(new CLI().buildCommandOptions(), new String[] {"--renameFile", "old"})));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(buf.toString(StandardCharsets.UTF_8).contains("Invalid syntax for rename"), buf.toString(StandardCharsets.UTF_8));
    }

    @Test
    void oneShotExportFileAloneAsksForTheExportOption() throws Exception {
        ScriptableCommandExecutor executor = new ScriptableCommandExecutor(new PosixParser(), true);
        java.io.PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // --exportFile with no export option also gives FAILURE.
            assertEquals(CLI.ExitStatus.FAILURE, executor.processLine(rootSession(),
                    new PosixParser().parse(new CLI().buildCommandOptions(), new String[] {"--exportFile", "out.zip"})));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(buf.toString(StandardCharsets.UTF_8).contains("Missing export option"), buf.toString(StandardCharsets.UTF_8));
    }

    @Test
    void msglistListsAMessageSentWithoutSubject() throws Exception {
        // The message gets a sender and a date but no subject, so the listing must cope with the
        // absent subject.
        ISMessage msg = new ISMessage();
        msg.setSender("admin");
        msg.setDate(new java.util.Date(0));
        ListProperty index = new ListProperty("Messages");
        index.addProperty(msg.toMapProperty(true));
        String xml = PropertyHelper.toDocumentString(index);
        // The proxy client returns the XML of the one-entry list for getObject and null for every
        // other method.
        I_IBISClientInterface client = (I_IBISClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {I_IBISClientInterface.class}, (proxy, method, args) -> "getObject".equals(method.getName()) ? xml : null);
        SessionImpl session = new SessionImpl(client);
        session.setUser("root");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new RawCommandExecutor(session, out, null, "msglist").start();
        String list = out.toString(StandardCharsets.UTF_8);
        // The row must show a 0 followed by padding, the sender, and never the text null for the
        // absent subject.
        assertTrue(list.contains("0    ") && list.contains("admin") && !list.contains("null"), list);
    }

    @Test
    void deploySystemNameCheckPrintsItsText() throws Exception {
        // CLI.main ends by exiting the JVM, so it runs in a child with this test's class path and
        // --add-opens for java.io; the system name a/b holds a slash, which the check refuses.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), CLI.class.getName(),
                "--deployCreateProperties", "out.xml", "--deployWorkflowArchive", "a.zip", "--deployConfiguration", "ibis_deploy.xml",
                "--deploySystemName", "a/b").redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a full pipe cannot stall the child;
        // redirectErrorStream merges stderr into it.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        // The child must exit with ERROR_EXIT_CODE and print the execution error with the
        // allowed-characters text.
        assertEquals(CLI.ERROR_EXIT_CODE, p.exitValue(), out);
        assertTrue(out.contains("EXECUTION ERROR") && out.contains("Only letters, digits, spaces"), out);
    }
}
