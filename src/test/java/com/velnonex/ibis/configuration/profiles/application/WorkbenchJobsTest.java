package com.velnonex.ibis.configuration.profiles.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.Xvfb;
import com.velnonex.ibis.configuration.admin.monitor.DetailsDialog;
import com.velnonex.ibis.configuration.admin.monitor.DetailsTableNode;
import com.velnonex.ibis.configuration.admin.monitor.DetailsTree;
import com.velnonex.ibis.configuration.admin.monitor.PollMonitorDetails;
import com.velnonex.ibis.configuration.form.convert.XsdToForm;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.ServerModuleActivateAction;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorPluginWizardPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.ServerConfigurationHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs of the desktop client: running a modal application profile on a file, the monitor details dialog's offer of
 * the next error, a form made from a schema from its start type, activating the modules chosen in the module tree, and
 * the module wizard's check of its module editor page.
 */
class WorkbenchJobsTest {

  @TempDir
  static Path tmp;

  @Test
  void modalProfileReturnsWhenItsProgramHasWrittenMuchOutput() throws Exception {
    String out = underXvfb(ModalProfileCase.class, 60);
    assertTrue(out.contains("PROFILE RETURNED: true"), out);
  }

  /** In the child JVM, as the client's main window needs a screen: a profile that shows a file of 200 KB, modal. */
  static class ModalProfileCase {
    public static void main(String[] args) throws Exception {
      IBISConfigurationSuite.handleLocales();
      SwingUtilities.invokeAndWait(IBISConfigurationSuite::new);
      File data = new File(System.getProperty("user.home"), "orders.xml");
      Files.writeString(data.toPath(), "<orders>" + "<order id='1'/>".repeat(15000) + "</orders>");
      // the client profile as the client makes it on Linux, with a program that prints the file
      ApplicationProfile profile = new ApplicationProfile("Viewer");
      profile.setClientPath("/bin/sh -c");
      profile.setClientParameter("cat \"{File}\"");
      profile.setUseClient(true);
      profile.setUseData(true);
      profile.setUseModal(true);
      System.out.println("PROFILE RETURNED: " + ApplicationProfileHelper.runProfile(profile, data.getPath(), false));
      System.exit(0);
    }
  }

  @Test
  void nextErrorIsOfferedWhenItLiesBelowAChildOfTheNextRow() throws Exception {
    String out = underXvfb(NextErrorCase.class, 60);
    assertTrue(out.contains("NEXT ERROR OFFERED: true"), out);
  }

  /** In the child JVM, as the dialog needs a screen: the rows of a run whose error lies in a called workflow's module. */
  static class NextErrorCase {
    public static void main(String[] args) throws Exception {
      IBISConfigurationSuite.handleLocales();
      PollMonitorDetails poller = new PollMonitorDetails() {
        public Document pollDetails(Object source, Object parameters) {
          return null;
        }
        public boolean showDetails() {
          return true;
        }
        public String getDetailsTitle() {
          return "Details";
        }
      };
      SwingUtilities.invokeAndWait(() -> {
        try {
          JPanel caller = new JPanel();
          caller.setSize(1000, 800);
          DetailsDialog dialog = new DetailsDialog(null, caller, poller, "7", "admin", "Orders", null, "Receive(1)", null);
          Field treeField = DetailsDialog.class.getDeclaredField("detailsTree");
          treeField.setAccessible(true);
          DetailsTree tree = (DetailsTree) treeField.get(dialog);
          // Orders: Receive, then Call (section 2, loaded) running Billing, whose Call (section 3, loaded) runs Post, which failed
          DetailsTableNode root = (DetailsTableNode) tree.treeModel.getRoot();
          root.add(row("Orders", "Receive(1)", "", 0, 0));
          DetailsTableNode call = row("Orders", "Call(2)", "", 0, 2);
          DetailsTableNode billing = row("Billing", "Call(3)", "", 2, 3);
          billing.add(row("Billing", "Post(4)", "Connection refused", 3, 0));
          call.add(billing);
          root.add(call);
          Method changed = tree.treeModel.getClass().getSuperclass().getSuperclass().getDeclaredMethod("fireTreeStructureChanged",
              Object.class, Object[].class, int[].class, Object[].class);
          changed.setAccessible(true);
          changed.invoke(tree.treeModel, tree.treeModel, new Object[] { root }, null, null);
          tree.getTree().setSelectionRow(0);
          // the right click on the message column's cell: its menu, with the next error if one is found
          Method menu = DetailsDialog.class.getDeclaredMethod("createPopupMenu");
          menu.setAccessible(true);
          System.out.println("NEXT ERROR OFFERED: " + (((JPopupMenu) menu.invoke(dialog)).getComponentCount() == 1));
        } catch (Exception e) {
          e.printStackTrace(System.out);
        }
      });
      System.exit(0);
    }

    private static DetailsTableNode row(String workflow, String module, String message, long section, long childSection) {
      DetailsTableNode node = new DetailsTableNode(workflow, module, "", "", message, 1000, 2000, 1000, "node1", "", section,
          childSection, false, false, false);
      node.removeAllChildren();
      node.isRealoadedFromServer = true;
      return node;
    }
  }

  @Test
  void formFromStartTypeHoldsTheFieldsOfThatType() throws Exception {
    File schema = tmp.resolve("order.xsd").toFile();
    Files.writeString(schema.toPath(), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xs:element name='order'><xs:complexType><xs:sequence>"
        + "<xs:element name='number' type='xs:string'/><xs:element name='delivery' type='AddressType'/>"
        + "</xs:sequence></xs:complexType></xs:element>"
        + "<xs:complexType name='AddressType'><xs:sequence>"
        + "<xs:element name='street' type='xs:string'/><xs:element name='city' type='xs:string'/>"
        + "</xs:sequence></xs:complexType></xs:schema>");
    XsdToForm converter = new XsdToForm();
    converter.setProperties(null);
    converter.setURI(schema.toURI().toString());
    converter.setStartType("AddressType");
    Document form = converter.convert();
    List<?> fields = form.selectNodes("//TextField");
    assertEquals(2, fields.size(), form.asXML());
    assertTrue(form.asXML().contains("street") && form.asXML().contains("city") && !form.asXML().contains("number"), form.asXML());
  }

  @Test
  void activatingModulesIsRefusedWhenALaterOneIsBlocked() throws Exception {
    serverSettings();
    // the server blocks modules that another user has checked out
    ServerConfiguration.reloadServerDetails(new BooleanProperty(ServerConfiguration.BlockCheckoutDiagramsAndModules.getName(), true));
    try {
      ModuleData free = new ModuleData();
      free.setActive(false);
      ModuleData checkedOut = new ModuleData();
      checkedOut.setActive(false);
      checkedOut.setCheckoutUser("bob");
      List<ModuleTreeNode> selected = Arrays.asList(new ServerModuleTreeNode("admin", null, "System Connector", "FTP", free),
          new ServerModuleTreeNode("admin", null, "System Connector", "FTP", checkedOut));
      ServerModuleActivateAction activate = new ServerModuleActivateAction(null) {
        @Override
        public List<ModuleTreeNode> getModuleTreeNodes() {
          return selected;
        }
      };
      assertFalse(activate.canPerform());
    } finally {
      serverSettings();
    }
  }

  @Test
  void moduleWizardPageWhosePluginCheckFailsIsNotValid() throws Exception {
    IBISConfigurationSuite.handleLocales();
    // a module editor whose check of its fields ends in an exception
    I_IBISModuleEditorPlugin plugin = (I_IBISModuleEditorPlugin) Proxy.newProxyInstance(I_IBISModuleEditorPlugin.class.getClassLoader(),
        new Class<?>[] {I_IBISModuleEditorPlugin.class}, (proxy, method, arguments) -> {
          if ("validatePanel".equals(method.getName())) {
            throw new IllegalStateException("Port is not a number");
          }
          return null;
        });
    WizardErrors errors = new ModuleEditorPluginWizardPanel(plugin).validatePanel();
    assertTrue(errors != null && errors.getErrorsAsString().contains("Port is not a number"), String.valueOf(errors));
  }

  /** The logged-in server's settings, at their defaults; stands in for them. */
  private static void serverSettings() throws Exception {
    ServerConfiguration.initialize(new ServerConfigurationHandler() {
      @Override
      public void initialize() {
      }
    });
  }

  /** The output of the class's main, run in a child JVM under an Xvfb of its own, ended after the given seconds. */
  private static String underXvfb(Class<?> main, int seconds) throws Exception {
    File log = tmp.resolve("out-" + main.getSimpleName() + ".log").toFile();
    try (Xvfb x = new Xvfb(70, tmp.resolve("xvfb-" + main.getSimpleName() + ".log").toFile())) {
      ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp,
          "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
          "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName())
          .redirectErrorStream(true).redirectOutput(log);
      child.environment().put("DISPLAY", ":" + x.display);
      child.environment().remove("VELNONEX_TOOLSET_WORKDIR");
      Process process = child.start();
      if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
        process.destroyForcibly().waitFor();
      }
      return Files.readString(log.toPath(), StandardCharsets.UTF_8);
    }
  }
}
