package com.velnonex.ibis.configuration.deploy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A compare wizard's deployment, as its deploy page runs it (DeploymentThread), through the server behind the licence
 * check to a remote system that is a listener here.
 */
class DeploymentHelperTest {

    /** A remote system chosen with https gets the deployment, with its login, over TLS. */
    @Test
    void theDeploymentGoesToTheRemoteSystemByTheProtocolOfTheCompare() throws Exception {
        String out = inChildJvm(DeployCase.class, "https");
        assertTrue(out.contains("REMOTE GOT: "), out);
        String received = out.substring(out.indexOf("REMOTE GOT: ") + "REMOTE GOT: ".length());
        assertTrue(received.startsWith("\u0016"), received); // a TLS handshake
        assertFalse(received.contains("Authorization: Basic"), received);
    }

    /** An EDI rule goes to the remote system with its qualifier, not with the rule a second time, in the qualifier part. */
    @Test
    void anEdiRuleGoesWithItsQualifier() throws Exception {
        String out = inChildJvm(DeployCase.class, "http", "ORDERS.xml");
        assertTrue(out.contains("REMOTE GOT: "), out);
        String received = out.substring(out.indexOf("REMOTE GOT: "));
        assertTrue(received.contains("name=\"qualifierFile\""), received);
        String qualifierPart = received.substring(received.indexOf("name=\"qualifierFile\""));
        assertTrue(qualifierPart.contains("<Qualifier><List id=\"q1\"/></Qualifier>") && !qualifierPart.contains("<Rule"), qualifierPart);
    }

    /**
     * In a child JVM, as the client's non-blocking server calls need AWT opened to them: deploys, with the protocol of
     * the first argument, to a listener that prints the first bytes it receives; with a second argument, the EDI rule of
     * that name, stored with a qualifier, and the listener prints the request up to its last chunk.
     */
    static class DeployCase {
        public static void main(String[] args) throws Exception {
            BehindLicenceCheck.start();
            ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
            if (registry.getWorkflowEngine() == null) {
                registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
            }
            IBISConfigurationSuite.ToolsetInServerMode = true; // the client in the server's JVM
            ConnectionData login = CurrentUser.getConnectionData();
            login.setServerURL("http://127.0.0.1:8000/ibis/servlet/XmlRpcServlet");
            login.setUserName("root");
            login.setPassword(BehindLicenceCheck.ROOT_PASSWORD);
            try (ServerSocket remote = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                StringBuilder received = new StringBuilder();
                Thread listener = new Thread(() -> {
                    try (Socket caller = remote.accept()) {
                        caller.setSoTimeout(5000);
                        byte[] bytes = new byte[4096];
                        int n;
                        do {
                            n = caller.getInputStream().read(bytes);
                            received.append(new String(bytes, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1));
                        } while (args.length > 1 && n > 0 && !received.toString().endsWith("\r\n0\r\n\r\n")); // up to the last chunk
                    } catch (IOException e) {
                        received.append(e);
                    }
                });
                listener.start();
                DeployData reports = new DeployData();
                reports.setType("Reports");
                reports.setData("none");
                if (args.length > 1) {
                    EDIDataFacade rules = registry.getDataFacade().getEDIDataFacade();
                    rules.setRule(args[1], new ByteArrayInputStream("<Rule layout=\"hwed\"/>".getBytes(StandardCharsets.UTF_8)));
                    rules.setRuleQualifier(args[1], new ByteArrayInputStream("<Qualifier><List id=\"q1\"/></Qualifier>".getBytes(StandardCharsets.UTF_8)));
                    reports.setType("EdiRules");
                    reports.setData(args[1] + "###" + args[1]); // as the EDI rules' compare wizard names a rule
                }
                new DeploymentThread(new RemoteSystemDetails(args[0], "127.0.0.1", String.valueOf(remote.getLocalPort()), "root", "s3cretpw",
                        args.length > 1 ? RestURLConstants.EDI_ENDPOINT : RestURLConstants.REPORT_ENDPOINT), reports,
                        args.length > 1 ? RestURLConstants.DEPLOY_EDI_OBJECT_NAME : RestURLConstants.DEPLOY_REPORT_OBJECT_NAME).run();
                listener.join(10000);
                System.out.println("REMOTE GOT: " + received);
            }
            System.exit(0);
        }
    }

    private static String inChildJvm(Class<?> main, String... args) throws Exception {
        ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens",
                "java.desktop/java.awt=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-exports",
                "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName())
                .redirectErrorStream(true);
        child.command().addAll(List.of(args));
        return new String(child.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
