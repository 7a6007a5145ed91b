/*
 * Builds and serves the input/output message log menus of the monitor table's popup menu.
 * handleInputOutputMessageLogs reads the workflow name and id of the selected row. It decides
 * whether input/output logging is active for that workflow or any of its technical modules, and
 * hides the logging menus when it is not. Otherwise it asks the server for a "###"-separated list
 * of log entries and fills the input and output submenus with one action per entry. Each view
 * entry is an instance of this action holding the composed file name, and invoking it opens a
 * results dialog for that single log file.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMenuScroller;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntries;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntry;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsManagerDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Implementation of the Action to view the msg-files of select process-step from a queue manager process.
 * 
 */
public class InputOutputLoggingViewAction extends AbstractAction {

  private static final long serialVersionUID = 1L;
  private static final IBISTracer Tracer = IBISTracer.getTracer(InputOutputLoggingViewAction.class);
  /**
   * Composite key built by handleInputOutputMessageLogs as workflowName + "###" + the server's log
   * entry; it is passed unchanged as the file name of the only result entry.
   */
  private String fileName = null;
  /**
   * Name used at click time to look up the workflow whose variable definitions the dialog
   * receives.
   */
  private final String workflowName;

  public InputOutputLoggingViewAction(String name, String fileName, String workflowName)      {
    super(name);
    this.fileName = fileName;
    this.workflowName = workflowName;
  }

  public void actionPerformed(ActionEvent e) {
    Tracer.log("actionPerformed() -> show selected input/output message log file ... fileName="+fileName);
    // Wraps the single log file in a one-element entries list, because the dialog takes a
    // collection of result entries.
    TestResultEntry entry = new TestResultEntry();
    entry.setFileName(fileName);
    TestResultEntries entries = new TestResultEntries();
    entries.add(entry);
    TestResultsManagerDialog testResults;
    I_Workflow workflow = ServerWorkflows.getInstance().getWorkflow(workflowName); 
    // The workflow and its variables are looked up when the item is clicked, not when the menu was
    // filled.
    CombinedScopeVariableDefinitions variables = new CombinedScopeVariableDefinitions(workflow);
    // The fixed label "InputOutputLogging" and the null argument are passed by position; the
    // dialog is parented on the suite's main frame and then centred over it.
    testResults = new TestResultsManagerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), entries, CurrentUser.getName(), "InputOutputLogging", workflow, null, variables, false, CurrentUser.getUsedAdditionalUserGroup());
    testResults.pack();    
    testResults.pack();
    testResults.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite.getParentFrame());
    testResults.setVisible(true);
  }
  
  /**
   * Meant to run for the currently selected row before the popup shows. Once logging is active,
   * loggingInputMenu and loggingOutputMenu are used without null checks, so they must be non-null;
   * the other four menus may be null and are then skipped.
   */
  public static void handleInputOutputMessageLogs(MonitorTable monitorTable, JPopupMenu popupMenu,
          JMenu loggingMenu, JMenu loggingInputMenu, JMenu loggingOutputMenu,
          JMenu loggingProcessMenu, JMenu loggingProcessInputMenu, JMenu loggingProcessOutputMenu) {

    // The workflow name comes from the is_workflowName column of the selected row. The tree node
    // is looked up only if the workflow panel exists; otherwise the workflow counts as not found
    // and logging as inactive.
    String workflowName = getValue(monitorTable.getSelectedRow(), "is_workflowName", monitorTable);
    WorkflowTreeNode workflowTreeNode = BasePanel.getWorkflowPanel() == null ? null
        : BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowName);
    boolean inOutLoggingActive = false;
    if (workflowTreeNode != null) {
      I_Workflow workflow = workflowTreeNode.getWorkflow();
      if (workflow != null) {
        Tracer.debugf("handleInputOutputMessageLogs: workflow '%s', isInputOutputLogging: '%s'", workflowName, workflow.isInputOutputLogging());
        inOutLoggingActive = workflow.isInputOutputLogging();
        // The workflow-level flag wins. Only if it is false are the technical modules checked
        // through each module's head data, and the first module with logging on ends the search.
        if (!inOutLoggingActive) {
          // handle if Activate InputOutputLogging is set only in module-wizard:
          for (I_WorkflowModule module : workflow.getModules(ModuleSelectorFactory.onlyOfType("technical"))) {
            ModuleData moduleData = ServerModules.getInstance().getModuleData(module.getName(), "head");
            if (moduleData != null) {
              Tracer.debugf("handleInputOutputMessageLogs: module '%s', isInputOutputLogging: '%s'", module.getName(), moduleData.isInputOutputLogging());
              if (moduleData.isInputOutputLogging()) {
                inOutLoggingActive = true;
                break;
              }
            } else {
              Tracer.debugf("handleInputOutputMessageLogs: moduleData == null for module '%s'", module.getName());            
            }
          }
        }
      } else {
        Tracer.debugf("handleInputOutputMessageLogs: I_Workflow object not found for workflow '%s'", workflowName);
      }
    } else {
      // workflow not found thus cannot be visible
      Tracer.debugf("handleInputOutputMessageLogs: serverWorkflowTreeNode not visible; workflow: '%s'", workflowName);
    }
    // Visibility of the top menus follows the active flag in every case, including a workflow that
    // was not found, and the popup is repacked so its size matches.
    if (loggingMenu != null) {
      loggingMenu.setVisible(inOutLoggingActive);
    }
    if (loggingProcessMenu != null) {
      loggingProcessMenu.setVisible(inOutLoggingActive);
    }
    popupMenu.pack();
    if (!inOutLoggingActive) {
      Tracer.debug("handleInputOutputMessageLogs: inputOutputLogging is not active ... return");
      return;
    }
    // Old entries are cleared before refilling, so repeated popups for different rows do not pile
    // up items.
    loggingInputMenu.removeAll();
    loggingOutputMenu.removeAll();
    if (loggingProcessInputMenu != null) {
      loggingProcessInputMenu.removeAll();
    }
    if (loggingProcessOutputMenu != null) {
      loggingProcessOutputMenu.removeAll();
    }
    try {
      // The server key is the row's is_workflowId joined to the workflow name with "@@@". A null
      // or empty reply disables the top menus but leaves them visible.
      String objectAsString = IBISClient.getInstance().getObject(CurrentUser.getName(),
              getValue(monitorTable.getSelectedRow(), "is_workflowId", monitorTable) + "@@@" + workflowName,
              "inputOutputMessageDetails");
      Tracer.debugf("handleInputOutputMessageLogs: objectAsString=%s", objectAsString);
      if (objectAsString == null || objectAsString.equalsIgnoreCase("")) {
        if (loggingMenu != null) {
          loggingMenu.setEnabled(false);
        }
        if (loggingProcessMenu != null) {
          loggingProcessMenu.setEnabled(false);
        }
      } else {
        if (loggingMenu != null) {
          loggingMenu.setEnabled(true);
        }
        loggingInputMenu.setEnabled(true);
        loggingOutputMenu.setEnabled(true);
        if (loggingProcessMenu != null) {
            loggingProcessMenu.setEnabled(true);
        }
        if (loggingProcessInputMenu != null) {
          loggingProcessInputMenu.setEnabled(true);
        }
        if (loggingProcessOutputMenu != null) {
          loggingProcessOutputMenu.setEnabled(true);
        }
        boolean inputLogsFound = false;
        boolean outputLogsFound = false;
        // Walks the reply as entries that each end in "###": lastFileIndex marks the start of the
        // current entry and fileIndex its terminator. Text after the last "###" is never read, so
        // an entry without a trailing terminator is dropped.
        int lastFileIndex = 0;
        int fileIndex = objectAsString.indexOf("###");
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("fileIndex="+fileIndex);          
        }
        while (fileIndex != -1) {
          String tmpLogName = objectAsString.substring(lastFileIndex, fileIndex);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("tmpLogName="+tmpLogName);
          }
          lastFileIndex = fileIndex + 3;
          fileIndex = objectAsString.indexOf("###", lastFileIndex);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("fileIndex="+fileIndex);
          }
          // An entry is used only if it has two "@@@" markers and a '.' after the second; anything
          // else is skipped silently. Example: "x@@@ModA 5@@@Input.2" gives moduleNameAndId "ModA
          // 5", logType "Input" and counter "2".
          int moduleNameAndIdIndex = tmpLogName.indexOf("@@@");
          if (moduleNameAndIdIndex != -1) {
            int logTypeIndex = tmpLogName.indexOf("@@@", moduleNameAndIdIndex + 3);
            if (logTypeIndex != -1) {
              int counterIndex = tmpLogName.indexOf(".", logTypeIndex + 3);
              if (counterIndex != -1) {
                String moduleNameAndId = tmpLogName.substring(moduleNameAndIdIndex + 3, logTypeIndex);
                String logType = tmpLogName.substring(logTypeIndex + 3, counterIndex);
                String counter = tmpLogName.substring(counterIndex + 1, tmpLogName.length());
                String popupName = moduleNameAndId;
                // Counter "1" leaves the label bare, and other counters are appended, so the
                // example entry is labelled "ModA 5 [2]".
                if (!counter.equalsIgnoreCase("1")) {
                  popupName += " [" + counter + "]";
                }
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("popupName="+popupName+", workflowName="+workflowName+", tmpLogName="+tmpLogName);                  
                }
                // Any log type other than Input, compared ignoring case, goes to the output menus.
                if (logType.equalsIgnoreCase("Input")) {
                  loggingInputMenu.add(new InputOutputLoggingViewAction(popupName, workflowName + "###" + tmpLogName, workflowName));
                  if (loggingProcessInputMenu != null) {
                    loggingProcessInputMenu.add(new InputOutputLoggingStartProcessAction(popupName,
                            workflowName + "###" + tmpLogName));
                  }
                  inputLogsFound = true;
                } else {
                  loggingOutputMenu.add(new InputOutputLoggingViewAction(popupName, workflowName + "###" + tmpLogName, workflowName));
                  if (loggingProcessOutputMenu != null) {
                    loggingProcessOutputMenu.add(new InputOutputLoggingStartProcessAction(popupName,
                            workflowName + "###" + tmpLogName));
                  }
                  outputLogsFound = true;
                }
              }
            }
          }
        }
        // A submenu with no parsed entries stays visible but is disabled.
        if (!inputLogsFound) {
          loggingInputMenu.setEnabled(false);
          if (loggingProcessInputMenu != null) {
            loggingProcessInputMenu.setEnabled(false);
          }
        }
        if (!outputLogsFound) {
          loggingOutputMenu.setEnabled(false);
          if (loggingProcessOutputMenu != null) {
            loggingProcessOutputMenu.setEnabled(false);
          }
        }
        // All four submenus get a scroller with the same count of 45; process menus are passed as
        // given, even when null.
        setScroller(loggingInputMenu, loggingOutputMenu, loggingProcessInputMenu, loggingProcessOutputMenu);
        if (inputLogsFound || outputLogsFound) {
          popupMenu.pack();
        }
      }
    } catch (Exception ex) {
      // Any failure, including a server error, is only logged, and the menus keep whatever items
      // and state they had reached.
      Tracer.error("handleInputOutputMessageLogs: exception ignored ...", ex);
    }
  }

  private static void setScroller(JMenu input, JMenu output, JMenu processInput, JMenu processOutput) {
    int scrollCount = 45;
    IBISMenuScroller.setScrollerFor(input, scrollCount);
    IBISMenuScroller.setScrollerFor(processInput, scrollCount);
    IBISMenuScroller.setScrollerFor(output, scrollCount);
    IBISMenuScroller.setScrollerFor(processOutput, scrollCount);    
  }
  
  /**
   * Reads a cell by column name from the table model, at the row index passed in.
   */
  private static String getValue(int rowIndex, String columnName, MonitorTable monitorTable) {
    return monitorTable.getMonitorTableModel().getValueAt(rowIndex, columnName);
  }
}
