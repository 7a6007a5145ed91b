/*
 * Shows system log entries as a lazily built monitoring tab, with a right-click menu for the
 * selected rows. lazyConstructor creates the MonitorPane and its table, and routes both the
 * context-menu key and right mouse clicks into doRightClickAction. It also subscribes to server
 * configuration changes, worker "SystemLogEvent" batches and the toolset destructor and shutdown
 * subjects. Menu actions read the selected row by column name through getSelectedValue and
 * getValue, and pollDetails fetches the details document used by the details dialog and the
 * workflow jump. lazyConstructor must run before any method that uses systemLogPane or
 * monitorTable, since both stay null until then.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.actions.InputOutputLoggingViewAction;
import com.velnonex.ibis.configuration.admin.actions.JumpFromQueueManagerToWorkflowAction;
import com.velnonex.ibis.configuration.admin.actions.ViewQueueManagerProcessAction;
import com.velnonex.ibis.configuration.admin.monitor.DetailsDialog;
import com.velnonex.ibis.configuration.admin.monitor.MonitorPane;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.admin.monitor.PollMonitorDetails;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.QueueManagerProcessInformations;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowErrorMessageAction;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.dom4j.Document;

/**
 * Acts as configuration listener, as the details source handed to DetailsDialog, and as the
 * observer of the toolset lifecycle subjects registered in lazyConstructor.
 */
public class SystemLogPanel extends LazyTabbedPaneComponent implements PropertyChangeListener, PollMonitorDetails, ObservationObserver {
  /**
   * The Tracer variable to trace this class.
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer(SystemLogPanel.class);
  /**
   * Constant for represent identifier for logging and preferences.
   */
  private static final String LOG_ID = "systemLog";
  /**
   * Light red background that lazyConstructor assigns to color level 0 of the table.
   */
  private static final Color ERROR_COLOR = new Color(255, 200, 200);

  /**
   * Null until lazyConstructor runs; reloadPanelData and the shutdown handler dereference it.
   */
  private MonitorPane systemLogPane;

  /**
   * Table taken from systemLogPane; every row lookup in this class goes through its model by
   * column name.
   */
  private MonitorTable monitorTable;

  /**
   * Created on first use and reused for every popup menu afterwards.
   */
  private ViewQueueManagerProcessAction viewProcessAction;

  /**
   * Created on first use and reused for every popup menu afterwards.
   */
  private ShowErrorMessageAction showErrorMessageAction;

  /**
   * Separator placed between directory, user name and monitor type in the saved view file name.
   */
  private static final String UNDERSCORE = "_";

  public SystemLogPanel() {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("SystemLogPanel()");
    }
  }

  /**
   * @return true if the current user has the 'System Log' use right.
   */
  public static boolean canAdd() {
    // Gate used by canAddTab, so the tab is only offered to users holding this use right.
    return (CurrentUser.hasUseRight("System Log"));
  }

  @Override
  public boolean canAddTab() {
    return canAdd();
  }

  @Override
  public String getTabPaneTitle() {
    return getLangString("SystemLog");
  }

  @Override
  protected void reloadPanelData() {
    super.reloadPanelData();
    // Also reached from receiveEventList when auto refresh is on, so new log events re-read the
    // pane.
    systemLogPane.reload();
  }

  @Override
  public String getHelpIdentifier() {
    return "Monitoring.SystemLog";
  }

  @Override
  protected void lazyConstructor() {
    TRACER.debug("lazyConstructor: ");

    // The view directory must exist before MonitorPane is given it as its view location.
    ensureViewDirectory();
    setLayout(new BorderLayout());
    systemLogPane = new MonitorPane(LOG_ID, WorkSpace.getDirectoryInstallMonitorView() + 
        File.separator, this);
    add(systemLogPane,BorderLayout.CENTER);
    monitorTable = systemLogPane.getMonitorTable();
    // Rows at color level 0 are painted with ERROR_COLOR.
    monitorTable.setColorLevel(0, ERROR_COLOR);
    monitorTable.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // The context-menu key is turned into a synthetic mouse event at the pointer position over
        // this panel, so keyboard and mouse share one menu path; if the pointer is outside the
        // panel, the key is consumed and no menu appears.
        if (isPopupTrigger(e)) {
          e.consume();
          Point p = getMousePosition();
          if (p != null) {
            e.consume();
            // Built with click count 1 and popupTrigger true, using the key event's modifiers and
            // the current time.
            MouseEvent evt = new MouseEvent(SystemLogPanel.this, 0, Calendar.getInstance().getTimeInMillis(), e.getModifiersEx(), p.x, p.y, 1, true);
            doRightClickAction(evt);
          }
        }
        else {
          super.keyPressed(e);
        }
      }

      private boolean isPopupTrigger(KeyEvent evt) {
        return evt.getKeyCode() == KeyEvent.VK_CONTEXT_MENU;
      }
    });
    monitorTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Accepts either the right button or the platform's popup trigger, so the menu works on
        // systems that signal popups differently.
        if ((SwingUtilities.isRightMouseButton(e)) || (e.isPopupTrigger())) {
          e.consume();
          doRightClickAction(e);
        }
        else {
          super.mouseClicked(e);
        }
      }
    });
    // listen to our configuration changes.
    ServerConfiguration.addPropertyChangeListener(this);
    // update the user defined columns corresponding to configuration changes.
    MapProperty props = ServerConfiguration.getProperty(ServerConfiguration.UserDefColumnsPropertiesDefault);
    // Applies the current user-defined column names once; later changes arrive through
    // propertyChange.
    updateUserDefinedColumns(props);
    // subscribe to the event,
    // subscribe for handling auto-refreshing of system log monitoring.
    IBISEventWorkerThread.getInstance().subscribe(this, "SystemLogEvent");
    // The destructor subject removes the configuration listener added above; the shutdown subject
    // saves the table view.
    ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    ObservationManager.register("TOOLSET_SHUTDOWN", this);    
  }

  /**
   * mkdir creates only the last path element, so the parent directories must already exist.
   */
  private void ensureViewDirectory() {
    File path = new File(WorkSpace.getDirectoryInstallMonitorView());
    if (!path.exists()) {
      path.mkdir();
    }
  }

  private void doRightClickAction(MouseEvent evt) {
    // With no selection, the row under the pointer is selected first, so the menu always refers to
    // a selected row.
    if (monitorTable.getSelectedRowCount() == 0) {
      int row = monitorTable.rowAtPoint(evt.getPoint());
      monitorTable.getSelectionModel().setSelectionInterval(row, row);
    }

    // Rows whose input module is "System" get no menu at all.
    if (isWorkflowNameRowSelected()) {
      ISPopupMenu popupMenu = createPopupMenu();
      popupMenu.show(evt);
    }
  }

  /**
   * A new menu is built on every right click, so its entries reflect the selection at that moment.
   * The ShowWorkflow submenu needs exactly one non-System row and is enabled only for its owner.
   * The logging submenus need exactly one row and are filled by InputOutputLoggingViewAction.
   */
  private ISPopupMenu createPopupMenu() {
    ISPopupMenu popupMenu = new ISPopupMenu();
    popupMenu.addOrNotActionMenuItem(getViewProcessAction());
    popupMenu.addOrNotActionMenuItem(getShowErrorMessageAction());
    if (isSingleMonitoringTableRowSelected() && isWorkflowNameRowSelected()) {
      popupMenu.addSeparator();
      ISMenu showWorkflowMenu = popupMenu.addMenu("ShowWorkflow");
      showWorkflowMenu.addActionMenuItem(createJumpWorkflowLinkAction());
      final String owner = getSelectedOwner();
      // Disabled rather than hidden when the row belongs to another user, group or super group.
      showWorkflowMenu.setEnabled(isCurrentUser(owner));
    }
    if (isSingleMonitoringTableRowSelected()) {
      popupMenu.addSeparator();
      ISMenu loggingMenu = popupMenu.addMenu("WorkflowInputOutputLoggingViewText");
      ISMenu loggingInputMenu = loggingMenu.addMenu("Input");
      ISMenu loggingOutputMenu = loggingMenu.addMenu("Output");
      ISMenu loggingProcessMenu = popupMenu.addMenu("WorkflowInputOutputLoggingStartProcess");
      ISMenu loggingProcessInputMenu = loggingProcessMenu.addMenu("Input");
      ISMenu loggingProcessOutputMenu = loggingProcessMenu.addMenu("Output");
      InputOutputLoggingViewAction.handleInputOutputMessageLogs(monitorTable, 
          popupMenu, loggingMenu, loggingInputMenu, loggingOutputMenu, loggingProcessMenu, loggingProcessInputMenu, loggingProcessOutputMenu);
    }
    return popupMenu;
  }

  /**
   * Identifies whether a single row of the table is selected or not.
   * 
   * @return true if a single row is selected, otherwise false.
   */
  private boolean isSingleMonitoringTableRowSelected() {
    return monitorTable.getSelectedRowCount() == 1;
  }

  private boolean isWorkflowNameRowSelected() {
    // JTable.getSelectedRow yields the first selected index, so with several rows selected only
    // the first one decides.
    final String input = getValue(monitorTable.getSelectedRow(), "is_inputModule");
    // A missing input module value also counts as a workflow row, because only the exact text
    // "System" is excluded.
    return !"System".equals(input);
  }

  /**
   * Returns true on the first match, checking the user name, then the group, then the super group.
   */
  private boolean isCurrentUser(String owner) {
    if (CurrentUser.getName().equals(owner)) {
      return true;
    }
    else if (CurrentUser.getGroup().equals(owner)) {
      return true;
    }
    else {
      return CurrentUser.getSuperGroup().equals(owner);
    }
  }

  private JumpFromQueueManagerToWorkflowAction createJumpWorkflowLinkAction() {
    // The workflow name is fixed when the action is created, while the overridden getters below
    // read the selection each time they are called. File name, size, last-step column and the
    // evaluated from-module id are constant, and the status is always ERROR.
    return new JumpFromQueueManagerToWorkflowAction(getSelectedWorkflowName()) {
      @Override
      protected int getToModuleId(String moduleName, Document details) {
        return QueueManagerPanel.getToModuleId(moduleName, details);
      }

      @Override
      protected int getFromModuleId(String moduleName, Document details) {
        return QueueManagerPanel.getFromModuleId(moduleName, details);
      }

      @Override
      protected boolean shouldStoreQueueManagerInformation() {
        final String success = getSelectedStatus();
        // A row counts as failed when its success value is "false" or the localised "Monitorfalse"
        // text, ignoring case; showDetails and JumpWorkflowLinkAction use the same test.
        return "false".equalsIgnoreCase(success) || getLangString("Monitorfalse").equalsIgnoreCase(success);
      }

      @Override
      protected String getTagName() {
        return getSelectedTagName();
      }

      @Override
      protected Document pollDetails() {
        // May yield null, because pollDetails returns null when retrieval fails.
        return SystemLogPanel.this.pollDetails(getWorkflowId(), getTagName());
      }

      @Override
      protected String getModuleName() {
        return getSelectedModuleName();
      }

      @Override
      protected int evaluateFromModuleId(I_Workflow workflow, int toModuleId) {
        return 0;
      }

      @Override
      protected String getFileName() {
        return "";
      }

      @Override
      protected String getFileSize() {
        return "";
      }

      @Override
      protected ProcessStatus getProcessStatus() {
        return ProcessStatus.ERROR;
      }

      @Override
      protected String getColumnOfLastProcessStep(String moduleName, Document details) {
        return null;
      }

      @Override
      protected String getOwner() {
        return getSelectedOwner();
      }

      @Override
      protected String getWorkflowName() {
        return getSelectedWorkflowName();
      }

      @Override
      protected String getWorkflowId() {
        return getSelectedWorkflowId();
      }
    };
  }

  /**
   * The action is offered only for a single selected row whose status maps to ProcessStatus.ERROR,
   * and it runs only when that row has a non-empty message.
   */
  private ShowErrorMessageAction getShowErrorMessageAction() {
    if (showErrorMessageAction == null) {
      showErrorMessageAction = new ShowErrorMessageAction() {
        @Override
        public boolean canPerform() {
          if (super.canPerform()) {
            try {
              return StringUtil.isSet(getErrorMessage());
            }
            catch (VelnonexException e) {
              // A failure while reading the message disables the action instead of propagating.
              return false;
            }
          }
          return false;
        }

        @Override
        public boolean canUseAction() {
          if (super.canUseAction() && isSingleMonitoringTableRowSelected()) {
            final String status = getSelectedStatus();
            if (StringUtil.isSet(status)) {
              final ProcessStatus processStatus = getProcessStatus(status);
              // Any status that does not map to ERROR leaves the action unusable.
              return processStatus == ProcessStatus.ERROR;
            }
          }
          return false;
        }

        private ProcessStatus getProcessStatus(String processStatus) {
          return ProcessStatus.getProcessStatus(processStatus);
        }

        @Override
        public String getErrorMessage() throws VelnonexException {
          return getRowMessage();
        }
      };
    }
    return showErrorMessageAction;
  }

  /**
   * Returns an Action to show details of the selected monitoring table row.
   * 
   * @return the Action to show details of the selected monitoring table row.
   */
  private ViewQueueManagerProcessAction getViewProcessAction() {
    // Usable whenever the selected row is not a "System" row; running it opens this panel's
    // DetailsDialog through showDetails.
    if (viewProcessAction == null) {
      this.viewProcessAction = new ViewQueueManagerProcessAction() {

        @Override
        public boolean canUseAction() {
          return isWorkflowNameRowSelected();
        }

        @Override
        protected void showDetails() {
          SystemLogPanel.this.showDetails();
        }

      };
    }

    return viewProcessAction;
  }

  /**
   * A dedicated {@link AbstractToolsetAction} for showing a workflow behind a link specified from within 
   * a {@link SystemLogPanel} row.
   */
  private class JumpWorkflowLinkAction extends AbstractToolsetAction {

    /**
     * Every field is read from the row when the action is built, so later selection changes do not
     * alter what it jumps to.
     */
    private final transient WorkflowIdentifier workflowIdentifier;
    private final String workflowId;
    private final String moduleName;
    private final String success;
    private final String message;
    private final String myOwner;

    /**
     * Creates this action for the given table row.
     * 
     * @param selectedRow
     *          the index of the monitoring table row the workflow data is read from.
     */
    public JumpWorkflowLinkAction(final int selectedRow) {
      this.workflowId = SystemLogPanel.this.getValue(selectedRow, "is_workflowId");
      this.myOwner = SystemLogPanel.this.getValue(selectedRow, "is_owner");
      this.workflowIdentifier = new WorkflowIdentifier(SystemLogPanel.this.getValue(selectedRow, "is_workflowName"), SystemLogPanel.this.getValue(selectedRow, "is_tag"));
      this.moduleName = SystemLogPanel.this.getValue(selectedRow, "is_outputModule");
      this.success = SystemLogPanel.this.getValue(selectedRow, "is_success");
      this.message = SystemLogPanel.this.getValue(selectedRow, "is_message");
      setName(workflowIdentifier.getWorkflowName());
      setIcon(DiagramPopupHelper.TWF_IMAGEICON);
    }

    @Override
    public void perform(ActionEvent evt) throws VelnonexException {
      // A null event does nothing, since the event is passed on to ShowAnotherWorkflowAction.
      if (evt == null) {
        return;
      }
      // The workflow must exist in the server workflow tree; otherwise the user gets an
      // information message naming it and nothing else happens.
      final WorkflowTreeNode serverWorkflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowIdentifier);
      if (serverWorkflowTreeNode == null) {
        IBISMessage.getInstance().showInformation(getLangString("ShowWorkflowFailure", new String[] { workflowIdentifier.getWorkflowName() }));
      }
      else {
        final Document details = pollDetails(workflowId, workflowIdentifier.getWorkflowTag());
        int toModuleId = QueueManagerPanel.getToModuleId(moduleName, details);
        int fromModuleId = QueueManagerPanel.getFromModuleId(moduleName, details);
        // A value of -1 for either id means the details document did not provide it; this is only
        // traced.
        if (((fromModuleId == -1) || (toModuleId == -1)) && TRACER.isInfoEnabled()) {
          TRACER.info("Not all data available to jump from the technical workflow to a possible linked business " + "workflow (fromModuleId=" + fromModuleId + ", toModuleId=" + toModuleId + ") and workflowIdentifier=" + workflowIdentifier + ", workflowId=" + workflowId + ", moduleName=" + moduleName + "!");
        }
        // When only the source id is missing, it is derived from the workflow model and the known
        // target id.
        if ((fromModuleId == -1) && (toModuleId != -1)) {
          if (TRACER.isDebugEnabled()) {
            TRACER.debug("The fromModuleId is not set, so try to evaluate it from the workflow model.");
          }
          fromModuleId = QueueManagerPanel.evaluateFromModuleId(serverWorkflowTreeNode.getWorkflow(), toModuleId);
        }
        if (TRACER.isDebugEnabled()) {
          TRACER.debug("JumpWorkflowLinkAction.actionPerformed(evt=...) fromModuleId:" + fromModuleId + ", toModuleId=" + toModuleId);
        }
        // Error information is recorded only for failed rows, before the jump is started.
        if ("false".equalsIgnoreCase(success) || getLangString("Monitorfalse").equalsIgnoreCase(success)) {
          // status information about the currently monitored workflow.
          QueueManagerProcessInformations.getInstance().set(workflowId, workflowIdentifier, moduleName, fromModuleId, toModuleId, "", "", ProcessStatus.ERROR, message, true);
        }
        // The target id is passed as text, so an unresolved target is passed on as "-1".
        new ShowAnotherWorkflowAction(serverWorkflowTreeNode, String.valueOf(toModuleId), true).actionPerformed(evt);
      }
    }
  }

  /**
   * A null id falls back to the selected row's workflow id. Both arguments must be Strings, or the
   * casts throw. An VelnonexException is logged and null is returned, so callers must handle a
   * missing document.
   */
  @Override
  public Document pollDetails(Object detailsId, Object tagName) {
    try {
      String id = (String)detailsId;
      if (id == null) {
        id = getSelectedWorkflowId();
      }
      // A new retriever is created for each call, keyed by workflow id and tag.
      MonitorLogDetailsRetriever retriever = new MonitorLogDetailsRetriever(id, (String)tagName);
      return retriever.pollDetails();
    }
    catch (VelnonexException e) {
      TRACER.error("pollDetails()", e);
    }
    return null;
  }

  @Override
  public boolean showDetails() {
    TRACER.debug("showDetails()");
    final int selectedRow = monitorTable.getSelectedRow();
    // All values come from the first selected row.
    final String workflowId = getValue(selectedRow, "is_workflowId");
    final String workflowOwner = getValue(selectedRow, "is_owner");
    final String workflowName = getValue(selectedRow, "is_workflowName");
    final String workflowTag = getValue(selectedRow, "is_tag");
    final String moduleNameAndId = getValue(selectedRow, "is_outputModule");
    final String success = getValue(selectedRow, "is_success");
    // Failed rows open the dialog in ERROR state; any other success value, including an empty one,
    // gives FINISHED.
    final ProcessStatus status = ("false".equalsIgnoreCase(success) || getLangString("Monitorfalse").equalsIgnoreCase(success)) ? ProcessStatus.ERROR : ProcessStatus.FINISHED;
    boolean result = new DetailsDialog(myIBISConfigurationSuite.getParentFrame(), this, this, workflowId, workflowOwner, workflowName, workflowTag, moduleNameAndId, status).doShow();
    TRACER.debug("showDetails(): result=" + result);
    // Passes on the value returned by the dialog's doShow.
    return result;
  }

  @Override
  public String getDetailsTitle() {
    int row = monitorTable.getSelectedRow();
    // The title is made of the localised "ViewProcess" text, a dash, the localised column label
    // and the workflow id of the first selected row; with labels "View process" and "Id" and id 42
    // it reads "View process - Id: 42".
    return BasePanel.getLangString("ViewProcess") + " - " + BasePanel.getLangString("is_workflowId") + ": " + monitorTable.getMonitorTableModel().getValueAt(row, "is_workflowId");
  }

  private String getRowMessage() {
    return getSelectedValue("is_message");
  }

  private String getSelectedWorkflowName() {
    return getSelectedValue("is_workflowName");
  }

  private String getSelectedWorkflowId() {
    return getSelectedValue("is_workflowId");
  }

  private String getSelectedModuleName() {
    return getSelectedValue("is_outputModule");
  }

  private String getSelectedOwner() {
    return getSelectedValue("is_owner");
  }

  private String getSelectedStatus() {
    return getSelectedValue("is_success");
  }

  private String getSelectedTagName() {
    return getSelectedValue("is_tag");
  }

  /**
   * Every getSelected... helper reads the first selected row through this method.
   */
  private String getSelectedValue(String name) {
    return getValue(monitorTable.getSelectedRow(), name);
  }

  private String getValue(int rowIndex, String columnName) {
    return monitorTable.getMonitorTableModel().getValueAt(rowIndex, columnName);
  }

  /**
   * Only properties whose name starts with "SystemLog" are used, and the last character of the
   * name picks the column: "SystemLog3" with a blank value removes "is_userDefined3", and with the
   * value "Customer" it renames that column to "Customer".
   */
  private void updateUserDefinedColumns(MapProperty props) {
    for (final IBISProperty prop : props.getPropertyArray()) {
      String name = prop.getName();
      if (name.startsWith("SystemLog")) {
        if (prop.getStringValue().trim().isEmpty()) {
          monitorTable.removeFromDefaultColumnModel("is_userDefined" + name.substring(name.length() - 1));
        }
        else {
          monitorTable.setUserDefinedName("is_userDefined" + name.substring(name.length() - 1), prop.getStringValue());
        }
      }
    }
  }

  // ----------------------------------- PropertyChangeListener methods and helpers ----------------------------------------

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Only changes to "UserDefinedColumns" are handled, and their new value must be a MapProperty,
    // or the cast throws.
    if ("UserDefinedColumns".equals(event.getPropertyName())) {
      updateUserDefinedColumns((MapProperty)event.getNewValue());
    }
  }

  // --------------------------------------- EventListener methods and helpers -------------------------------------------

  @Override
  public void receiveEventList(Vector<EventData> eventList) {
    TRACER.debug("receiveEventList(...)");
    // At most one reload per batch, and only while the AutoRefreshSystemLog option is on.
    for (EventData eventData : eventList) {
      if (eventData.isEventType("SystemLogEvent") && WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshSystemLog)) {
        reloadPanelData();
        break;
      }
    }
  }

  // ----------------------------------------- EventObserver methods and helper ------------------------------------------

  @Override
  public void eventOccurred(String subject, Object object) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("eventOccurred(subject="+subject+", object="+object+")");
    }
    if(subject.equals("TOOLSET_DESTRUCTOR"))
    {
      ServerConfiguration.removePropertyChangeListener(this);
    }
    else if(subject.equals("TOOLSET_SHUTDOWN"))
    {
      // Writes the current table view as pretty-printed ISO-8859-1 XML to the per-user file named
      // by getViewName.
      XmlUtilUI.documentToFile(this.monitorTable.getView(), getViewName(systemLogPane.get_viewDirectory()), 
          true, XmlUtil.createPrettyPrintFormatISO88591());
    }
  }

  /**
   * For directory "views/systemLog", user "admin" and monitor type "T" the result is
   * "views/systemLog_admin_T".
   */
  private String getViewName(String directory) {
    return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + 
        systemLogPane.get_monitorType();
  }

  /**
   * Nothing on this panel is edited, so it never reports changes and save has nothing to store.
   */
  @Override
  public boolean isDirty() {
    //nothing to do
    return false;
  }

  @Override
  public void save() {
    //nothing to do
  }

  // -------------------------------- AutoRefreshEnabled implementation --------------------------------

  @Override
  public String getComponentName() {
    return "SystemLog";
  }

  @Override
  public boolean isAutoRefreshEnabled() {
    // Defaults to false when the option has never been set.
    return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshSystemLog.getName(), false);
  }

  @Override
  public void setAutoRefreshEnabled(boolean isAutoRefreshEnabled) {
    // Stores the same option that receiveEventList checks before reloading.
    WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshSystemLog, isAutoRefreshEnabled);
  }

  @Override
  public boolean isAutoRefreshSelectable() {
    // The auto refresh choice is always offered to the user.
    return true;
  }
}
