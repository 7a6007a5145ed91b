/*
 * Shows scheduler jobs in a monitor table inside a tab that is built only when first needed, and
 * offers a right-click menu to activate or deactivate jobs, show or edit their configuration,
 * start them now, or open their workflow. lazyConstructor builds the MonitorPane and attaches key
 * and mouse listeners. Both listeners go to doRightClickAction, which picks a row, checks whether
 * its workflow is inactive, and builds the popup from action objects that are created once and
 * then reused. Every action reads the selected row's columns through getValue and sends its
 * command to the server through IBISClient, then reloads the table. A "SchedulerEvent"
 * subscription drives auto-refresh, and a TOOLSET_SHUTDOWN event saves the table view to a
 * per-user file.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.monitor.MonitorPane;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.actions.ModuleSchedulerEditAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleEditAction;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SchedulerManagerPanel extends LazyTabbedPaneComponent
        implements ObservationObserver, TabWithIcon {

  private static final IBISTracer TRACER = IBISTracer.getTracer(SchedulerManagerPanel.class);

  /**
   * Identifier passed to MonitorPane for this panel's monitor.
   */
  private final static String LOG_ID = "schedulerLog";
  /**
   * Light red background given to colour level 0 of the table.
   */
  private final static Color ERROR_COLOR = new Color(255, 200, 200);
  /**
   * Separator between the parts of the view file name built in getViewName.
   */
  private static final String UNDERSCORE = "_";

  /**
   * Stays null until lazyConstructor runs; reloadPanelData checks this field to decide whether the
   * panel still has to be built.
   */
  private MonitorPane schedulerLogPane;
  /**
   * Taken from schedulerLogPane; every row and column lookup in this class goes through this
   * table's model.
   */
  private MonitorTable schedulerTable;

  /**
   * The action fields below start null and are created by their getters on first use. The same
   * instance serves every popup, so the name that canPerform sets on an action stays on it between
   * menus.
   */
  private ActivateOrDeactivateSchedulerAction activateDeactivateAction;
  private ShowSchedulerConfigurationAction showConfigurationAction;
  private EditSchedulerConfigurationAction editConfigurationAction;
  private StartSchedulerProcessAction startProcessAction;
  private ShowSchedulerWorkflowAction showWorkflowAction;

  public SchedulerManagerPanel() {
    TRACER.debug("SchedulerManagerPanel()");
  }

  /**
   * Static so the tab can be checked before any panel exists; canAddTab delegates here.
   */
  public static boolean canAdd() {
    return CurrentUser.hasUseRight("Scheduler Manager");
  }

  @Override
  public boolean canAddTab() {
    return canAdd();
  }

  @Override
  public String getTabPaneTitle() {
    return getLangString("SchedulerManager");
  }

  /**
   * Called on first display, after activate and start, and on scheduler events. It builds the
   * panel if needed, so a reload before the tab was ever shown still works.
   */
  @Override
  protected void reloadPanelData() {
    super.reloadPanelData();
    if (schedulerLogPane == null) {
      lazyConstructor();
    }
    if (schedulerLogPane != null) {
      schedulerLogPane.reload();
    }
  }

  @Override
  public String getHelpIdentifier() {
    return "Monitoring.SchedulerManager";
  }

  @Override
  protected void lazyConstructor() {
    TRACER.debug("lazyConstructor()");
    // The view directory must exist before MonitorPane is given that path with a trailing
    // separator.
    ensureViewDirectory();
    setLayout(new BorderLayout());

    schedulerLogPane = new MonitorPane(LOG_ID, WorkSpace.getDirectoryInstallMonitorView() + File.separator);
    schedulerTable = schedulerLogPane.getMonitorTable();
    // Only colour level 0 is assigned a colour here.
    schedulerTable.setColorLevel(0, ERROR_COLOR);
    // Cell texts are translated with this prefix. isActive and doRightClickAction compare cells
    // against translated strings whose keys start with "Scheduler".
    schedulerTable.getMonitorTableModel().getMonitorHelper().setTranslatePrefix("Scheduler");

    // The keyboard context-menu key opens the same popup as a right click. A MouseEvent is built
    // at the current mouse position relative to this panel. If the pointer is outside the panel,
    // getMousePosition is null and no menu appears.
    schedulerTable.addKeyListener(new KeyAdapter() {
            @Override
      public void keyPressed(KeyEvent e) {
        if (isPopupTrigger(e)) {
          e.consume();
          Point p = SchedulerManagerPanel.this.getMousePosition();
          if (p != null) {
            e.consume();
            int modifiers = e.getModifiersEx();
            MouseEvent evt = new MouseEvent(SchedulerManagerPanel.this, 0,
              Calendar.getInstance().getTimeInMillis(),
              modifiers, p.x, p.y, 1, true);
            // The synthetic event's point is only read when no row is selected; otherwise the
            // first selected row is used.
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

    // Checks both the right button and the platform popup trigger, so either one opens the menu.
    schedulerTable.addMouseListener(new MouseAdapter() {
            @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
          e.consume();
          doRightClickAction(e);
        }
      }
    });

    this.add(schedulerLogPane, BorderLayout.CENTER);
    // Subscribing here rather than in the constructor means eventOccurred only runs once
    // schedulerTable and schedulerLogPane exist.
    IBISEventWorkerThread.getInstance().subscribe(this, "SchedulerEvent");

  }

  /**
   * Only TOOLSET_SHUTDOWN is handled. It writes the table's current view as pretty-printed
   * ISO-8859-1 XML to the per-user file named by getViewName.
   */
  @Override
  public void eventOccurred(String subject, Object object) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
    }
    if (subject.equals("TOOLSET_SHUTDOWN")) {
      XmlUtilUI.documentToFile(schedulerTable.getView(), getViewName(schedulerLogPane.get_viewDirectory()), true, XmlUtil.createPrettyPrintFormatISO88591());
    }
  }

  /**
   * Joins the directory, user name and monitor type with underscores. For example, directory "D",
   * user "u1" and type "T" give "D_u1_T".
   */
  private String getViewName(String directory) {
    return (directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + schedulerLogPane.get_monitorType());
  }

  private int[] getCurrentlySelectedRows() {
    return schedulerTable.getSelectedRows();
  }

  /**
   * If nothing is selected, the row under the event point is selected first; when there is no row
   * there, the method returns without a menu. Otherwise the first selected row decides. If any
   * cell in that row equals the translated "not active" text, the activate and start items are
   * disabled.
   */
  private void doRightClickAction(MouseEvent event) {
    int[] selectedRows = getCurrentlySelectedRows();
    boolean isWorflowActive = true;
    int row;
    if (selectedRows.length == 0) {
      row = schedulerTable.rowAtPoint(event.getPoint());
      if (row < 0) {
        return;
      }
      schedulerTable.getSelectionModel().setSelectionInterval(row, row);
    }
    else {
      row = selectedRows[0];
    }
    for (int i = 0; i < schedulerTable.getColumnCount(); i++) {
      if (schedulerTable.getValueAt(row, i).equals(BasePanel.getLangString("SchedulerworkflowNotActive"))) {
        isWorflowActive = false;
        break;
      }
    }
    // The enabled flags set in createPopupMenu only apply to this menu, because a new ISPopupMenu
    // is built on every right click.
    ISPopupMenu popupMenu = createPopupMenu(isWorflowActive);
    popupMenu.show(event);
  }

  /**
   * Builds the menu in fixed groups: activate, show and edit configuration; then start; then show
   * workflow. Each group is separated from the next.
   */
  private ISPopupMenu createPopupMenu(boolean isWorflowActive) {
    ISPopupMenu popupMenu = new ISPopupMenu();
    IBISJMenuItem activateMenuItem = popupMenu.addActionMenuItem(getActivateDeactivateAction());
    if (!isWorflowActive) {
      activateMenuItem.setEnabled(false);
    }
    popupMenu.addActionMenuItem(getShowConfigurationAction());
    popupMenu.addActionMenuItem(getEditConfigurationAction());
    popupMenu.addSeparator();
    IBISJMenuItem startProcesseMenuItem = popupMenu.addActionMenuItem(getStartProcessAction());
    if (!isWorflowActive) {
      startProcesseMenuItem.setEnabled(false);
    }
    popupMenu.addSeparator();
    popupMenu.addActionMenuItem(getShowWorkflowAction());
    return popupMenu;
  }

  /**
   * Each of these getters creates its action once and returns the same instance afterwards.
   */
  private AbstractToolsetAction getShowWorkflowAction() {
    if (showWorkflowAction == null) {
      showWorkflowAction = new ShowSchedulerWorkflowAction();
    }
    return showWorkflowAction;
  }

  private AbstractToolsetAction getStartProcessAction() {
    if (startProcessAction == null) {
      startProcessAction = new StartSchedulerProcessAction();
    }
    return startProcessAction;
  }

  private AbstractToolsetAction getEditConfigurationAction() {
    if (editConfigurationAction == null) {
      editConfigurationAction = new EditSchedulerConfigurationAction();
    }
    return editConfigurationAction;
  }

  private AbstractToolsetAction getShowConfigurationAction() {
    if (showConfigurationAction == null) {
      showConfigurationAction = new ShowSchedulerConfigurationAction();
    }
    return showConfigurationAction;
  }

  private AbstractToolsetAction getActivateDeactivateAction() {
    if (activateDeactivateAction == null) {
      activateDeactivateAction = new ActivateOrDeactivateSchedulerAction();
    }
    return activateDeactivateAction;
  }

  private void ensureViewDirectory() {
    // Creates the monitor view directory only if it does not already exist.
    File path = new File(WorkSpace.getDirectoryInstallMonitorView());
    if (!path.exists()) {
      path.mkdir();
    }
  }

  /**
   * Reads the workflow name from the selected row. The tag is read only if the model has an
   * "is_tag" column; otherwise it is null. If the server workflow tree has no node for that
   * identifier, an information message names the workflow and nothing opens. On success the
   * workflow is shown and the suite switches to tab 0.
   */
  void showWorkflow() {
    int selectedRowIdx = schedulerTable.getSelectedRow();
    String workflowName = getValue(selectedRowIdx, "is_workflowName");
    String workflowTag = (schedulerTable.getMonitorTableModel().findColumn("is_tag") == -1)
            ? null : getValue(selectedRowIdx, "is_tag");
    WorkflowIdentifier workflowIdentifier = new WorkflowIdentifier(workflowName, workflowTag);
    WorkflowTreeNode serverWorkflowTreeNode = getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowIdentifier);
    if (serverWorkflowTreeNode == null) {
      IBISMessage.getInstance().showInformation(getLangString("ShowWorkflowFailure", workflowName));
      return;
    }
    getWorkflowPanel().showWorkflow(serverWorkflowTreeNode, true, true, true, null);
    if (myIBISConfigurationSuite.getTabbedPane().getSelectedIndex() != 0) {
      myIBISConfigurationSuite.getTabbedPane().setSelectedIndex(0);
    }
  }

  private void editScheduler() {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("editScheduler: ");
    }
    // Does nothing when no module editor panel is available.
    if (getModuleEditorPanel() != null) {
      // The server node is looked up before asking the user; it is what gets switched to edit
      // mode.
      ModuleTreeNode node = getServerModuleTreeNode();
      if (!ServerModuleEditAction.showSwitchToModuleEditorQuestion()) {
        return;
      }
      // Only after the server module is in edit mode is the local copy opened in the editor. The
      // menu and toolbar then switch to the module editor, and the scheduler edit runs on the
      // local node with a null event.
      if (ServerModuleEditAction.setModuleInEditMode(node)) {
        ModuleTreeNode localModuleTreeNode = getLocalModuleTreeNode();
        getModuleEditorPanel().getLocalModuleTree().openModuleEditor(localModuleTreeNode);
        myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
        getModuleSchedulerEditAction(localModuleTreeNode).actionPerformed(null);
      }
    }
  }

  /**
   * Looks the selected row's module up in the server module tree.
   */
  private ModuleTreeNode getServerModuleTreeNode() {
    return getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(getModule(), null);
  }

  /**
   * Returns an anonymous edit action tied to the given node. The Edit action checks permissions
   * with the server node, while editScheduler performs the edit with the local node.
   */
  private ModuleSchedulerEditAction getModuleSchedulerEditAction(ModuleTreeNode node) {
    return new ModuleSchedulerEditAction() {
            @Override
      public ModuleTreeNode getModuleTreeNode() {
        return node;
      }
    };
  }

  private ModuleTreeNode getLocalModuleTreeNode() {
    return getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(getModule(), null);
  }

  /**
   * Shows a dialog with the configuration of the selected scheduler. The module properties are only loaded if the
   * scheduler is active.
   */
  void showConfiguration() {
    TRACER.debug("showConfiguration()");
    // Properties are downloaded only for an active job. An inactive job passes a null handler to
    // the dialog.
    ModulePropertyHandler propertyHandler = null;
    if (isActive()) {
      // For example, module "M1" is requested as object "M1.xml".
      String objectName = getModule() + ".xml";
      propertyHandler = ServerModules.downloadModuleProperties(getModule(), objectName, "@@@@@@" + getOwner());
    }
    SchedulerInfoDialog schedulerDialog = new SchedulerInfoDialog(myIBISConfigurationSuite.getParentFrame(),
            propertyHandler);
    schedulerDialog.pack();
    schedulerDialog.pack();
    schedulerDialog.setLocationRelativeTo(this);
    schedulerDialog.setVisible(true);
  }

  /*
   * Deactivate or activates a scheduler
   */
  private void activateScheduler(boolean activate) {
    // Deactivation asks for confirmation. First, with more than one row selected, a warning of
    // type "multiple" is shown. Then the server check for the single selected job decides a second
    // warning. Declining either one cancels everything.
    TRACER.debug("activateScheduler(): activate = " + activate);
    int[] selectedRows = schedulerTable.getSelectedRows();
    if (selectedRows.length > 1 && (!activate)) {
      if (!showDeactivateWarning("multiple", this)) {
        return;
      }
    }
    if (!activate) { //check deactivate
      if (!showDeactivateWarning(checkDeactivate(), this)) {
        return;
      }
    }
    try {
      // Sends suspend or unsuspend for each selected row. If one row throws, the remaining rows
      // are not sent, the reload is skipped, and an error is shown.
      for (int row : selectedRows) {
        IBISClient.getInstance().modifyObject(CurrentUser.getName(), getModule(row),
                (activate) ? "unsuspend" : "suspend",
                "", "");
      }
      reloadPanelData();
    }
    catch (Exception ex) {
      IBISMessage.getInstance().showErrorByKey("ProcessCommandFailed", ex);
      TRACER.error("activateScheduler: ", ex);
    }
  }

  /**
   * Compares the row's owner with the user name, then the super group, then the group. Each
   * comparison is paired with its own edit right, and the first match grants access.
   */
  private boolean userCanEditModule() {
    String ownerOfSelectedModule = getOwner();
    // is the user the owner of the selected module?
    if (ownerOfSelectedModule.equals(CurrentUser.getName())
            && CurrentUser.hasUseRight("edit_modules_in_userdirectory")) {
      // user owns this directory
      return true;
    }
    // is the user in the owner's super group?
    if (ownerOfSelectedModule.equals(CurrentUser.getSuperGroup())
            && CurrentUser.hasUseRight("edit_modules_in_supergroupdirectory")) {
      // user is in owner's super group
      return true;
    }
    // is the user in the owner's group?
    if (ownerOfSelectedModule.equals(CurrentUser.getGroup())
            && CurrentUser.hasUseRight("edit_modules_in_groupdirectory")) {
      // user is in owner's group
      return true;
    }
    return false;
  }

  /**
   * Same owner order as userCanEditModule, but uses the "technical" workflow view rights.
   */
  private boolean userCanViewWorkflow() {
    String ownerOfSelectedWorkflow = getOwner();
    if (ownerOfSelectedWorkflow.equals(CurrentUser.getName())
            && CurrentUser.canViewWorkflowsInHisUser("technical")) {
      // user owns this directory
      return true;
    }
    // is the user in the owner's super group?
    if (ownerOfSelectedWorkflow.equals(CurrentUser.getSuperGroup())
            && CurrentUser.canViewWorkflowsInHisSuperUserGroup("technical")) {
      // user is in owner's super group
      return true;
    }
    // is the user in the owner's group?
    if (ownerOfSelectedWorkflow.equals(CurrentUser.getGroup())
            && CurrentUser.canViewWorkflowsInHisUserGroup("technical")) {
      // user is in owner's group
      return true;
    }
    return false;
  }

  /**
   * Shows a warning dialog if a scheduler object which knows startable work is to be deactivated. The decision
   * which warning to display depends on the paramter <code>type</code>.
   */
  private boolean showDeactivateWarning(String type, Component component) {
    // A null type, and any type other than the three known ones, means proceed without a dialog.
    // This includes the empty string that checkDeactivate returns when deactivation is allowed.
    TRACER.debug("showDeactivateWarning: type = " + type);
    if (null == type) {
      return true;
    }
    String message = null;
    // "input" and "work" are matched ignoring case; "multiple" must match exactly.
    if (type.equalsIgnoreCase("input")) {
      message = getLangString("WarningForInputConnector");
    }
    else {
      if (type.equalsIgnoreCase("work")) {
        message = getLangString("WarningForWork");
      }
      else {
        if (type.equals("multiple")) {
          message = getLangString("WarningForWorkAndInputConnector");
        }
        else {
          return true;
        }
      }
    }
    Object[] objectArray = { message };
    String btnYes = getLangString("Yes");
    String btnNo = getLangString("No");
    Object[] optionsArray = { btnYes, btnNo };
    // Offers Yes and No with No as the default, so pressing Enter declines.
    JOptionPane optionPane = new JOptionPane(objectArray, JOptionPane.WARNING_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION, null, optionsArray, optionsArray[1]);
    JDialog dialog = optionPane.createDialog(component, getLangString("Warning"));
    Point p = myIBISConfigurationSuite.getMainPosition();
    // The dialog opens 50 pixels right of and below the main window position.
    p.translate(50, 50);
    dialog.setLocation(p);
    dialog.setVisible(true);
    String selectedValue = (String) optionPane.getValue();
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("showDeactivateWarning: selectedValue = " + selectedValue);
    }
    // Closing the dialog without choosing leaves the value null, which counts as No.
    if (null != selectedValue) {
      if (selectedValue.equals(optionsArray[0])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if a scheduled object which knows work can be deactivated. If it can't be deactivated, the server returns
   * a String containing some self-explaining tags. Otherwise the String is empty.
   */
  private String checkDeactivate() {
    // Asks the server about the selected job, using its workflow, module and the client UID joined
    // with separators. If the call fails, an error is shown and "" is returned, which lets the
    // deactivation go ahead.
    TRACER.debug("checkDeactivate()");
    String s = "";
    try {
      s = IBISClient.getInstance().getObject(CurrentUser.getName(),
              getWorkflow() + "@@@" + getModule() + "###" + CurrentUser.getClientUID(), "check_module_deactivation");
    }
    catch (Exception ex) {
      IBISMessage.getInstance().showErrorByKey("GeneralConnectionProblem", ex);
      TRACER.error("checkDeactivate: ", ex);
    }
    return s;
  }

// control methods: -----------------------------------------------------------

  /**
   * @return the name of the workflow of the selected job
   */
  private String getWorkflow() {
    // Reads from the table's selected row. Callers rely on the actions' single-row checks to make
    // it meaningful.
    return getValue(schedulerTable.getSelectedRow(), "is_workflowName");
  }

  /**
   * @return the name of the module of the selected job
   */
  private String getModule() {
    return getValue(schedulerTable.getSelectedRow(), "is_moduleName");
  }

  /**
   * Indexed variant used when looping over several selected rows.
   */
  private String getModule(int i) {
    return getValue(i, "is_moduleName");
  }

  /**
   * @return the name of the owner of the selected job
   */
  private String getOwner() {
    return getValue(schedulerTable.getSelectedRow(), "is_owner");
  }

  /**
   * @return a boolean indicating whether the selected scheduler job is active
   */
  boolean isActive() {
    // Active only when the status cell equals the translated "Schedulertrue" text.
    return getLangString("Schedulertrue").equals(getValue(schedulerTable.getSelectedRow(), "is_statusActive"));
  }

  /**
   * Looks cells up by column name in the model, so column order on screen does not matter.
   */
  String getValue(int rowIndex, String columnName) {
    return schedulerTable.getMonitorTableModel().getValueAt(rowIndex, columnName);
  }

  /*
   * Starts the selected scheduler object
   */
  void startProcess() {
    // The owner is read only for the trace. The server receives module and workflow with
    // "startSchedulerNow", and the panel reloads whether or not the call succeeded.
    TRACER.debug("startProcess()");
    String ownerName = getOwner();
    String workflowName = getWorkflow();
    String moduleName = getModule();
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("startProcessWithFile(): workflowName=" + workflowName + ", moduleName=" + moduleName + ", Owner=" + ownerName);
    }
    try {
      I_IBISClientInterface client = IBISClient.getInstance();
      client.modifyObject(CurrentUser.getName(),
              "", "startSchedulerNow", moduleName, workflowName);
    }
    catch (final Exception e) {
      TRACER.error("Start process failed. ", e);
      IBISMessage.getInstance().showErrorByKey("StartProcessFailed", e);
    }
    reloadPanelData();
  }

  // ---< ObservationObserver >-----------------------------------------------------------

  /**
   * This method is necessary for realizing autoupdate.
   */
  @Override
  public void receiveEventList(Vector<EventData> eventList) {
    TRACER.debug("receiveEventList(...)");
    // Reloads at most once per batch, and only when auto-refresh for this panel is enabled. The
    // break stops further reloads when several scheduler events arrive together.
    for (EventData eventData : eventList) {
      if (eventData.isEventType("SchedulerEvent") && WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshSchedulerManager)) {
        reloadPanelData();
        break;
      }
    }
  }

  //---< helper >-----------------------------------------------------------------------------------

  /**
   * @return a boolean indicating whether exactly one row is selected
   */
  private boolean isSingleRowSelected() {
    // Zero or several selected rows both give false.
    return getCurrentlySelectedRows().length == 1;
  }

  private boolean isDisplayMonitoringOnly() {
    return CurrentUser.hasUseRight("monitoring_display_only");
  }

  //----< editor methode >-----------------------------------------------------------------
  @Override
  public boolean isDirty() {
    //This panel is never edited.
    return false;
  }

  @Override
  public void save() {
    //This panel is never edited.
  }

  @Override
  public String getComponentName() {
    return "SchedulerManager";
  }

// ---< actions >---------------------------------------------------------------------------------
  private class ActivateOrDeactivateSchedulerAction extends AbstractToolsetAction {

    public ActivateOrDeactivateSchedulerAction() {
      // Starts with the activate name; canPerform renames it to match the selection.
      super(BasePanel.getLangString("ActivateScheduler"));
    }

    @Override
    public boolean canPerform() {
      // Disabled for display-only users and when nothing is selected. One row takes its name from
      // isActive. With several rows, all must share the same status or the action is disabled. For
      // example, two active rows give the deactivate name, while one active and one inactive row
      // give false.
      if (super.canPerform()) {
        if (isDisplayMonitoringOnly()) {
          return false;
        }
        int[] selectedRows = getCurrentlySelectedRows();
        if (selectedRows.length == 1) {
          updateActionName(isActive());
          return true;
        }
        else if (selectedRows.length > 1) {
          String s = getLangString("Schedulertrue");
          int row = selectedRows[0];
          boolean isActive = isRowStatusActive(s, row);
          for (int i : selectedRows) {
            if (isActive != isRowStatusActive(s, i)) {
              return false;
            }
          }
          updateActionName(isActive);
          return true;
        }
      }
      return false;
    }

    private void updateActionName(boolean active) {
      if (active) {
        setName(getLangString("DeactivateScheduler"));
      }
      else {
        setName(getLangString("ActivateScheduler"));
      }
    }

    private boolean isRowStatusActive(String s, int row) {
      return s.equals(SchedulerManagerPanel.this.getValue(row, "is_statusActive"));
    }

    @Override
    public void perform(ActionEvent event) {
      // The direction comes from the current name. canPerform therefore has to run first to set
      // it, or the initial activate name is used.
      activateScheduler(isActionNameActivate());
    }

    private boolean isActionNameActivate() {
      Object name = getValue(Action.NAME);
      return name.equals(getLangString("ActivateScheduler"));
    }
  }

  private class ShowSchedulerConfigurationAction extends AbstractToolsetAction {

    public ShowSchedulerConfigurationAction() {
      super(BasePanel.getLangString("ShowConfiguration"));
    }

    @Override
    public boolean canPerform() {
      if (super.canPerform()) {
        return isSingleRowSelected();
      }
      return false;
    }

    @Override
    public void perform(ActionEvent event) {
      showConfiguration();
    }
  }

  private class EditSchedulerConfigurationAction extends AbstractToolsetAction {

    public EditSchedulerConfigurationAction() {
      super(BasePanel.getLangString("EditScheduler"));
    }

    /**
     * Also requires the scheduler edit action, bound to the selected row's server module node, to
     * allow use.
     */
    @Override
    public boolean canUseAction() {
      if (super.canUseAction()) {
        return getModuleSchedulerEditAction(getServerModuleTreeNode()).canUseAction();
      }
      return false;
    }

    @Override
    public boolean canPerform() {
      // Needs a non-display-only user, exactly one selected row and matching ownership rights. The
      // delegate edit action then has the final say.
      if (super.canPerform()) {
        if (isDisplayMonitoringOnly()) {
          return false;
        }
        if (isSingleRowSelected()) {
          if (userCanEditModule()) {
            return getModuleSchedulerEditAction(getServerModuleTreeNode()).canPerform();
          }
        }
      }
      return false;
    }

    @Override
    public void perform(ActionEvent event) {
      editScheduler();
    }
  }

  private class StartSchedulerProcessAction extends AbstractToolsetAction {

    public StartSchedulerProcessAction() {
      super(BasePanel.getLangString("StartProcess"));
    }

    /**
     * Disabled for display-only users; otherwise needs exactly one selected row.
     */
    @Override
    public boolean canPerform() {
      if (super.canPerform()) {
        if (isDisplayMonitoringOnly()) {
          return false;
        }
        return isSingleRowSelected();
      }
      return false;
    }

    @Override
    public void perform(ActionEvent event) {
      startProcess();
    }
  }

  private class ShowSchedulerWorkflowAction extends AbstractToolsetAction {

    public ShowSchedulerWorkflowAction() {
      super(BasePanel.getLangString("ShowWorkflow"));
    }

    /**
     * There is no display-only check here; one selected row and workflow view rights are enough.
     */
    @Override
    public boolean canPerform() {
      if (super.canPerform()) {
        if (isSingleRowSelected()) {
          return userCanViewWorkflow();
        }

      }
      return false;
    }

    @Override
    public void perform(ActionEvent event) {
      showWorkflow();
    }
  }

  @Override
  public boolean isAutoRefreshEnabled() {
    // Defaults to true when the property has never been set.
    return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshSchedulerManager.getName(), true);
  }

  @Override
  public void setAutoRefreshEnabled(boolean enabled) {
    // Stores the same option that receiveEventList checks before reloading.
    WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshSchedulerManager, enabled);
  }

  @Override
  public boolean isAutoRefreshSelectable() {
    return true;
  }

  @Override
  public Character getTabIconFileName() {
    return '\uf017';
  }
}
