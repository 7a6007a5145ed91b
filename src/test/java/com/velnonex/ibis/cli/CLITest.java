/*
 * Starts CLI.main in child JVMs through runCli and checks their exit codes and merged output. The
 * cases are string encryption with key files in a temporary folder, a key file that lacks an
 * entry, and an online command against a port with nothing listening. runCli closes the child's
 * stdin at once and reads all its output. It fails if the child runs longer than 60 seconds.
 */
package com.velnonex.ibis.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.utils.property.PropertyHelper;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the CLI in its own JVM, as a user starts it, since CLI.main ends in System.exit. */
class CLITest {

    /**
     * Sixteen ASCII bytes, an AES-128 key; written to the key file, then given to PropertyHelper
     * to decipher what the child printed.
     */
    private static final byte[] AES_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test
    void encryptStringCiphersWithTheInstallKeyAndDeciphersBack(@TempDir Path conf) throws Exception {
        // The key file holds both entries, SecretKey with 24 bytes and SecretAesKey;
        // -Dsecretkey.path points the child at this folder.
        Files.write(conf.resolve("secret_key.properties"), Arrays.asList(
                "SecretKey=" + Base64.getEncoder().encodeToString("0123456789abcdef01234567".getBytes(StandardCharsets.US_ASCII)),
                "SecretAesKey=" + Base64.getEncoder().encodeToString(AES_KEY)));
        // The Java literal reaches the CLI as pa\"ss word; the decipher below expects pa"ss word,
        // so the CLI has to drop the backslash before the quote.
        Result r = runCli(List.of("-Dsecretkey.path=" + conf), "--encryptString", "pa\\\"ss word");
        assertEquals(0, r.exitCode, r.output);
        // Takes the first output line that looks like a ciphered password, since the CLI prints
        // other lines too.
        String cipher = r.output.lines().filter(PropertyHelper::isMaybeValidCipheredPasswordString).findFirst().orElse(null);
        assertTrue(cipher != null, r.output);
        PropertyHelper.setSecretAesKey(new SecretKeySpec(AES_KEY, "AES"));
        assertEquals("pa\"ss word", PropertyHelper.decipherPassword(cipher));
    }

    @Test
    void aKeyFileLackingAnEntryGivesTheBadKeyFileMessage(@TempDir Path conf) throws Exception {
        // Only SecretKey is written; the CLI must report the bad file as a message and not as an
        // ExceptionInInitializerError.
        Files.write(conf.resolve("secret_key.properties"), List.of("SecretKey=" + Base64.getEncoder().encodeToString(AES_KEY)));
        Result r = runCli(List.of("-Dsecretkey.path=" + conf), "--encryptString", "secret");
        assertTrue(r.output.contains("Issue while loading secret_key.properties") && !r.output.contains("ExceptionInInitializerError"), r.output);
    }

    @Test
    void onlineOptionWithNoServerEndsInConnectionError() throws Exception {
        int port;
        // Binds a free loopback port and closes it again, so the URL below points at a port with
        // nothing listening and the connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        Result r = runCli(List.of(), "-u", "root", "-p", "x", "--who", "http://127.0.0.1:" + port + "/ibis/servlet/IBISSoapServlet");
        assertEquals(CLI.ERROR_EXIT_CODE, r.exitCode, r.output);
        assertTrue(r.output.contains(CLI.CONNECTION_ERROR) && r.output.contains("Connection refused"), r.output);
    }

    private static Result runCli(List<String> jvmArgs, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addAll(jvmArgs);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), CLI.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // With stdin closed, any prompt from the CLI reads end of input and does not wait.
        p.getOutputStream().close();
        // Reading to the end of the stream before waitFor keeps the child from blocking on a full
        // output pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        return new Result(p.exitValue(), out);
    }

    private record Result(int exitCode, String output) { }
}
