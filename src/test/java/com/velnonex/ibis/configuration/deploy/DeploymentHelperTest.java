package com.velnonex.ibis.configuration.deploy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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

    /**
     * In a child JVM, as the client's non-blocking server calls need AWT opened to them: deploys, with the protocol of
     * the argument, to a listener that prints the first bytes it receives.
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
                        int n = caller.getInputStream().read(bytes);
                        received.append(new String(bytes, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1));
                    } catch (IOException e) {
                        received.append(e);
                    }
                });
                listener.start();
                DeployData reports = new DeployData();
                reports.setType("Reports");
                reports.setData("none");
                new DeploymentThread(new RemoteSystemDetails(args[0], "127.0.0.1", String.valueOf(remote.getLocalPort()), "root",
                        "s3cretpw", RestURLConstants.REPORT_ENDPOINT), reports, RestURLConstants.DEPLOY_REPORT_OBJECT_NAME).run();
                listener.join(10000);
                System.out.println("REMOTE GOT: " + received);
            }
            System.exit(0);
        }
    }

    private static String inChildJvm(Class<?> main, String arg) throws Exception {
        ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens",
                "java.desktop/java.awt=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-exports",
                "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName(), arg)
                .redirectErrorStream(true);
        return new String(child.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
