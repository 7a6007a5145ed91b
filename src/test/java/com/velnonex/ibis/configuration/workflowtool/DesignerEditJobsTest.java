package com.velnonex.ibis.configuration.workflowtool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.Xvfb;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.configuration.utils.ServerConfigurationHandler;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleData;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.dialogs.TWFTaskRulePanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTableModel;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramViewImgGen;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.RemoveUserAssignmentAction;
import com.velnonex.ibis.configuration.workflowtool.variable.RenameGlobalVariableAction;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer's editing jobs that end in a dialog, each run in a child JVM under an Xvfb of its own, where a helper
 * thread answers the dialogs as the user does: a task rule edited while another user has it in use, a report exported
 * from the report list under a name typed without its extension, a user assignment removed from an organigram person,
 * a global variable renamed under a name that the server refuses.
 */
class DesignerEditJobsTest {

  @TempDir
  static Path tmp;

  @Test
  void editingARuleThatAnotherUserHasInUseAndAnsweringNoKeepsTheirInUseMark() throws Exception {
    String out = underXvfb(EditRuleInUseCase.class);
    IBISConfigurationSuite.handleLocales();
    assertTrue(out.contains("ASKED: " + BasePanel.getLangString("MessageDialogQuestion")), out);
    assertTrue(out.contains("IN USE REQUESTS: []"), out);
  }

  /**
   * In the child JVM, as the question needs a screen: a task rule's edit button, with the rule marked in use by bob on
   * a repository that stands in for the server's (its getObject, isWritable and setInUse requests); No to "continue?".
   */
  static class EditRuleInUseCase {
    public static void main(String[] args) throws Exception {
      texts();
      SwingUtilities.invokeAndWait(IBISConfigurationSuite::new);
      CurrentUser.getConnectionData().setServerURL("http://127.0.0.1:1/ibis");
      CurrentUser.getConnectionData().setUserName("root");
      CurrentUser.getConnectionData().setPassword("secret");
      RepositoryRule rule = new RepositoryRule("approve.xml");
      rule.setPath("/Root/root/approve.xml");
      rule.setInUseBy("bob");
      List<String> inUseRequests = new ArrayList<>();
      I_IBISClientInterface server = (I_IBISClientInterface) Proxy.newProxyInstance(I_IBISClientInterface.class.getClassLoader(),
          new Class<?>[] {I_IBISClientInterface.class}, (proxy, method, arguments) -> {
            String request = arguments == null ? "" : String.valueOf(arguments[arguments.length - 1]);
            if ("getObject".equals(method.getName()) && request.contains("<getObject")) {
              return "<Response>" + PropertyHelper.toElement(rule).asXML() + "</Response>";
            } else if ("getObject".equals(method.getName()) && request.contains("<isWritable")) {
              return "<isWritable>true</isWritable>";
            } else if ("modifyObject".equals(method.getName()) && request.contains("<setInUse")) {
              inUseRequests.add(request.substring(request.indexOf("<setInUse")));
            }
            return null;
          });
      Field connection = IBISClient.class.getDeclaredField("myServerConnection");
      connection.setAccessible(true);
      connection.set(null, new IBISServerConnection(server));
      SingleRuleData ruleData = (SingleRuleData) Proxy.newProxyInstance(SingleRuleData.class.getClassLoader(),
          new Class<?>[] {SingleRuleData.class}, (proxy, method, arguments) -> "getRuleType".equals(method.getName())
              ? RuleData.Type.TASK_RULE : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
      answerDialogs(null, null, "No");
      SwingUtilities.invokeAndWait(() -> {
        TWFTaskRulePanel panel = new TWFTaskRulePanel(null, false, new JFrame());
        panel.setBpmRule(new SingleBpmRule(ruleData, rule, null));
        for (AbstractButton button : findAll(panel, AbstractButton.class)) {
          if (button instanceof I_IBISComponent && "EditRule".equals(((I_IBISComponent) button).getComponentName())) {
            button.doClick();
          }
        }
      });
      System.out.println("IN USE REQUESTS: " + inUseRequests);
      System.exit(0);
    }
  }

  @Test
  void exportingAReportUnderANameWithoutExtensionAsksBeforeOverwritingTheXmlFile() throws Exception {
    String out = underXvfb(ExportReportCase.class);
    IBISConfigurationSuite.handleLocales();
    assertTrue(out.contains("ASKED: " + BasePanel.getLangString("SaveAsQuestion_FileExists", "report.xml")), out);
    assertTrue(out.contains("REPORT FILE: <kept/>"), out);
  }

  /**
   * In the child JVM, as the file chooser needs a screen: the report list's Export, "All files" chosen in the chooser
   * and "report" typed in a folder that holds a report.xml; No to any question.
   */
  static class ExportReportCase {
    public static void main(String[] args) throws Exception {
      texts();
      File dir = Files.createTempDirectory("reports").toFile();
      File existing = new File(dir, "report.xml");
      Files.writeString(existing.toPath(), "<kept/>");
      SwingUtilities.invokeAndWait(IBISConfigurationSuite::new);
      WizardProtocol report = new WizardProtocol();
      report.setUser("alice");
      report.setReportDate(new Date());
      ReportOverviewTable table = new ReportOverviewTable(null);
      ((ReportOverviewTableModel) table.getBaseTableModel()).appendRow(report);
      table.setRowSelectionInterval(0, 0);
      answerDialogs(dir, "report", "No");
      SwingUtilities.invokeAndWait(() -> {
        try {
          table.getStoreReportAction().perform(null);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      System.out.println("REPORT FILE: " + Files.readString(existing.toPath(), StandardCharsets.UTF_8));
      System.exit(0);
    }
  }

  @Test
  void removingAUserAssignmentAlsoRemovesTheUsersNameFromThePerson() throws Exception {
    String out = underXvfb(RemoveUserAssignmentCase.class);
    assertTrue(out.contains("PERSON: assigned=false named=false"), out);
  }

  /** In the child JVM, as the question needs a screen: Yes to "remove the assignment?" on a person assigned to a user. */
  static class RemoveUserAssignmentCase {
    public static void main(String[] args) throws Exception {
      texts();
      OrganigramViewImgGen view = new OrganigramViewImgGen();
      DrawElement person = OrganigramElementFactory.createDrawElement("orgPerson", new Point(10, 10));
      view.getModel().add(person);
      OrganigramDrawElementValue value = (OrganigramDrawElementValue) person.getDrawElementValue();
      // as AssignUserAction leaves it: the login name assigned, the user's full name shown
      value.setAssignment("asmith");
      value.getName().setDefaultLanguageText("Alice Smith");
      answerDialogs(null, null, "Yes");
      SwingUtilities.invokeAndWait(() -> {
        try {
          new RemoveUserAssignmentAction(view, person, value).perform(null);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      System.out.println("PERSON: assigned=" + value.existsAssignment() + " named=" + value.hasName());
      System.exit(0);
    }
  }

  @Test
  void renamingAGlobalVariableThatTheServerRefusesSaysSo() throws Exception {
    String out = underXvfb(RenameGlobalVariableCase.class);
    assertTrue(out.contains("RENAME REQUESTED: customer -> client"), out);
    assertTrue(out.indexOf("ASKED: ") > out.indexOf("RENAME REQUESTED"), out);
  }

  /**
   * In the child JVM, as the message needs a screen: the global variable "customer" renamed to "client", a name that
   * the server (a stand-in for its modifyObject request) answers as already in use; OK to any message.
   */
  static class RenameGlobalVariableCase {
    public static void main(String[] args) throws Exception {
      texts();
      SwingUtilities.invokeAndWait(IBISConfigurationSuite::new);
      CurrentUser.getConnectionData().setServerURL("http://127.0.0.1:1/ibis");
      CurrentUser.getConnectionData().setUserName("root");
      CurrentUser.getConnectionData().setPassword("secret");
      I_IBISClientInterface server = (I_IBISClientInterface) Proxy.newProxyInstance(I_IBISClientInterface.class.getClassLoader(),
          new Class<?>[] {I_IBISClientInterface.class}, (proxy, method, arguments) -> {
            if ("modifyObject".equals(method.getName()) && "renameGlobalVariable".equals(arguments[2])) {
              System.out.println("RENAME REQUESTED: " + arguments[1] + " -> " + arguments[3]);
              throw new VelnonexException("GlobalVariableNameAlreadyInUse", String.valueOf(arguments[3]));
            }
            return null;
          });
      Field connection = IBISClient.class.getDeclaredField("myServerConnection");
      connection.setAccessible(true);
      connection.set(null, new IBISServerConnection(server));
      answerDialogs(null, null, "MessageDialogOk");
      SwingUtilities.invokeAndWait(() -> new RenameGlobalVariableAction().renameGlobalVariable("customer", "client"));
      System.exit(0);
    }
  }

  /** The text bundle and the server settings, as the client has them after its start and login. */
  private static void texts() throws Exception {
    IBISConfigurationSuite.handleLocales();
    ServerConfiguration.initialize(new ServerConfigurationHandler() {
      @Override
      public void initialize() {
      }
    });
  }

  /**
   * A helper thread that answers each dialog shown: in a file chooser, "All files", the folder and the name typed, then
   * Save; any other dialog's title is printed as "ASKED: ..." and it is answered by the button of that text key
   * (a plain option pane's by its English text), or OK where it has none.
   */
  private static void answerDialogs(File dir, String typedName, String answerKey) {
    Thread answerer = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(200);
          SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
              if (window instanceof JDialog && window.isShowing() && !"answered".equals(window.getName())) {
                JDialog dialog = (JDialog) window;
                JFileChooser chooser = find(dialog, JFileChooser.class, null);
                dialog.setName("answered");
                if (chooser != null) {
                  chooser.setFileFilter(chooser.getAcceptAllFileFilter());
                  chooser.setCurrentDirectory(dir);
                  chooser.setSelectedFile(new File(dir, typedName));
                  SwingUtilities.invokeLater(chooser::approveSelection);
                } else {
                  System.out.println("ASKED: " + dialog.getTitle());
                  AbstractButton answer = find(dialog, AbstractButton.class, BasePanel.getLangString(answerKey));
                  if (answer == null) {
                    answer = find(dialog, AbstractButton.class, answerKey);
                  }
                  if (answer == null) {
                    answer = find(dialog, AbstractButton.class, BasePanel.getLangString("MessageDialogOk"));
                  }
                  if (answer != null) {
                    SwingUtilities.invokeLater(answer::doClick);
                  }
                }
              }
            }
          });
        } catch (Exception e) {
          return;
        }
      }
    });
    answerer.setDaemon(true);
    answerer.start();
  }

  /** The first showing component of the type (with that text, for a button) in the container. */
  private static <T extends Component> T find(Container container, Class<T> type, String text) {
    for (Component component : container.getComponents()) {
      if (type.isInstance(component) && component.isShowing()
          && (text == null || text.equals(((AbstractButton) component).getText()))) {
        return type.cast(component);
      }
      if (component instanceof Container) {
        T found = find((Container) component, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** All components of the type in the container, shown or not. */
  private static <T extends Component> List<T> findAll(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        found.addAll(findAll((Container) component, type));
      }
    }
    return found;
  }

  /** The output of the class's main, run in a child JVM under an Xvfb of its own. */
  private static String underXvfb(Class<?> main) throws Exception {
    try (Xvfb x = new Xvfb(75, tmp.resolve("xvfb-" + main.getSimpleName() + ".log").toFile())) {
      ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp,
          "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt=ALL-UNNAMED", "--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
          "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()).redirectErrorStream(true);
      child.environment().put("DISPLAY", ":" + x.display);
      return new String(child.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
