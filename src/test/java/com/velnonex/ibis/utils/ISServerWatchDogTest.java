/*
 * Tests the watchdog in three ways. In process, it is configured through its XML-RPC entry point
 * while a local GreenMail SMTP server on port 25 receives the alarm. As a separate JVM, its
 * XML-RPC port must answer on localhost but not on another IPv4 address of the machine. Through
 * WatchDogController, which in server mode reads its mail settings from ServerConfiguration.
 * Assumptions skip the tests that need a free port 25 or a non-loopback address when the machine
 * lacks them.
 */
package com.velnonex.ibis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.watchdog.WatchDogController;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import javax.mail.internet.MimeMessage;
import org.apache.xmlrpc.XmlRpcClientLite;
import org.junit.jupiter.api.Test;

class ISServerWatchDogTest {

    /** The alarm mails each receiver, as the server configured it over XML-RPC; the watchdog has only the port the server's mail settings give (SMTP's 25). */
    @Test
    void alarmMailsTheReceivers() throws Exception {
        boolean portFree;
        // Binding and closing a socket probes whether port 25 is free. Binding it can also fail
        // for lack of privileges, and then the test is skipped rather than failed.
        try (ServerSocket s = new ServerSocket(ServerSetup.PORT_SMTP, 1, InetAddress.getByName("127.0.0.1"))) {
            portFree = true;
        } catch (Exception e) {
            portFree = false;
        }
        assumeTrue(portFree, "SMTP port 25 on 127.0.0.1 is not free to bind");
        GreenMail mail = new GreenMail(new ServerSetup(ServerSetup.PORT_SMTP, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            ISServerWatchDog watchDog = new ISServerWatchDog(1000);
            // Called through execute with the method name, as an XML-RPC call would be. The
            // receivers are a nested Vector, and one alarm must produce one message for each of
            // them.
            watchDog.execute("ISServerWatchDog.configureEmail", new Vector<>(List.of("127.0.0.1", "admin@example.org", "false", "10",
                    "Admin", "velnonex-IS <host1>: Server doesn't work", "Date: xxxxxxxxxx\nThe system <host1> is not reachable.",
                    new Vector<>(List.of("ops@example.org", "anna@example.org")), "node-1")));
            watchDog.alarm();

            // The messages are read right after alarm returns, with no waiting.
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(2, received.length);
            assertEquals("velnonex-IS <host1>: Server doesn't work", received[0].getSubject());
            // The display name is the last configuration argument, paired with the configured
            // sender address.
            assertEquals("node-1 <admin@example.org>", received[0].getFrom()[0].toString());
            String body = com.icegreen.greenmail.util.GreenMailUtil.getBody(received[0]);
            // The placeholder date line must be replaced, so the body keeps the message text
            // without the run of x's.
            assertTrue(body.contains("is not reachable") && !body.contains("xxxxxxxxxx"), body);
        } finally {
            mail.stop();
        }
    }

    /** Started as WatchDogController starts it, without HostIS, the watchdog answers the controller on localhost and no caller on another address. */
    @Test
    void mainAnswersOnlyLocalCallers() throws Exception {
        InetAddress other = null;
        // Keeps the last non-loopback IPv4 address found; any of them serves, since the watchdog
        // must refuse callers on all of them.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    other = a;
                }
            }
        }
        assumeTrue(other != null, "no IPv4 address besides loopback");
        // Started as the controller starts it: port and ping time as name-value arguments, with no
        // HostIS. Output is discarded so a full pipe cannot block the child.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), ISServerWatchDog.class.getName(),
                "Port", "18631", "PingTime", "600000").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            XmlRpcClientLite local = new XmlRpcClientLite("http://localhost:18631");
            // Retries every half second until the child listens. Attempt 60, the 61st in all and
            // about 30 seconds in, rethrows its failure.
            for (int i = 0; ; i++) {
                try {
                    local.execute("ISServerWatchDog.ping", new Vector<>());
                    break;
                } catch (IOException e) {
                    if (i == 60) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
            XmlRpcClientLite remote = new XmlRpcClientLite("http://" + other.getHostAddress() + ":18631");
            // The same ping sent to a non-loopback address of this machine must fail with an
            // IOException.
            assertThrows(IOException.class, () -> remote.execute("ISServerWatchDog.ping", new Vector<>()));
        } finally {
            // destroy followed by waitFor makes sure the child has ended before the test returns,
            // so port 18631 is released.
            p.destroy();
            p.waitFor();
        }
    }

    /** In server mode the controller takes the monitoring mail settings from the server configuration, so an active monitoring mail is configured. */
    @Test
    void controllerTakesTheServersMonitoringMailSettings() throws Exception {
        BehindLicenceCheck.start();
        // The setting is static server configuration, so the finally block turns it off again for
        // later tests.
        ServerConfiguration.MonitoringSMTPActive.setValue(Boolean.TRUE);
        try {
            WatchDogController controller = new WatchDogController();
            controller.setMailProperties();
            assertEquals("true", controller.getMailProperties().getProperty("MailMessagingIsActive"));
            // Only the active flag is set here; host and timeout are the values the started
            // server's configuration already holds.
            assertEquals("0.0.0.0", controller.getMailProperties().getProperty("MailHost"));
            assertEquals("30000", controller.getMailProperties().getProperty("MailTimeout"));
        } finally {
            ServerConfiguration.MonitoringSMTPActive.setValue(Boolean.FALSE);
        }
    }
}
