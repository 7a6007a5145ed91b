package com.velnonex.ibis.configuration.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.Xvfb;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.utils.actions.HijackingDialogAction;
import com.velnonex.ibis.configuration.utils.db.template.AliasTable;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workbench's small helpers as the user meets them: a save target picked in a file field, the memory bar of the
 * time and memory info shown again, logging in as another user, and the template wizard's name/alias table.
 */
class ToolsetJobsTest {

  @TempDir
  static Path tmp;

  @BeforeAll
  static void texts() {
    IBISConfigurationSuite.handleLocales();
  }

  /** A file field of a save dialog, which corrects the name of the file picked in its chooser. */
  private static class SaveField extends FileField {
    SaveField() {
      super(FILECHOOSER_TYPE_SAVE);
    }

    String picked(File file) {
      return getCorrectFileName(file);
    }
  }

  @Test
  void newSaveTargetGetsTheFiltersExtension() {
    SaveField field = new SaveField();
    field.setFileFilter(new ZipFileFilter());
    assertEquals(tmp.resolve("backup.zip").toString(), field.picked(tmp.resolve("backup").toFile()));
  }

  @Test
  void memoryBarShownAgainAfterItsDialogClosed() {
    MemoryPanelComponent bar = new MemoryPanelComponent();
    bar.setSize(200, 20);
    // closed with its dialog, then shown again
    bar.removeNotify();
    bar.addNotify();
    bar.setVisible(true);
    bar.paint(new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB).getGraphics());
    bar.setVisible(false);
  }

  @Test
  void templateTableIsToldOfTheNamesItIsGiven() {
    AliasTable table = new AliasTable();
    List<TableModelEvent> told = new ArrayList<>();
    table.getModel().addTableModelListener(told::add);
    table.setValues(List.of(List.of("CUSTOMER.ID", "id"), List.of("CUSTOMER.NAME", "name")));
    assertEquals(2, table.getRowCount());
    assertTrue(told.stream().anyMatch(e -> e.getFirstRow() <= 0 && e.getLastRow() >= 1), "no event for the new rows");
  }

  @Test
  void loggingInAsAnotherUserDropsTheAdditionalGroup() throws Exception {
    String out = underXvfb(HijackCase.class);
    assertTrue(out.contains("RELOAD: bob group=null loginGroup=false"), out);
  }

  /** In the child JVM, as the dialog needs a screen: admin, logged in with the group Sales, logs in as bob. */
  static class HijackCase {
    public static void main(String[] args) throws Exception {
      IBISConfigurationSuite.handleLocales();
      // the user list as the server gives it
      Field users = UserConfigPanel.class.getDeclaredField("userList");
      users.setAccessible(true);
      users.set(null, new ArrayList<>(List.of(new IBISUserEntity("admin"), new IBISUserEntity("bob"))));
      SwingUtilities.invokeAndWait(() -> {
        BasePanel.myIBISConfigurationSuite = new IBISConfigurationSuite() {
          @Override
          public void initializeToolset(boolean relogin, boolean forceLoginDialog) {
            System.out.println("RELOAD: " + CurrentUser.getName() + " group=" + CurrentUser.getUsedAdditionalUserGroup()
                + " loginGroup=" + CurrentUser.isLoginAdditionalUserGroupSet());
            System.exit(0);
          }
        };
      });
      CurrentUser.getConnectionData().setUserName("admin");
      CurrentUser.setLoginAdditionalUserGroup("Sales");
      SwingUtilities.invokeLater(() -> new HijackingDialogAction().perform(null));
      for (int i = 0; i < 100; i++) {
        Thread.sleep(100);
        for (Window window : Window.getWindows()) {
          JComboBox<?> box = window.isShowing() ? find(window) : null;
          if (box != null) {
            SwingUtilities.invokeAndWait(() -> {
              // types the name and presses Enter
              JTextField editor = (JTextField) box.getEditor().getEditorComponent();
              editor.setText("bob");
              editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            });
            Thread.sleep(2000);
            System.out.println("NO RELOAD");
            System.exit(1);
          }
        }
      }
      System.out.println("NO DIALOG");
      System.exit(1);
    }

    private static JComboBox<?> find(Component c) {
      if (c instanceof JComboBox) {
        return (JComboBox<?>) c;
      }
      if (c instanceof Container) {
        for (Component child : ((Container) c).getComponents()) {
          JComboBox<?> box = find(child);
          if (box != null) {
            return box;
          }
        }
      }
      return null;
    }
  }

  /** The output of the class's main, run in a child JVM under an Xvfb of its own. */
  private static String underXvfb(Class<?> main) throws Exception {
    try (Xvfb x = new Xvfb(75, tmp.resolve("xvfb-" + main.getSimpleName() + ".log").toFile())) {
      ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp,
          "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt=ALL-UNNAMED",
          "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()).redirectErrorStream(true);
      child.environment().put("DISPLAY", ":" + x.display);
      return new String(child.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
