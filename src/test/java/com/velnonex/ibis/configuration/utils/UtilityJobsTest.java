/*
 * Four checks on the client's utility screens: two run in the test JVM, and two need a screen, so
 * underXvfb starts each case's main in a child JVM on its own virtual display. The test reads that
 * child's printed output and looks for one marker line. Each child main polls with sleeps until a
 * window, popup or focus change shows up, and does all Swing work on the event thread through
 * invokeAndWait. The shared find helper walks a window's component tree for the child mains.
 */
package com.velnonex.ibis.configuration.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.Xvfb;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.configuration.utils.plugin.PluginTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.editor.ComplexEditorPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTextArea;
import com.velnonex.ibis.configuration.utils.xsdtree.ValidationInfoTable;
import com.velnonex.ibis.configuration.utils.xsdtree.ValidationInfoTable.ValidationInfo;
import com.velnonex.ibis.plugins.TestKeys;
import com.velnonex.ibis.utils.property.type.X509Property;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's utility screens at work: the plugin update list, the validation results, the script editor's jump hint
 * and the certificate cell of a property sheet.
 */
class UtilityJobsTest {

  /**
   * Per-class temporary folder; it becomes the child JVM's user.home and holds the Xvfb logs.
   */
  @TempDir
  static Path tmp;

  /**
   * Checks that the colour follows the plugin, not the row position, once sorting has moved beta
   * from row 1 to row 0.
   */
  @Test
  void pluginUpdateListSortedByNameColoursEachPluginByItsOwnState() {
    // as the plugin update dialog fills it: alpha is installed already (modified), beta is new
    PluginTable table = new PluginTable(true, false);
    // Each jar is added as an entry and then as a plugin jar; the boolean sets the state that
    // picks its colour.
    table.addEntry("alpha.jar");
    table.addPluginJar("alpha.jar", true);
    table.addEntry("beta.jar");
    table.addPluginJar("beta.jar", false);
    // two clicks on the name header: sorted downwards, beta first
    table.getRowSorter().toggleSortOrder(1);
    table.getRowSorter().toggleSortOrder(1);
    assertEquals("beta.jar", table.getValueAt(0, 1));
    // prepareRenderer takes view indices, so row 0 is beta (new colour) and row 1 is alpha
    // (modified colour).
    assertEquals(WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground),
        table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1).getForeground());
    assertEquals(WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground),
        table.prepareRenderer(table.getCellRenderer(1, 1), 1, 1).getForeground());
  }

  /**
   * A selection left on row 1 of a two-row result must not survive a new list that has only row 0.
   */
  @Test
  void validationResultsOfANewRunLeaveNoSelectionOnARowGone() {
    ValidationInfoTable table = new ValidationInfoTable();
    table.setValidationInfoList(Arrays.asList(new ValidationInfo("Missing name", null), new ValidationInfo("Bad date", null)));
    table.setRowSelectionInterval(1, 1);
    // the next validation finds one mistake only
    table.setValidationInfoList(Collections.singletonList(new ValidationInfo("Missing name", null)));
    // -1 means no row is selected, because the old selected index no longer exists.
    assertEquals(-1, table.getSelectedRow());
  }

  @Test
  void scriptEditorShowsItsJumpHintFromTheEventThread() throws Exception {
    // The hint's popup must be created on the event dispatch thread.
    String out = underXvfb(JumpHintCase.class);
    assertTrue(out.contains("HINT SHOWN ON EVENT THREAD: true"), out);
  }

  /** In the child JVM, as the hint shows only on a script editor on screen: the caret has rested on the script long enough. */
  static class JumpHintCase {
    public static void main(String[] args) throws Exception {
      IBISConfigurationSuite.handleLocales();
      // Thread-safe list, because getPopup may run on any thread while the main thread polls the
      // list.
      List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
      // Replaces the shared popup factory so that every popup records which thread asked for it
      // before it is built as usual.
      PopupFactory.setSharedInstance(new PopupFactory() {
        @Override
        public Popup getPopup(Component owner, Component contents, int x, int y) {
          onEventThread.add(SwingUtilities.isEventDispatchThread());
          return super.getPopup(owner, contents, x, y);
        }
      });
      // the editor's message that no server is logged in is closed as the user closes it
      Thread closer = new Thread(() -> {
        // Every 200 ms this presses the OK button of any showing dialog; it stops only when
        // invokeAndWait throws.
        while (true) {
          try {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
              for (Window w : Window.getWindows()) {
                Component ok = w.isShowing() ? find(w, c -> "MessageDialog:OkButton".equals(c.getName())) : null;
                if (ok != null) {
                  ((AbstractButton) ok).doClick();
                }
              }
            });
          } catch (Exception e) {
            return;
          }
        }
      });
      // As a daemon, this thread does not keep the JVM running; System.exit ends it anyway.
      closer.setDaemon(true);
      closer.start();
      // One-element array, so the lambda on the event thread can hand the panel back to the main
      // thread.
      XmlPanel[] panel = new XmlPanel[1];
      SwingUtilities.invokeAndWait(() -> {
        new IBISConfigurationSuite();
        panel[0] = new XmlPanel("Script");
        JFrame frame = new JFrame();
        frame.add(panel[0]);
        frame.setBounds(0, 0, 700, 500);
        frame.setVisible(true);
        // The text view and the script IDE must be set before the caret position is read from the
        // active text area.
        panel[0].setView(XmlPanel.TEXT_VIEW);
        panel[0].setIDE("text/javascript");
        frame.validate();
        // the caret has rested at its place for over a minute
        panel[0].ideHandler.selection = ((XmlTextArea) panel[0].getActiveComponent()).getTextArea().getCaretPosition();
        // Dating the rest time 70 000 ms back makes the handler treat the caret as resting longer
        // than a minute.
        panel[0].ideHandler.selectionSartTime = System.currentTimeMillis() - 70_000;
      });
      // The handler is a thread started here, after its fields were set on the event thread.
      panel[0].ideHandler.setDaemon(true);
      panel[0].ideHandler.start();
      // Waits at most 100 × 100 ms = 10 s for the first popup.
      for (int i = 0; i < 100 && onEventThread.isEmpty(); i++) {
        Thread.sleep(100);
      }
      // Prints "none" when no popup came, so the test fails and shows the whole output.
      System.out.println("HINT SHOWN ON EVENT THREAD: " + (onEventThread.isEmpty() ? "none" : onEventThread.get(0)));
      System.exit(0);
    }
  }

  @Test
  void certificateLoadedByTheEditButtonReachesItsProperty() throws Exception {
    String out = underXvfb(CertificateCase.class);
    assertTrue(out.contains("PROPERTY: O=Test,CN=Carol"), out);
  }

  /** In the child JVM, as the property sheet and its file chooser need a screen: a certificate file picked in the cell. */
  static class CertificateCase {
    public static void main(String[] args) throws Exception {
      // The PEM file is written before any window exists, so it is ready when the chooser opens.
      Path file = Files.createTempFile("carol", ".pem");
      Files.writeString(file, new TestKeys("Carol").pem());
      IBISConfigurationSuite.handleLocales();
      X509Property certificate = new X509Property("Certificate");
      IBISPropertySheetPanel sheet = new IBISPropertySheetPanel();
      JFrame frame = new JFrame();
      SwingUtilities.invokeAndWait(() -> {
        new IBISConfigurationSuite();
        sheet.setProperties(new com.l2fprod.common.propertysheet.Property[] {certificate});
        frame.add(new JScrollPane(sheet));
        frame.setBounds(0, 0, 500, 400);
        frame.setVisible(true);
      });
      // the user's click on the cell: the table edits it and its edit button holds the focus
      for (int i = 0; i < 300 && !frame.isFocused(); i++) {
        Thread.sleep(100);
      }
      SwingUtilities.invokeAndWait(() -> {
        sheet.getTable().editCellAt(0, 1);
        ((ComplexEditorPanel) sheet.getTable().getEditorComponent()).getEditButton().requestFocusInWindow();
      });
      // The click is sent only once the edit button really owns focus, matching the user's click
      // on the cell.
      for (int i = 0; i < 300 && !(sheet.getTable().getEditorComponent() instanceof ComplexEditorPanel
          && ((ComplexEditorPanel) sheet.getTable().getEditorComponent()).getEditButton().isFocusOwner()); i++) {
        Thread.sleep(100);
      }
      // Queued with invokeLater, so the main thread stays free to find and answer the chooser
      // while the click's handler runs.
      SwingUtilities.invokeLater(((ComplexEditorPanel) sheet.getTable().getEditorComponent()).getEditButton()::doClick);
      IBISFileChooser[] chooser = new IBISFileChooser[1];
      // Polls every window on the event thread for up to 30 s until a showing IBISFileChooser is
      // found.
      for (int i = 0; i < 300 && chooser[0] == null; i++) {
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> {
          for (Window w : Window.getWindows()) {
            if (w.isShowing() && chooser[0] == null) {
              chooser[0] = (IBISFileChooser) find(w, IBISFileChooser.class::isInstance);
            }
          }
        });
      }
      SwingUtilities.invokeAndWait(() -> {
        chooser[0].setSelectedFile(file.toFile());
        chooser[0].approveSelection();
      });
      // The chooser's closing is the sign that the selection has been handed to the editor.
      for (int i = 0; i < 300 && chooser[0].isShowing(); i++) {
        Thread.sleep(100);
      }
      // The empty task runs after every event already queued, so updates that follow the chooser's
      // closing are done before the value is read.
      SwingUtilities.invokeAndWait(() -> { });
      System.out.println("PROPERTY: " + (certificate.getValue() == null ? "none"
          : ((X509Certificate) certificate.getValue()).getSubjectX500Principal().getName()));
      System.exit(0);
    }
  }

  /**
   * Depth-first search in which the starting component itself is tested first; it returns null
   * when nothing in the tree matches.
   */
  private static Component find(Component c, Predicate<Component> test) {
    if (test.test(c)) {
      return c;
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        Component found = find(child, test);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The output of the class's main, run in a child JVM under an Xvfb of its own. */
  private static String underXvfb(Class<?> main) throws Exception {
    try (Xvfb x = new Xvfb(70, tmp.resolve("xvfb-" + main.getSimpleName() + ".log").toFile())) {
      // The child gets the test's class path (Surefire's when set, otherwise the JVM's own) and a
      // user.home inside the temporary folder.
      ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp,
          "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
          "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()).redirectErrorStream(true);
      // Points the child's AWT at this Xvfb's display instead of any real screen.
      child.environment().put("DISPLAY", ":" + x.display);
      // readAllBytes blocks until the child closes its output, so every case main ends with
      // System.exit, and there is no timeout.
      return new String(child.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
