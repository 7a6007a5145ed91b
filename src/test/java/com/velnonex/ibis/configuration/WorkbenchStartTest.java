package com.velnonex.ibis.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.velnonex.ibis.configuration.login.AdvancedLoginDialog;
import com.velnonex.ibis.configuration.login.LoginEntry;
import com.velnonex.ibis.configuration.login.SimpleLoginDialog;
import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the client as the README does, under its own Xvfb, in a child JVM ({@link #main} drives it there), with the
 * shipped empty login list: the main window draws, the login dialog's "Default" entry takes the -url of the start,
 * an empty user name is refused, a login where no server answers ends in the client's error message while the client
 * stays open; then the screens that need no server do their job on their own input.
 */
class WorkbenchStartTest {

    private static String log;
    private static int port;
    private static Path tmp;

    @BeforeAll
    static void startClient() throws Exception {
        File xvfb = null;
        for (String dir : System.getenv().getOrDefault("PATH", "/usr/bin").split(File.pathSeparator)) {
            File f = new File(dir, "Xvfb");
            if (xvfb == null && f.canExecute()) {
                xvfb = f;
            }
        }
        assumeTrue(xvfb != null, "no Xvfb binary");

        int display = 90;
        while (new File("/tmp/.X11-unix/X" + display).exists() || new File("/tmp/.X" + display + "-lock").exists()) {
            display++;
        }
        tmp = Files.createTempDirectory("workbench");
        Process x = new ProcessBuilder(xvfb.getPath(), ":" + display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
            .redirectOutput(tmp.resolve("xvfb.log").toFile()).redirectErrorStream(true).start();
        Process client = null;
        try {
            for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + display).exists(); i++) {
                Thread.sleep(100);
            }
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String url = "http://127.0.0.1:" + port + "/ibis/servlet/IBISSoapServlet";
            // The install folder as shipped (an empty login list); a browser that notes the page it is asked to open.
            Path conf = Files.createDirectories(tmp.resolve("client").resolve("conf"));
            for (String name : new String[] { "config.xml", "logins.xml" }) {
                try (InputStream in = WorkbenchStartTest.class.getResourceAsStream("/client/conf/" + name)) {
                    Files.copy(in, conf.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Path bin = Files.createDirectories(tmp.resolve("bin"));
            Files.writeString(bin.resolve("xdg-open"), "#!/bin/sh\necho \"$1\" > " + tmp.resolve("browser.txt") + "\n");
            bin.resolve("xdg-open").toFile().setExecutable(true);
            Path home = Files.createDirectories(tmp.resolve("home"));
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", classPath, WorkbenchStartTest.class.getName(),
                "-url", url, "-installdir", conf.getParent().toString())
                .directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("client.log").toFile());
            pb.environment().put("DISPLAY", ":" + display);
            pb.environment().put("PATH", bin + File.pathSeparator + System.getenv().getOrDefault("PATH", "/usr/bin"));
            pb.environment().remove("VELNONEX_TOOLSET_WORKDIR");
            client = pb.start();
            assertTrue(client.waitFor(180, TimeUnit.SECONDS), "client did not finish");
            log = Files.readString(tmp.resolve("client.log"), StandardCharsets.UTF_8);
            assertEquals(0, client.exitValue(), log);
        } finally {
            if (client != null) {
                client.destroyForcibly();
            }
            x.destroy();
            x.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        if (tmp != null) {
            try (java.util.stream.Stream<Path> files = Files.walk(tmp)) {
                files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    void mainWindowDrawsAndLoginDialogTakesUrlAndEndsInErrorMessage() {
        assertTrue(log.contains("MAIN WINDOW: drawn with toolbar"), log);
        assertTrue(log.contains("DEFAULT ENTRY: http://127.0.0.1:" + port + "/"), log);
        assertTrue(log.contains("EMPTY USER: " + ResourceBundle.getBundle("com.velnonex.ibis.configuration.login.login").getString("LoginMissingUsername")), log);
        assertTrue(log.contains("LOGIN ERROR: " + ResourceBundle.getBundle("com.velnonex.ibis.configuration.login.errors.errors")
            .getString("ServerNotStarted")), log);
        assertTrue(log.substring(log.indexOf("LOGIN ERROR: ")).contains("127.0.0.1:" + port), log); // the refused connection
        assertTrue(log.contains("CLIENT OPEN"), log);
    }

    @Test
    void helpButtonOpensOnlineHelp() throws Exception {
        assertTrue(log.contains("HELP DONE"), log);
        String page = Files.readString(tmp.resolve("browser.txt")).trim();
        assertTrue(page.matches("https://docs\\.product\\.example/en/suite/\\d+\\.\\d+/index\\.html"), page);
    }

    /** Runs in the child JVM: starts the client, then drives its login dialog. */
    public static void main(String[] args) throws Exception {
        java.io.PrintStream out = System.out;
        try {
            drive(args, out);
        } catch (Throwable t) {
            t.printStackTrace(out);
            System.exit(2);
        }
    }

    private static void drive(String[] args, java.io.PrintStream out) throws Exception {
        Workbench.main(args);
        Window login = waitForWindow(w -> w instanceof SimpleLoginDialog);
        JFrame main = (JFrame) waitForWindow(w -> w instanceof JFrame && ((JFrame) w).getContentPane() instanceof IBISFadingPanel);
        SwingUtilities.invokeAndWait(() -> {
            BufferedImage image = new BufferedImage(main.getWidth(), main.getHeight(), BufferedImage.TYPE_INT_RGB);
            main.getContentPane().paint(image.getGraphics());
            out.println("MAIN WINDOW: drawn" + (((Container) main.getContentPane()).getComponent(0).isShowing() ? " with toolbar" : ""));
            out.println("DEFAULT ENTRY: " + ((LoginEntry) ((JComboBox<?>) find(login, "Connection")).getSelectedItem()).getConnectionData().getServerURL());
        });
        set(login, "Username", "");
        set(login, "Password", "secret");
        out.println("EMPTY USER: " + pressOkAndReadMessage(login));
        set(login, "Username", "tester");
        out.println("LOGIN ERROR: " + pressOkAndReadMessage(login));
        boolean open = false;
        for (Window w : Window.getWindows()) {
            open |= w.isShowing() && !(w instanceof JDialog);
        }
        out.println(open ? "CLIENT OPEN" : "CLIENT CLOSED");

        // Help: the advanced login dialog's Help button opens its topic in the browser.
        SwingUtilities.invokeLater(((AbstractButton) find(login, "AdvancedLogin"))::doClick);
        Window advanced = waitForWindow(w -> w instanceof AdvancedLoginDialog);
        SwingUtilities.invokeLater(((AbstractButton) find(advanced, "HelpTopics"))::doClick);
        waitFor(() -> new File("browser.txt").length() > 0);
        out.println("HELP DONE");
        System.exit(open ? 0 : 1);
    }

    /** Presses the dialog's OK button, waits for the message dialog it causes, returns its text and closes it. */
    private static String pressOkAndReadMessage(Window dialog) throws Exception {
        AbstractButton ok = (AbstractButton) find(dialog, "Ok");
        SwingUtilities.invokeLater(ok::doClick);
        Window message = waitForWindow(w -> w != dialog && find(w, "MessageDialog:OkButton") != null);
        StringBuilder text = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> collectText(message, text));
        AbstractButton close = (AbstractButton) find(message, "MessageDialog:OkButton");
        SwingUtilities.invokeLater(close::doClick);
        waitFor(() -> !message.isShowing());
        return text.toString().trim();
    }

    private static void set(Window window, String name, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((JTextComponent) find(window, name)).setText(text));
    }

    private static Component find(Component c, String name) {
        if (name.equals(c.getName()) || c instanceof I_IBISComponent && name.equals(((I_IBISComponent) c).getComponentName())) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectText(Component c, StringBuilder text) {
        if (c instanceof JLabel && ((JLabel) c).getText() != null) {
            text.append(((JLabel) c).getText()).append(' ');
        } else if (c instanceof JTextComponent) {
            text.append(((JTextComponent) c).getText()).append(' ');
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collectText(child, text);
            }
        }
    }

    private static Window waitForWindow(Predicate<Window> test) throws InterruptedException {
        List<Window> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    found.add(w);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("timed out");
    }
}
