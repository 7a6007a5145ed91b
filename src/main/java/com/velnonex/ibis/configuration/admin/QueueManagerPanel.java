/*
 * Shows queue manager processes in a MonitorTable and lets the user stop, start, resume, delete or
 * retag them on the server. The UI is built lazily in lazyConstructor. Mouse and key handlers copy
 * the selected rows into selectedRowsValues, and every action and server call afterwards reads row
 * fields from that snapshot by column name, not from the live table. Context-menu actions are
 * created once, cached in fields, and decide whether they apply from the snapshot's status
 * strings, mapped to STATUS_ codes by getProcessStatus. Each server call is followed by
 * reloadPanelData. Static helpers query a process-details XML document to derive module ids.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.actions.DeleteAllFilteredQueueManagerProcessesAction;
import com.velnonex.ibis.configuration.admin.actions.DeleteQueueManagerProcessAction;
import com.velnonex.ibis.configuration.admin.actions.InputOutputLoggingViewAction;
import com.velnonex.ibis.configuration.admin.actions.JumpFromQueueManagerToWorkflowAction;
import com.velnonex.ibis.configuration.admin.actions.ShowQueueManagerErrorMessageAction;
import com.velnonex.ibis.configuration.admin.actions.StartAllFilteredQueueManagerProcessAction;
import com.velnonex.ibis.configuration.admin.actions.StartQueueManagerProcessAction;
import com.velnonex.ibis.configuration.admin.actions.StartQueueManagerProcessWithFileAction;
import com.velnonex.ibis.configuration.admin.actions.StartQueueManagerProcessWithModifiedFileAction;
import com.velnonex.ibis.configuration.admin.actions.StopAllFilteredQueueManagerProcessAction;
import com.velnonex.ibis.configuration.admin.actions.StopQueueManagerProcessAction;
import com.velnonex.ibis.configuration.admin.actions.ViewQueueManagerProcessAction;
import com.velnonex.ibis.configuration.admin.actions.ViewQueueManagerProcessFileAction;
import com.velnonex.ibis.configuration.admin.dialogs.FileModifierDialog;
import com.velnonex.ibis.configuration.admin.monitor.DetailsDialog;
import com.velnonex.ibis.configuration.admin.monitor.MonitorHelper;
import com.velnonex.ibis.configuration.admin.monitor.MonitorPane;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTableModel;
import com.velnonex.ibis.configuration.admin.monitor.PollMonitorDetails;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.FileModifierOptions;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.configuration.utils.options.MonitoringSettingOptions;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.utils.queue.QueueManagerProcess;
import com.velnonex.ibis.server.utils.queue.QueueManagerProcessSerializer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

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
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * JPanel to display and treat queue manager
 *
 */
@SuppressWarnings("serial")
public class QueueManagerPanel extends LazyTabbedPaneComponent implements PropertyChangeListener, PollMonitorDetails, ObservationObserver, TabWithIcon {

  /**
   * Shared tracer; nearly every method logs its entry at debug level, so the trace shows which
   * path a user action took.
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer(QueueManagerPanel.class);
  /**
   * Log id handed to the MonitorPane built in lazyConstructor.
   */
  private static final String LOG_ID = "queueLog";
  /**
   * Joins directory, user name and monitor type into the view file name built by getViewName.
   */
  private static final String UNDERSCORE = "_";
  /**
   * Row colours registered as colour levels 0 to 6 in lazyConstructor, in the order none, waiting,
   * processing, retry, error, queued, suspend; NONE_COLOR and ERROR_COLOR share the same RGB
   * value.
   */
  private final static Color NONE_COLOR = new Color(255, 200, 200);
  private final static Color WAITING_COLOR = new Color(255, 255, 200);
  public final static Color PROCESSING_COLOR = new Color(200, 255, 200);
  private final static Color ERROR_COLOR = new Color(255, 200, 200);
  private final static Color RETRY_COLOR = new Color(200, 200, 255);
  private final static Color QUEUED_COLOR = Colors.VELNONEX_BEIGE;
  private final static Color SUSPEND_COLOR = new Color(200, 200, 200);

  /**
   * Status codes produced by getProcessStatus from the lower-cased status text of a row; the
   * action classes compare against these values in their status lists, and only 0 to 5, 7 and 11
   * are defined here.
   */
  public final static int STATUS_NONE = 0;
  public final static int STATUS_WAITING = 1;
  public final static int STATUS_STOPPED = 2;
  public final static int STATUS_PROCESSING = 3;
  public final static int STATUS_ERROR = 4;
  public final static int STATUS_QUEUED = 5;
  public final static int STATUS_SUSPEND = 7;
  public final static int STATUS_RETRY = 11;

  /**
   * One-based XPath positions of C cells inside a details row R; C[2] holds the module name that
   * the step queries match with starts-with, C[3] the previous module, and C[5] is passed by the
   * jump action.
   */
  private final static int CURRENT_MODULE_COLUMN = 2;
  private final static int PREVIOUS_MODULE_COLUMN = 3;
  private final static int MESSAGE_COLUMN = 5;

  /**
   * Serves as the tab title key and as the name prefix that marks user-defined column properties
   * in updateUserDefinedColumns.
   */
  private final static String QUEUE_MANAGER = "QueueManager";
  /**
   * Delete type passed down to deleteProcess and showConfirmationDelete; SELECTED_ENTRY picks the
   * entry-specific confirmation text, anything else the generic one, and the value is also sent to
   * the server as "typeName".
   */
  private static final String SELECTED_ENTRY = "selectedEntry";
  private static final String PROCESS_ID = "processID";
  private static final String IS_WORKFLOW_ID = "is_workflowId";
  private static final String IS_OWNER = "is_owner";
  private static final String DELETE_PROCESS_FAILED = "DeleteProcessFailed";
  private static final String DELETE_PROCESS = "deleteProcess";
  private static final String WORKFLOW_NAME = "WorkflowName";
  private static final String RETRY = "retry";
  private static final String ERRORWAITING = "errorwaiting";

  private static final String START_PROCESS_FAILED = "StartProcessFailed";

  /**
   * Table owned by queueManagerPane; assigned in lazyConstructor, so methods that touch it assume
   * the lazy construction has already run.
   */
  private MonitorTable monitorTable;

  /**
   * for refreshing the monitor table
   */
  private MonitorPane queueManagerPane;

  /**
   * Snapshot of the selected rows taken when the user clicks or presses a key, one String array
   * per row with one entry per model column, null cells stored as an empty string; cleared and
   * refilled on each keepSelectedRowValues call, and the index used by getSelectedValue(rowNr,
   * ...) is the position in this list, not a table row index.
   */
  private final List<String[]> selectedRowsValues = new ArrayList<>();

  /**
   * Lazily created, cached context-menu actions; each getter builds its anonymous subclass on
   * first use and hands back the same instance afterwards, so the popup menu rebuilt on every
   * right click reuses them.
   */
  private StopQueueManagerProcessAction stopProcessAction;
  private StartQueueManagerProcessAction startProcessAction;
  private StartQueueManagerProcessWithFileAction startProcessWithFileAction;
  private StartQueueManagerProcessWithModifiedFileAction startProcessWithModifiedFileAction;
  private DeleteQueueManagerProcessAction deleteProcessAction;
  private DeleteQueueManagerProcessAction deleteProcessActionWithSameProcessId;
  private DeleteAllFilteredQueueManagerProcessesAction deleteAllFilteredAction;
  private ViewQueueManagerProcessFileAction viewFileAction;
  private ViewQueueManagerProcessAction viewProcessAction;
  private ShowQueueManagerErrorMessageAction showErrorMessageAction;
  private StopAllFilteredQueueManagerProcessAction stopAllFilteredProcessAction;
  private StartAllFilteredQueueManagerProcessAction startAllFilteredProcessAction;
  /**
   * Client handed to the MonitorPane; the action and delete code below instead fetches IBISClient
   * instances per call.
   */
  private final transient I_IBISClientInterface ibisClient;

  /**
   * Creates the panel.
   * @param ibisClient 
   */
  public QueueManagerPanel(I_IBISClientInterface ibisClient) {
    // Only stores the client; the visible components are created later by lazyConstructor, so
    // fields such as monitorTable stay null until then.
    this.ibisClient = ibisClient;
    TRACER.debug("QueueManagerPanel()");
  }

  /**
   * Can current user add this type of tab?
   * @return <code>true</code> if able, <code>false</code> if not able.
   */
  public static boolean canAdd() {
    // Checks the "Queue Manager" use right of the logged-in user; canAddTab delegates here.
    return CurrentUser.hasUseRight("Queue Manager");
  }

  @Override
  public boolean canAddTab() {
    return QueueManagerPanel.canAdd();
  }

  @Override
  public String getTabPaneTitle() {
    // Title text is looked up under the QUEUE_MANAGER key.
    return this.getLangString(QUEUE_MANAGER);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#reloadPanelData()
   */
  @Override
  protected void reloadPanelData() {
    // Relies on lazyConstructor having created queueManagerPane; the pane reload refreshes the
    // table rows that the action handlers later snapshot.
    super.reloadPanelData();
    queueManagerPane.reload();
  }

  /**
   * Retrieves HTML help section.
   * @return HTML file name.
   */
  @Override
  public String getHelpIdentifier() {
    return "Monitoring.QueueManager";
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#lazyConstructor()
   */
  @Override
  protected void lazyConstructor(){
    // Order matters: the view directory must exist before the MonitorPane is built over it,
    // monitorTable must be taken from the pane before colours, columns and listeners are attached,
    // and the event subscription comes last once the table is ready to reload.
    TRACER.debug("lazyConstructor()");
    ensureViewDirectory();

    setLayout(new BorderLayout());

    // The pane reads and writes its view files under the install monitor view directory, joined
    // with a trailing separator.
    queueManagerPane = new MonitorPane(LOG_ID, WorkSpace.getDirectoryInstallMonitorView() + File.separator, this, this.ibisClient); //$NON-NLS-1$
    monitorTable = queueManagerPane.getMonitorTable();

    monitorTable.setColorLevel(0, NONE_COLOR);
    monitorTable.setColorLevel(1, WAITING_COLOR);
    monitorTable.setColorLevel(2, PROCESSING_COLOR);
    monitorTable.setColorLevel(3, RETRY_COLOR);
    monitorTable.setColorLevel(4, ERROR_COLOR);
    monitorTable.setColorLevel(5, QUEUED_COLOR);
    monitorTable.setColorLevel(6, SUSPEND_COLOR);

    // Keeps the panel informed of "UserDefinedColumns" changes; the TOOLSET_DESTRUCTOR observation
    // registered next removes this listener again, and TOOLSET_SHUTDOWN saves the table view.
    ServerConfiguration.addPropertyChangeListener(this);
    ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    ObservationManager.register("TOOLSET_SHUTDOWN", this);

    // Applies the server's current user-defined column names once at start; later changes arrive
    // through propertyChange.
    MapProperty props = getUserDefinedColumns();
    updateUserDefinedColumns(props);

    monitorTable.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent evt) {
        // Delete key is ignored for users with the display-only monitoring right; otherwise the
        // snapshot is refreshed and the DeleteQueueManagerEntry setting chooses between deleting
        // just the selected entries (false) and deleting by process id (true).
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
          if (!isDisplayMonitoringOnly()) {
            evt.consume();
            keepSelectedRowValues();
            if (!WorkSpace.getBooleanProperty(MonitoringSettingOptions.DeleteQueueManagerEntry)) {
              deleteProcess(SELECTED_ENTRY);
            } else {
              deleteProcess(PROCESS_ID);
            }
          }
        } else if (isPopupTrigger(evt)) {
          // The context-menu key builds a synthetic single-click MouseEvent at the current mouse
          // position over this panel so the same popup code as a right click can run; if the mouse
          // is outside the panel, getMousePosition returns null and no menu appears.
          evt.consume();
          keepSelectedRowValues();
          Point p = getMousePosition();
          if (p != null) {
            evt.consume();
            MouseEvent e = new MouseEvent(QueueManagerPanel.this, 0, Calendar.getInstance().getTimeInMillis(), evt.getModifiersEx(), p.x, p.y, 1, true);
            doRightClickAction(e);
          }
        } else {
          super.keyPressed(evt);
        }
      }

      private boolean isPopupTrigger(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) {
          return true;
        }
        return false;
      }

    });

    // Right click or popup trigger opens the context menu; a left click only refreshes the
    // snapshot so later keyboard actions see the current selection.
    monitorTable.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent evt) {
        if (SwingUtilities.isRightMouseButton(evt) || evt.isPopupTrigger()) {
          evt.consume();
          doRightClickAction(evt);
        } else if (SwingUtilities.isLeftMouseButton(evt)) {
          evt.consume();
          doLeftClickAction(evt);
        } else {
          super.mouseClicked(evt);
        }
      }
    });

    add(queueManagerPane, BorderLayout.CENTER);

    IBISEventWorkerThread.getInstance().subscribe(this, "QueueManagerEvent");
  }

  private void doLeftClickAction(MouseEvent evt) {
    // If nothing is selected, the row under the pointer is selected first so the snapshot is never
    // built from an empty selection when the click hit a row.
    int[] selectedRows = monitorTable.getSelectedRows();
    if (selectedRows.length == 0) {
      int row = monitorTable.rowAtPoint(evt.getPoint());
      monitorTable.getSelectionModel().setSelectionInterval(row, row);
      selectedRows = new int[] { row };
    }
    keepSelectedRowValues(selectedRows);
  }

  void doRightClickAction(MouseEvent evt) {
    // Same selection fallback as a left click, then the snapshot is refreshed before the menu is
    // built, because every action's availability check reads selectedRowsValues.
    int[] selectedRows = monitorTable.getSelectedRows();
    if (selectedRows.length == 0) {
      int row = monitorTable.rowAtPoint(evt.getPoint());
      monitorTable.getSelectionModel().setSelectionInterval(row, row);
      selectedRows = new int[] { row };
    }
    keepSelectedRowValues(selectedRows);
    ISPopupMenu popupMenu = createPopupMenu();
    popupMenu.show(evt);
  }

  /**
   * Rebuilt on every right click so menu entries reflect the current snapshot; the action objects
   * themselves are the cached ones.
   */
  private ISPopupMenu createPopupMenu() {
    ISPopupMenu popupMenu = new ISPopupMenu();

    popupMenu.addOrNotActionMenuItem(getStopProcessAction());
    popupMenu.addOrNotActionMenuItem(getStopAllFilteredProcessAction());
    popupMenu.addSeparator();
    popupMenu.addOrNotActionMenuItem(getStartProcessAction());
    popupMenu.addOrNotActionMenuItem(getStartProcessWithFileAction());
    popupMenu.addOrNotActionMenuItem(getStartProcessWithModifiedFileAction());
    popupMenu.addOrNotActionMenuItem(getStartAllFilteredProcessAction());

    popupMenu.addSeparator();
    popupMenu.addOrNotActionMenuItem(getDeleteProcessAction("DeleteProcessMenu"));
    popupMenu.addOrNotActionMenuItem(getDeleteProcessActionWithSameProcessId("DeleteProcessMenuWithSameProcessID"));
    popupMenu.addOrNotActionMenuItem(getDeleteAllFilteredAction());
    popupMenu.addSeparator();

    // The force-tag submenu appears only with a versioning licence, without the display-only
    // right, and when the tag list for the owner of the first selected row has at least one tag;
    // each tag item calls forceTagChange with that tag name.
    if (CurrentUser.hasVersioningLicensed() && !isDisplayMonitoringOnly()) {
      TagList tagList = ServerTaglists.getInstance().getTaglist(getSelectedOwner());
      if (tagList != null) {
        List<String> tagNames = tagList.getTagNames();
        if (!tagNames.isEmpty()) {
          ISMenu tagChangeMenu = popupMenu.addMenu("ForceTagChangeMenu");
          for (String tagName : tagNames) {
            tagChangeMenu.addActionMenuItem(new AbstractToolsetAction(tagName) {
              @Override
              public void perform(ActionEvent event) throws VelnonexException {
                forceTagChange(tagName);
              }
            });
          }
        }
      }
    }

    popupMenu.addOrNotActionMenuItem(getShowErrorMessageAction());
    popupMenu.addOrNotActionMenuItem(getViewProcessAction());

    // Jump-to-workflow and the input/output logging submenus need exactly one selected table row,
    // since they read row 0 of the snapshot.
    if (isSingleMonitorTableRowSelected()) {
      ISMenu showWorkflowMenu = popupMenu.addMenu("ShowWorkflow");
      showWorkflowMenu.addActionMenuItem(createJumpWorkflowLinkAction());
    }

    popupMenu.addSeparator();
    popupMenu.addOrNotActionMenuItem(getViewFileAction());

    if (isSingleMonitorTableRowSelected()) {
      ISMenu loggingMenu = popupMenu.addMenu("WorkflowInputOutputLoggingViewText");
      ISMenu loggingInputMenu = loggingMenu.addMenu("Input");
      ISMenu loggingOutputMenu = loggingMenu.addMenu("Output");

      ISMenu loggingProcessMenu = popupMenu.addMenu("WorkflowInputOutputLoggingStartProcess");
      ISMenu loggingProcessInputMenu = loggingProcessMenu.addMenu("Input");
      ISMenu loggingProcessOutputMenu = loggingProcessMenu.addMenu("Output");

      InputOutputLoggingViewAction.handleInputOutputMessageLogs(monitorTable, popupMenu, loggingMenu, loggingInputMenu,
          loggingOutputMenu, loggingProcessMenu, loggingProcessInputMenu, loggingProcessOutputMenu);
    }

    return popupMenu;
  }

  private JumpFromQueueManagerToWorkflowAction createJumpWorkflowLinkAction() {
    // A new action is made on each call, bound to the workflow name of snapshot row 0; the
    // overrides route all of its lookups to the same first row and to this panel's static
    // module-id helpers.
    return new JumpFromQueueManagerToWorkflowAction(getSelectedWorkflowName(0)) {

      private static final int SELECT_ROW = 0;

      @Override
      public boolean canPerform() {
        if (super.canPerform()) {
          // Beyond the inherited check, the row owner must equal the current user's name, group or
          // super group.
          String[] acceptedOwner = { CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup() };
          String owner = getSelectedOwner();
          return StringUtil.isOneOf(owner, acceptedOwner);
        } else {
          return false;
        }
      }

      @Override
      protected String getColumnOfLastProcessStep(String moduleName, Document details) {
        // The step lookup asks for the MESSAGE_COLUMN cell, C[5], of the last matching details
        // row.
        return QueueManagerPanel.getColumnOfLastProcessStep(moduleName, details, MESSAGE_COLUMN);
      }

      @Override
      protected int evaluateFromModuleId(I_Workflow workflow, int toModuleId) {
        return QueueManagerPanel.evaluateFromModuleId(workflow, toModuleId);
      }

      @Override
      protected int getFromModuleId(String moduleName, Document details) {
        return QueueManagerPanel.getFromModuleId(moduleName, details);
      }

      @Override
      protected int getToModuleId(String moduleName, Document details) {
        return QueueManagerPanel.getToModuleId(moduleName, details);
      }

      @Override
      protected ProcessStatus getProcessStatus() {
        // Converts the row's status text to a STATUS_ code first, then maps that integer to a
        // ProcessStatus.
        int processStatus = QueueManagerPanel.this.getProcessStatus(getSelectedStatus(SELECT_ROW));
        return ProcessStatus.getProcessStatus(processStatus);
      }

      @Override
      protected String getFileSize() {
        return getSelectedFileSize(SELECT_ROW);
      }

      @Override
      protected String getFileName() {
        return getSelectedFileName(SELECT_ROW);
      }

      @Override
      protected String getModuleName() {
        return getSelectedModuleName(SELECT_ROW);
      }

      @Override
      protected Document pollDetails() {
        // Fetches the details document for the first row's workflow id and tag through this
        // panel's pollDetails.
        return QueueManagerPanel.this.pollDetails(getWorkflowId(), getTagName());
      }

      @Override
      protected String getWorkflowId() {
        return getSelectedWorkflowId(SELECT_ROW);
      }

      @Override
      protected String getTagName() {
        return getSelectedTagName(SELECT_ROW);
      }

      @Override
      protected String getOwner() {
        return getSelectedOwner(SELECT_ROW);
      }

      @Override
      protected String getWorkflowName() {
        return getSelectedWorkflowName(SELECT_ROW);
      }

    };
  }

  private ViewQueueManagerProcessAction getViewProcessAction() {
    if (viewProcessAction == null) {
      viewProcessAction = new ViewQueueManagerProcessAction() {

        @Override
        public boolean canUseAction() {
          // Allowed only for one selected row whose status is processing, waiting, suspend, error,
          // retry or stopped; queued and none rows cannot be viewed.
          if (super.canUseAction() && isSingleMonitorTableRowSelected()) {
            int status = getProcessStatus(getSelectedStatus());
            return getPerformStatusList().contains(status);
          } else {
            return false;
          }
        }

        private List<Integer> getPerformStatusList() {
          return Arrays.asList(new Integer[] { STATUS_PROCESSING, STATUS_WAITING, STATUS_SUSPEND, STATUS_ERROR, STATUS_RETRY, STATUS_STOPPED });
        }

        @Override
        protected void showDetails() {
          QueueManagerPanel.this.showDetails();
        }

      };
    }
    return viewProcessAction;
  }

  private ViewQueueManagerProcessFileAction getViewFileAction() {
    if (viewFileAction == null) {
      viewFileAction = new ViewQueueManagerProcessFileAction() {

        @Override
        public boolean canPerform() {
          // Needs a single selected row, an allowed status, and a file name that is neither blank
          // nor the literal text "null"; the remaining checks depend on the object type of the
          // workflow.
          if (super.canPerform() && isSingleMonitorTableRowSelected() && getPerformStatusList().contains(getProcessStatus()) && isCorrectFileName()) {
            // check allowed user to download processing data
            String objectType = getObjectType(getSelectedWorkflowName());
            List<String> owners = new ArrayList<>();
            String PROCESSINGDATA = "ProcessingData";
            owners.add(CurrentUser.getName());
            owners.add(CurrentUser.getGroup());
            owners.add(CurrentUser.getSuperGroup());

            //if additional groups are activated add supergroups and groups to acceptedOwners
            try {
              // Additional groups and, for each one, the groups returned by the server for
              // "groups_for_user_to_admin" are added as accepted owners; if the server call fails,
              // the error is shown and the check goes on with the owners gathered so far.
              if (CurrentUser.hasAdditionalGroups()) {
                List<String> additionalGroups = CurrentUser.getAdditionalGroups();
                for (String group : additionalGroups) {
                  owners.add(group);
                  List<String> additionalUserGroups = IBISClient.getBlockingInstance().getObjectList(CurrentUser.getName(), group, "groups_for_user_to_admin");
                  owners.addAll(additionalUserGroups);
                }
              }
            } catch (VelnonexException ex) {
              TRACER.error(ex);
              IBISMessage.getInstance().showError(ex);
            }

            String[] acceptedOwner = owners.toArray(new String[0]);
            String owner = getSelectedOwner();
            // Only "ProcessingData" object types require the row owner to be among the accepted
            // owners; any other non-empty object type is allowed regardless of owner.
            if (PROCESSINGDATA.equals(objectType)) {
              // check for user rights
              return StringUtils.isNotEmpty(objectType) && StringUtil.isOneOf(owner, acceptedOwner);
            } else {
              return StringUtils.isNotEmpty(objectType);
            }
          } else {
            return false;
          }
        }

        private boolean isCorrectFileName() {
          String fileName = getSelectedFileName();
          if (StringUtils.isNotBlank(fileName)) {
            return !fileName.equals("null");
          }
          return false;
        }

        @Override
        protected int getProcessStatus() {
          return QueueManagerPanel.this.getProcessStatus(getSelectedStatus());
        }

        @Override
        protected String getSelectedFileName() {
          return QueueManagerPanel.this.getSelectedFileName();
        }

        @Override
        protected String getSelectedWorkflowName() {
          return QueueManagerPanel.this.getSelectedWorkflowName();
        }

        @Override
        protected boolean isTaskGeneratorSelected() {
          return QueueManagerPanel.this.isTaskGeneratorSelected();
        }

        @Override
        protected String getSelectedProcessID() {
          return QueueManagerPanel.this.getSelectedWorkflowId();
        }

        @Override
        protected Date getSelectedStartTime() throws VelnonexException {
          // The displayed start time string is parsed back into a Date; a parse failure surfaces
          // as a VelnonexException to the action.
          return QueueManagerStartTimeParser.parseStartTime(QueueManagerPanel.this.getSelectedStartTime());
        }

      };
    }
    return viewFileAction;
  }

  private ShowQueueManagerErrorMessageAction getShowErrorMessageAction() {
    if (showErrorMessageAction == null) {
      showErrorMessageAction = new ShowQueueManagerErrorMessageAction() {

        @Override
        public boolean canUseAction() {
          // Single row only, with the status filtered by the inherited status list.
          if (super.canUseAction() && isSingleMonitorTableRowSelected()) {
            int status = getProcessStatus(getSelectedStatus());
            return getPerformStatusList().contains(status);
          } else {
            return false;
          }
        }

        @Override
        protected String getWorkflowId() {
          return QueueManagerPanel.this.getSelectedWorkflowId();
        }

        @Override
        protected String getModuleName() {
          return QueueManagerPanel.this.getSelectedModuleName();
        }

        @Override
        protected String getFileSize() {
          // The table shows a formatted file size; parseTypeReverse turns it back into the raw
          // Long form before it is handed to the action.
          MonitorHelper helper = monitorTable.getMonitorTableModel()._monitorHelper;
          return helper.parseTypeReverse(QueueManagerPanel.this.getSelectedFileSize(), Long.class.getName());
        }

        @Override
        protected String getFileName() {
          return QueueManagerPanel.this.getSelectedFileName();
        }

        @Override
        protected String getWorkflowName() {
          return QueueManagerPanel.this.getSelectedWorkflowName();
        }

      };
    }
    return showErrorMessageAction;
  }

  private DeleteAllFilteredQueueManagerProcessesAction getDeleteAllFilteredAction() {
    if (deleteAllFilteredAction == null) {

      deleteAllFilteredAction = new DeleteAllFilteredQueueManagerProcessesAction() {

        @Override
        public boolean canPerform() {
          if (super.canPerform()) {
            // Every snapshot row must have a status in the inherited list, otherwise the action is
            // disabled; an empty snapshot passes this loop.
            return canDeleteSelectedRows();
          } else {
            return false;
          }
        }

        private boolean canDeleteSelectedRows() {
          int size = selectedRowsValues.size();
          for (int i = 0; i < size; i++) {
            int status = getProcessStatus(getSelectedStatus(i));
            if (!getPerformStatusList().contains(status)) {
              return false;
            }
          }
          return true;
        }

        @Override
        protected void deleteAll() {
          // Deletes by the table model id through deleteAll, not by the snapshot rows.
          QueueManagerPanel.this.deleteAll();
        }

      };
    }
    return deleteAllFilteredAction;
  }

  /**
   * The label argument is only used when the action is first created; later calls return the
   * cached instance and ignore it.
   */
  private DeleteQueueManagerProcessAction getDeleteProcessAction(String deleteAction) {
    if (deleteProcessAction == null) {
      deleteProcessAction = new DeleteQueueManagerProcessAction(deleteAction) {

        @Override
        protected void deleteProcess() {
          // Deletes only the selected entries, using the SELECTED_ENTRY confirmation text.
          QueueManagerPanel.this.deleteProcess(SELECTED_ENTRY);
        }

        @Override
        protected int getProcessStatus() {
          return QueueManagerPanel.this.getProcessStatus(getSelectedStatus());
        }

        @Override
        protected List<Integer> getPerformStatusList() {
          // Unlike the same-process-id variant below, this list includes STATUS_RETRY, so retry
          // rows can be deleted as single entries.
          return Arrays.asList(new Integer[] { STATUS_WAITING, STATUS_QUEUED, STATUS_RETRY, STATUS_ERROR, STATUS_SUSPEND, STATUS_PROCESSING, STATUS_STOPPED, STATUS_NONE });
        }

        @Override
        protected void stopAndDeleteProcess(boolean immediately) {
          if (immediately) {
            // Immediate stop confirms once and sends "stopProcessImmediately" for the first row;
            // the non-immediate branch sends "stopProcess" without a confirmation dialog.
            stopAndDeleteProcessImmediately(SELECTED_ENTRY);
          } else {
            QueueManagerPanel.this.stopAndDeleteProcess();
          }
        }
      };
    }
    return deleteProcessAction;
  }

  private DeleteQueueManagerProcessAction getDeleteProcessActionWithSameProcessId(String deleteAction) {
    if (deleteProcessActionWithSameProcessId == null) {

      deleteProcessActionWithSameProcessId = new DeleteQueueManagerProcessAction(deleteAction) {

        @Override
        protected void deleteProcess() {
          // Deletes using the PROCESS_ID type, which picks the generic confirmation text and is
          // sent as "typeName" to the server.
          QueueManagerPanel.this.deleteProcess(PROCESS_ID);
        }

        @Override
        protected int getProcessStatus() {
          return QueueManagerPanel.this.getProcessStatus(getSelectedStatus());
        }

        // Every snapshot row must pass the status list; a single row with status retry disables
        // the whole action because this list leaves STATUS_RETRY out.
        private boolean canDeleteSelectedRows() {
          int size = selectedRowsValues.size();
          for (int i = 0; i < size; i++) {
            int status = QueueManagerPanel.this.getProcessStatus(getSelectedStatus(i));
            if (!getPerformStatusList().contains(status)) {
              return false;
            }
          }
          return true;
        }

        @Override
        public boolean canPerform() {
          if (super.canPerform()) {
            return canDeleteSelectedRows();
          } else {
            return false;
          }
        }

        @Override
        protected List<Integer> getPerformStatusList() {
          return Arrays.asList(new Integer[] { STATUS_WAITING, STATUS_QUEUED, STATUS_ERROR, STATUS_SUSPEND, STATUS_PROCESSING, STATUS_STOPPED, STATUS_NONE });
        }

        @Override
        protected void stopAndDeleteProcess(boolean immediately) {
          if (immediately) {
            stopAndDeleteProcessImmediately(PROCESS_ID);
          } else {
            QueueManagerPanel.this.stopAndDeleteProcess();
          }
        }
      };
    }
    return deleteProcessActionWithSameProcessId;
  }

  private StartQueueManagerProcessWithModifiedFileAction getStartProcessWithModifiedFileAction() {
    if (startProcessWithModifiedFileAction == null) {
      startProcessWithModifiedFileAction = new StartQueueManagerProcessWithModifiedFileAction() {

        @Override
        public boolean canPerform() {
          if (super.canPerform()) {
            return canStartSelectedRow();
          } else {
            return false;
          }
        }

        // Rows of a task generator module in waiting status cannot be started with a file, even if
        // waiting is in the allowed list.
        private boolean canStartSelectedRow() {
          int status = getProcessStatus(getSelectedStatus());
          if (!getPerformStatusList().contains(status)) {
            return false;
          }
          if (isTaskGeneratorSelected() && status == STATUS_WAITING) {
            return false;
          }
          return true;
        }

        @Override
        public boolean canUseAction() {
          if (super.canUseAction()) {
            return isSingleMonitorTableRowSelected();
          } else {
            return false;
          }
        }

        @Override
        protected void startProcessWithFile() {
          // true means the file is edited in the FileModifierDialog before uploading, instead of
          // being picked from disk.
          QueueManagerPanel.this.startProcessWithFile(true);
        }

      };
    }

    return startProcessWithModifiedFileAction;
  }

  private StartQueueManagerProcessWithFileAction getStartProcessWithFileAction() {
    if (startProcessWithFileAction == null) {
      startProcessWithFileAction = new StartQueueManagerProcessWithFileAction() {

        @Override
        public boolean canPerform() {
          if (super.canPerform()) {
            return canStartSelectedRow();
          } else {
            return false;
          }
        }

        private boolean canStartSelectedRow() {
          int status = getProcessStatus(getSelectedStatus());
          if (!getPerformStatusList().contains(status)) {
            return false;
          }
          if (isTaskGeneratorSelected() && status == STATUS_WAITING) {
            return false;
          }
          return true;
        }

        @Override
        public boolean canUseAction() {
          if (super.canUseAction()) {
            return isSingleMonitorTableRowSelected();
          } else {
            return false;
          }
        }

        @Override
        protected void startProcessWithFile() {
          // false means the user picks a replacement file from disk with a file chooser.
          QueueManagerPanel.this.startProcessWithFile(false);
        }

      };

    }
    return startProcessWithFileAction;
  }

  private StartQueueManagerProcessAction getStartProcessAction() {
    if (startProcessAction == null) {
      startProcessAction = new StartQueueManagerProcessAction() {

        @Override
        public boolean canPerform() {
          if (super.canPerform()) {
            return canStartSelectedRows();
          } else {
            return false;
          }
        }

        // True only when every snapshot row is suspended; with an empty snapshot the loop finds no
        // other status and returns true.
        @Override
        protected boolean isOnlySuspendedRowsSelected() {
          int size = selectedRowsValues.size();
          for (int i = 0; i < size; i++) {
            int status = getProcessStatus(getSelectedStatus(i));
            if (status != STATUS_SUSPEND) {
              return false;
            }
          }
          return true;
        }

        // Same rules as the single-row start actions, applied to every snapshot row; one
        // disallowed row blocks the whole action.
        private boolean canStartSelectedRows() {
          int size = selectedRowsValues.size();
          for (int i = 0; i < size; i++) {
            int status = getProcessStatus(getSelectedStatus(i));
            if (!getPerformStatusList().contains(status)) {
              return false;
            }
            if (isTaskGeneratorSelected() && status == STATUS_WAITING) {
              return false;
            }
          }
          return true;
        }

        @Override
        protected void startProcess() {
          QueueManagerPanel.this.startProcess();
        }

        @Override
        protected void resumeProcess() {
          TRACER.debug("resumeProcess:"); //$NON-NLS-1$
          // Resume sends the whole selection as the Rows XML from getSelectedRowsAsXml; the reload
          // in finally runs even after a failure, and an interrupted sleep is only logged.
          try {
            I_IBISClientInterface client = IBISClient.getInstance();
            client.modifyObject(CurrentUser.getName(), "", "resumeProcess", "", getRowData()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          } catch (Exception e) {
            TRACER.error("resumeProcess: ", e); //$NON-NLS-1$
            IBISMessage.getInstance().showErrorByKey("ResumeProcessFailed", e);
          } finally {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ie) {
              TRACER.error("resumeProcess: ", ie); //$NON-NLS-1$
            }

            reloadPanelData();
          }
        }

        private String getRowData() {
          Document doc = getSelectedRowsAsXml();
          return XmlUtil.serializePretty(doc);
        }

      };
    }
    return startProcessAction;
  }

  private StopQueueManagerProcessAction getStopProcessAction() {
    if (stopProcessAction == null) {
      stopProcessAction = new StopQueueManagerProcessAction() {

        @Override
        public boolean canPerform() {
          if (super.canPerform()) {
            return canStopSelectedRow();
          } else {
            return false;
          }
        }

        private boolean canStopSelectedRow() {

          // Every snapshot row must have a status the inherited stop list accepts.
          int size = selectedRowsValues.size();
          for (int i = 0; i < size; i++) {
            int status = getProcessStatus(getSelectedStatus(i));
            if (!getPerformStatusList().contains(status)) {
              return false;
            }
          }
          return true;
        }

        @Override
        protected void suspendProcess(boolean immediately) {
          // Inverts the flag: a non-immediate stop becomes wait=true, which sends "suspendProcess"
          // instead of "suspendProcessImmediately".
          QueueManagerPanel.this.suspendProcess(!immediately);
        }

      };
    }
    return stopProcessAction;
  }

  private StopAllFilteredQueueManagerProcessAction getStopAllFilteredProcessAction() {
    if (stopAllFilteredProcessAction == null) {
      stopAllFilteredProcessAction = new StopAllFilteredQueueManagerProcessAction() {

        @Override
        public boolean canPerform() {
          if (super.canPerform()) {
            return canStopSelectedRow();
          } else {
            return false;
          }
        }

        private boolean canStopSelectedRow() {
          int size = selectedRowsValues.size();
          for (int i = 0; i < size; i++) {
            int status = getProcessStatus(getSelectedStatus(i));
            if (!getPerformStatusList().contains(status)) {
              return false;
            }
          }
          return true;
        }

        @Override
        protected void suspendProcess(boolean immediately) {
          // Same inversion as the single stop, but the server call works on the table model id
          // rather than on the selected rows.
          QueueManagerPanel.this.suspendAllFilteredProcess(!immediately);
        }

      };
    }
    return stopAllFilteredProcessAction;
  }

  private StartAllFilteredQueueManagerProcessAction getStartAllFilteredProcessAction() {
    if (startAllFilteredProcessAction == null) {
      startAllFilteredProcessAction = new StartAllFilteredQueueManagerProcessAction() {

        @Override
        public boolean canPerform() {
          if (super.canPerform()) {
            return canStartSelectedRows();
          } else {
            return false;
          }
        }

        @Override
        protected boolean isOnlySuspendedRowsSelected() {
          int size = selectedRowsValues.size();
          for (int i = 0; i < size; i++) {
            int status = getProcessStatus(getSelectedStatus(i));
            if (status != STATUS_SUSPEND) {
              return false;
            }
          }
          return true;
        }

        private boolean canStartSelectedRows() {
          int size = selectedRowsValues.size();
          for (int i = 0; i < size; i++) {
            int status = getProcessStatus(getSelectedStatus(i));
            if (!getPerformStatusList().contains(status)) {
              return false;
            }
            if (isTaskGeneratorSelected() && status == STATUS_WAITING) {
              return false;
            }
          }
          return true;
        }

        @Override
        protected void startProcess() {
          QueueManagerPanel.this.startAllFilteredProcesses();
        }

        @Override
        protected void resumeProcess() {
          // Resume and start share the same server call here: both end in
          // startAllFilteredProcesses with the model id.
          TRACER.debug("resumeProcess()"); //$NON-NLS-1$
          startProcess();
        }

      };
    }
    return startAllFilteredProcessAction;
  }

  /**
   * Creates the monitor view directory if it does not exist yet.
   */
  private void ensureViewDirectory() {
    // File.mkdir creates only the last path element and its result is not checked, so the parent
    // directory has to exist already.
    File path = new File(WorkSpace.getDirectoryInstallMonitorView());
    if (!path.exists()) {
      path.mkdir();
    }
  }

  /**
   * Keeps values of the selected rows.
   */
  private void keepSelectedRowValues() {
    // Snapshots whatever the table currently has selected; used by the key handler, which has no
    // mouse point to fall back on.
    keepSelectedRowValues(monitorTable.getSelectedRows());
  }

  private void keepSelectedRowValues(int[] selectedRows) {
    TRACER.debug("keepSelectedRowValues()"); //$NON-NLS-1$
    // Reads of the model are bracketed by the model's threading switch, which is turned back on
    // after the copy.
    MonitorTableModel.setThreadingDisabled();
    selectedRowsValues.clear();
    MonitorTableModel model = monitorTable.getMonitorTableModel();
    int columnCount = model.getColumnCount();
    for (int selectedRow : selectedRows) {
      String[] row = new String[columnCount];
      for (int j = 0; j < columnCount; j++) {
        // Values are copied by model row and column, and toString is applied so that later lookups
        // only ever deal with strings.
        Object value = monitorTable.getMonitorTableModel().getValueAt(selectedRow, j);
        row[j] = value == null ? "" : value.toString();
      }
      selectedRowsValues.add(row);
    }
    MonitorTableModel.setThreadingEnabled();
  }

  /**
   * Returns <b>to</b> module ID.
   * @return Module ID &gt;= 0 or -1, if cannot be extracted.
   */
  public static int getToModuleId(String processModuleName, Document processDetails) {
    // Tries C[2] of the last details row for this module first; if that cell has no "(id)" part,
    // the id is taken from the module name itself, e.g. "Mapper (4)" yields 4.
    int toModuleId;
    TRACER.debug("getToModuleId:"); //$NON-NLS-1$

    // do it in order to get the moduleId
    toModuleId = extractModuleIdFromModuleName(getColumnOfLastProcessStep(processModuleName, processDetails, CURRENT_MODULE_COLUMN));

    if (toModuleId == -1) {
      toModuleId = extractModuleIdFromModuleName(processModuleName);
    }
    return toModuleId;
  }

  /**
   * Returns <b>from</b> module ID.
   * @return Module ID &gt;= 0 or -1, if cannot be extracted.
   */
  public static int getFromModuleId(String processModuleName, Document processDetails) {
    // Reads the previous-module cell, C[3], of the last step; if it holds no id, earlier steps of
    // the same module are tried one by one, from last()-1 back towards the first, stopping at the
    // first usable id.
    int fromModuleId;
    TRACER.debug("getFromModuleId()"); //$NON-NLS-1$

    fromModuleId = extractModuleIdFromModuleName(getColumnOfLastProcessStep(processModuleName, processDetails, PREVIOUS_MODULE_COLUMN));

    if (fromModuleId == -1) {
      // Example: with 3 matching rows and no id in the last one, counter takes 1 and then 2, so
      // rows last()-1 and last()-2 are checked; with 0 or 1 matching rows the result stays -1.
      int countOfProcessStepsForModule = Integer.parseInt(getCountOfProcessStepRows(processModuleName, processDetails));
      if (countOfProcessStepsForModule > 1) {
        int counter = 1;
        while (fromModuleId == -1 && counter < countOfProcessStepsForModule) {
          String column = getColumnOfPreviousToLastProcessStep(processModuleName, processDetails, PREVIOUS_MODULE_COLUMN, counter);
          fromModuleId = extractModuleIdFromModuleName(column);
          counter++;
        }
      }
    }
    return fromModuleId;
  }

  /**
   * Choose the module id from workflow, which is connected to the given to module id.
   * This method gets the module out of the workflow for the given to module id and checks if there is only 
   * one ingoing connection. In the case of a connection from an ingoing module the method returns the module 
   * id from the ingoing module. In all other cases the method returns <code>-1</code>.
   * 
   * @param technicalWorkflow
   *          the technical workflow from which the ingoing module is to be found.
   * @param toModuleId
   *          the id of the target module to which the ingoing module is to be found.
   * @return the id of the ingoing module of the target module. May be <code>-1</code> (if the target module cannot be
   *         found in the workflow, or no ingoing module at all is connected, or any number bigger one is connected).
   */
  public static int evaluateFromModuleId(I_Workflow technicalWorkflow, int toModuleId) {
    TRACER.debug("evaluateFromModuleId(technicalWorkflow=" + technicalWorkflow + ", toModuleId=" + toModuleId + ")"); //$NON-NLS-1$

    // find out the target module and check if it exists in workflow
    I_WorkflowModule targetModule = technicalWorkflow.getModuleById(Integer.toString(toModuleId));
    TRACER.debug("Following target module found in the workflow model:" + targetModule); //$NON-NLS-1$

    if (targetModule != null) {

      // collecting all source modules which are connected to targetModule
      ArrayList<I_WorkflowModule> sourceModules = new ArrayList<I_WorkflowModule>();
      Collection<I_WorkflowTransition> allTransitions = technicalWorkflow.getTransitions();
      for (I_WorkflowTransition transition : allTransitions) {
        // Transitions are matched by reference to the module object returned above, and only
        // sources that are modules count, so a transition from any other element kind does not add
        // to the count.
        if (transition.getTarget() == targetModule) {
          if (transition.getSource() instanceof I_WorkflowModule) {
            sourceModules.add((I_WorkflowModule) transition.getSource());
          }
        }
      }

      // if only one was found use its id as from ID
      if (sourceModules.size() == 1) {
        I_WorkflowModule sourceModule = sourceModules.get(0);
        TRACER.debug("Getting the fromModuleId from the workflow model module:" + sourceModule); //$NON-NLS-1$
        return Integer.parseInt(sourceModule.getId());
      } else if (sourceModules.size() > 1) {
        // nothing to do we cancel in this case, as we cannot evaluate the 
        // right id as from module id
        TRACER.debug("More than one ingoing module cannot be handled for the target module (" //$NON-NLS-1$
            + targetModule
            + "). " //$NON-NLS-1$
            + "The consequence is that no navigation to business workflows with a status will be possible."); //$NON-NLS-1$
      } else {
        // nothing to do in this case, as we cannot evaluate the right id as
        // from module id
        TRACER.debug("Could not found any ingoing module for the target module (" + targetModule //$NON-NLS-1$
            + "). " //$NON-NLS-1$
            + "The consequence is that no navigation to business workflows with a status will be possible."); //$NON-NLS-1$
      }
    } else {
      TRACER.info("Could not find the target module with the id '" + toModuleId //$NON-NLS-1$
          + "' in the workflow model!"); //$NON-NLS-1$
    }
    return -1;
  }

  /**
   * Returns value for given column name key based on selected row.
   *
   * @param name queue manager object's column name.
   * @return is_... column value.
   */
  String getSelectedValue(String name) {
    // Shorthand for row 0 of the snapshot, i.e. the first selected row.
    return getSelectedValue(0, name);
  }

  /**
   * Returns value for given column name key based on selected row.
   * @param rowNr Starting at zero.
   *
   * @param name queue manager object's column name.
   * @return is_... column value.
   */
  String getSelectedValue(int rowNr, String name) {
    TRACER.debug("getSelectedValue(): rowNr=" + rowNr + ", name=" + name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    // Column number comes from the model's column name lookup; an unknown name gives a negative
    // index and the method returns null, as it does for a row index outside the snapshot.
    int columnNr = monitorTable.getMonitorTableModel().findColumn(name);
    TRACER.debug("getSelectedValue(): column  number=" + columnNr); //$NON-NLS-1$
    if (isRowNumberInRange(rowNr, selectedRowsValues)) {
      String[] row = selectedRowsValues.get(rowNr);
      if (isColumnNumberInRange(columnNr, row)) {
        return row[columnNr];
      }
    }
    return null;
  }

  /**
   * Bounds check so negative indexes and indexes past the end both answer false instead of
   * throwing.
   */
  private boolean isRowNumberInRange(int rowNumber, List<?> rowList) {
    if (rowNumber >= 0) {
      return rowNumber < rowList.size();
    } else {
      return false;
    }
  }

  private boolean isColumnNumberInRange(int columnNumber, Object[] columnList) {
    if (columnNumber >= 0) {
      return columnNumber < columnList.length;
    } else {
      return false;
    }
  }

  /**
   * One-line accessors follow, each reading a fixed is_ column from the snapshot; the no-argument
   * forms read row 0, the int forms the given snapshot row, and any of them returns null when the
   * column or row is missing.
   */
  private String getSelectedModuleType() {
    return getSelectedValue("is_moduleType"); //$NON-NLS-1$
  }

  private String getSelectedModuleType(int rowNr) {
    return getSelectedValue(rowNr, "is_moduleType"); //$NON-NLS-1$
  }

  private String getSelectedStatus() {
    return getSelectedValue("is_status"); //$NON-NLS-1$
  }

  private String getSelectedStatus(int rowNr) {
    return getSelectedValue(rowNr, "is_status"); //$NON-NLS-1$
  }

  private String getSelectedWorkflowName() {
    return getSelectedValue("is_workflowName"); //$NON-NLS-1$
  }

  private String getSelectedWorkflowName(int rowNr) {
    return getSelectedValue(rowNr, "is_workflowName"); //$NON-NLS-1$
  }

  private String getSelectedWorkflowId() {
    return getSelectedValue("is_workflowId"); //$NON-NLS-1$
  }

  private String getSelectedWorkflowId(int rowNr) {
    return getSelectedValue(rowNr, "is_workflowId"); //$NON-NLS-1$
  }

  private String getSelectedModuleName() {
    return getSelectedValue("is_moduleName"); //$NON-NLS-1$
  }

  private String getSelectedModuleName(int rowNr) {
    return getSelectedValue(rowNr, "is_moduleName"); //$NON-NLS-1$
  }

  private String getSelectedFileName() {
    return getSelectedValue("is_fileName"); //$NON-NLS-1$
  }

  private String getSelectedFileName(int rowNr) {
    return getSelectedValue(rowNr, "is_fileName"); //$NON-NLS-1$
  }

  private String getSelectedFileSize() {
    return getSelectedValue("is_fileSize"); //$NON-NLS-1$
  }

  private String getSelectedFileSize(int rowNr) {
    return getSelectedValue(rowNr, "is_fileSize"); //$NON-NLS-1$
  }

  private String getSelectedOwner() {
    return getSelectedValue(IS_OWNER);
  }

  private String getSelectedOwner(int rowNr) {
    return getSelectedValue(rowNr, IS_OWNER);
  }

  /**
   * Determines user-displayed start time of currently selected row.
   *
   * @return Start time string.
   */
  private String getSelectedStartTime(int rowNr) {
    return getSelectedValue(rowNr, "is_startTime"); //$NON-NLS-1$
  }

  /**
   * Determines user-displayed start time of currently selected row.
   *
   * @return Start time string.
   */
  private String getSelectedStartTime() {
    return getSelectedValue("is_startTime"); //$NON-NLS-1$
  }

  private String getSelectedTagName() {
    return getSelectedValue("is_tag"); //$NON-NLS-1$
  }

  private String getSelectedTagName(int rowNr) {
    return getSelectedValue(rowNr, "is_tag"); //$NON-NLS-1$
  }

  private String getSelectedNodeName(int rowNr) {
    return getSelectedValue(rowNr, "is_node"); //$NON-NLS-1$
  }

  /**
   * Forces tag change for all selected processes.
   * @param tagName New tag.
   */
  private void forceTagChange(String tagName) {
    TRACER.debug("forceTagChange(tagName" + tagName + ")");
    // With an empty snapshot nothing is sent and the selection and table stay as they are.
    if (!selectedRowsValues.isEmpty()) {
      // Compile list of distinct workflow ids.
      StringBuilder sb = new StringBuilder();
      Set<String> alreadyAdded = new HashSet<String>();
      // Walks the snapshot from last to first, leaves out processing and queued rows and drops
      // repeated workflow ids; e.g. ids 17, 17 and 23 in that order give the space-separated list
      // "23 17 " with a trailing space.
      for (int i = selectedRowsValues.size() - 1; i >= 0; --i) {
        int processStatus = getProcessStatus(getSelectedStatus(i));
        // Do not modify these!
        if (processStatus == STATUS_PROCESSING || processStatus == STATUS_QUEUED) {
          continue;
        }
        String workflowId = getSelectedWorkflowId(i);
        if (!alreadyAdded.contains(workflowId)) {
          alreadyAdded.add(workflowId);
          sb.append(workflowId).append(" ");
        }
      }

      try {
        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        // The tag name goes in the object-type slot after the "forceTagChange" command, and the id
        // list in the name slot; failures are shown but the selection is still cleared and the
        // table reloaded.
        client.modifyObject(CurrentUser.getName(), sb.toString(), "forceTagChange", tagName, "");
      } catch (Exception e) {
        IBISMessage.getInstance().showError(e);
        TRACER.error("Force tag change failed.", e);
      }

      monitorTable.getSelectionModel().clearSelection();
      reloadPanelData();
    }
  }

  void deleteAll() {
    TRACER.debug("deleteAll()");
    MonitorTableModel model = monitorTable.getMonitorTableModel();
    // Deletion targets the table model id rather than the selected rows, so it is not limited to
    // the snapshot.
    String id = model.getId();
    try {
      I_IBISClientInterface client = IBISClient.getBlockingInstance();
      client.deleteObject(CurrentUser.getName(), id, "deleteAllFromQueueManager");
    } catch (Exception e) {
      IBISMessage.getInstance().showErrorByKey(DELETE_PROCESS_FAILED, e);
      TRACER.error("Delete all processes from Queue Manager failed.", e);
    }

    monitorTable.getSelectionModel().clearSelection();
    reloadPanelData();
  }

  void deleteProcess(String type) {
    TRACER.debug("deleteProcess()"); //$NON-NLS-1$
    // Nothing is done, and no reload happens, when no rows were snapshotted.
    if (selectedRowsValues.isEmpty()) {
      return;
    }

    // SINGLE gives a Yes/No dialog; UNDEFINED, used for two or more rows, adds Yes for all and
    // Cancel.
    DeleteMode mode = DeleteMode.UNDEFINED;
    if (selectedRowsValues.size() == 1) {
      mode = DeleteMode.SINGLE;
    }

    Document document = null;
    Element root = null;
    // The batch document exists only for more than three rows; with two or three rows, choosing
    // Yes for all still deletes each row with its own server call because root stays null.
    if (selectedRowsValues.size() > 3) {
      TRACER.debug("deleteProcess: create document"); //$NON-NLS-1$
      document = DocumentHelper.createDocument();
      root = document.addElement("ProcessesToDelete"); //$NON-NLS-1$
    }

    // Rows are handled from last to first, processing rows are skipped without a dialog, a failure
    // on one row is logged and the loop moves on, and Cancel or closing the dialog stops the loop
    // at once.
    for (int i = selectedRowsValues.size() - 1; i >= 0; --i) {
      try {
        int processStatus = getProcessStatus(getSelectedStatus(i));
        // all status except STATUS_PROCESSING
        if (processStatus != STATUS_PROCESSING) {
          mode = deleteProcess(i, mode, root, type);
        }
      } catch (Exception e) {
        TRACER.error("deleteProcess:", e); //$NON-NLS-1$
      }
      if (mode == DeleteMode.ABORTED) {
        break;
      }
    }

    // The batch is sent only when the last answer given was Yes for all; rows confirmed with Yes
    // before that were already deleted one by one, and only the rows after the Yes for all answer
    // are in the document.
    if (root != null && mode == DeleteMode.ALL) {
      try {
        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        client.modifyObject(CurrentUser.getName(), "", "deleteMany", "", XmlUtil.serializePretty(document)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      } catch (Exception e) {
        IBISMessage.getInstance().showErrorByKey(DELETE_PROCESS_FAILED, e);
        TRACER.error("deleteProcess: ", e); //$NON-NLS-1$
      }
    }

    monitorTable.getSelectionModel().clearSelection();
    reloadPanelData();
  }

  /**
   * Handles one snapshot row: asks for confirmation, then either deletes at once through a server
   * call chosen by status or, in batch mode, appends an element to root, returning the updated
   * mode for the caller's loop.
   */
  DeleteMode deleteProcess(int rowNr, DeleteMode mode, Element root, String type) {
    TRACER.debug("deleteProcess:"); //$NON-NLS-1$
    String wfid = getSelectedWorkflowId(rowNr);
    String workflowName = getSelectedWorkflowName(rowNr);
    String moduleName = getSelectedModuleName(rowNr);
    String moduleType = getSelectedModuleType(rowNr);
    String fileName = getSelectedFileName(rowNr);
    String startTime = getSelectedStartTime(rowNr);
    Long startTimeLong = null;
    try {
      // An unparsable start time leaves startTimeLong null, and the row is still deleted.
      startTimeLong = QueueManagerStartTimeParser.parseStartTime(startTime).getTime();
    } catch (VelnonexException e) {
      // startTimeLong is only available for rows that have a parseable start time.
    }
    String node = getSelectedNodeName(rowNr);
    // Property bundle serialized by saveToString and sent with every immediate delete call below;
    // the batch elements carry only a few of these fields.
    IBISPropertyHandler ph = new IBISPropertyHandler();
    ph.setProperty("moduleName", moduleName);
    ph.setProperty("moduleType", moduleType);
    ph.setProperty("workflowName", workflowName);
    ph.setProperty("WFID", wfid);
    ph.setProperty("fileName", fileName);
    ph.setProperty("startTime", startTime);
    ph.setProperty(new LongProperty("startTimeLong", startTimeLong));
    ph.setProperty("nodeName", node);
    ph.setProperty("typeName", type);
    mode = showConfirmationDelete(workflowName, wfid, mode, type);
    if (mode == DeleteMode.YES || mode == DeleteMode.ALL) {
      int processStatus = getProcessStatus(getSelectedStatus(rowNr));
      try {
        if (processStatus == STATUS_RETRY) {
          if (root != null && mode == DeleteMode.ALL) {
            Element retry = root.addElement("Retry"); //$NON-NLS-1$
            retry.addElement(WORKFLOW_NAME).addText(workflowName);
            retry.addElement("ModuleName").addText(moduleName); //$NON-NLS-1$
            retry.addElement("FileName").addText(fileName); //$NON-NLS-1$
          } else {
            IBISClient.getInstance().deleteObject(CurrentUser.getName(), ph.saveToString(), RETRY);
          }
        } else if (processStatus == STATUS_WAITING) {
          // Task generator files are named with "form_" followed by a separator character at index
          // 5; e.g. "form_#Role#Task" yields separator "#", roleName "Role" and taskName "Task",
          // and the task is cancelled rather than deleted.
          if (isTaskGeneratorSelected() && fileName != null && fileName.contains("form_")) {
            String separator = fileName.substring(5, 6);
            int separator1 = fileName.indexOf(separator);
            // If either separator is not found, nothing is sent for this row and no error is
            // shown.
            if (separator1 != -1) {
              int separator2 = fileName.indexOf(separator, separator1 + 1);
              if (separator2 != -1) {
                String roleName = fileName.substring(separator1 + 1, separator2);
                String taskName = fileName.substring(separator2 + 1, fileName.length());
                if (root != null && mode == DeleteMode.ALL) {
                  Element task = root.addElement("Task"); //$NON-NLS-1$
                  task.addElement("TaskName").addText(taskName); //$NON-NLS-1$
                  task.addElement("RoleName").addText(roleName); //$NON-NLS-1$
                  task.addElement(WORKFLOW_NAME).addText(workflowName);
                } else {
                  IBISClient.getBlockingInstance().modifyObject(CurrentUser.getName(), taskName, "task_cancel", workflowName, roleName); //$NON-NLS-1$
                }
              }
            }
          } else {
            if (root != null && mode == DeleteMode.ALL) {
              Element waiting = root.addElement("WaitingListener"); //$NON-NLS-1$
              waiting.addElement(WORKFLOW_NAME).addText(workflowName);
              waiting.addElement("WFID").addText(wfid); //$NON-NLS-1$
              waiting.addElement("ModuleName").addText(moduleName); //$NON-NLS-1$
              waiting.addElement("ModuleType").addText(moduleType); //$NON-NLS-1$
            } else {
              IBISClient.getInstance().deleteObject(CurrentUser.getName(), ph.saveToString(), ERRORWAITING);
            }
          }

        } else if (processStatus == STATUS_QUEUED) {
          if (root != null && mode == DeleteMode.ALL) {
            Element queued = root.addElement("Queued"); //$NON-NLS-1$
            queued.addElement(WORKFLOW_NAME).addText(workflowName);
            queued.addElement("WFID").addText(wfid); //$NON-NLS-1$
            queued.addElement("StartTime").addText(startTime); //$NON-NLS-1$
          } else {
            IBISClient.getInstance().deleteObject(CurrentUser.getName(), ph.saveToString(), "queued"); //$NON-NLS-1$
          }
        } else if (processStatus == STATUS_SUSPEND) {
          if (root != null && mode == DeleteMode.ALL) {
            Element queued = root.addElement("Suspended"); //$NON-NLS-1$
            queued.addElement(WORKFLOW_NAME).addText(workflowName);
            queued.addElement("WFID").addText(wfid); //$NON-NLS-1$
            queued.addElement("StartTime").addText(startTime); //$NON-NLS-1$
          } else {
            IBISClient.getInstance().deleteObject(CurrentUser.getName(), ph.saveToString(), ERRORWAITING);
          }
        } else {
          if (root != null && mode == DeleteMode.ALL) {
            Element waiting = root.addElement("Waiting"); //$NON-NLS-1$
            waiting.addElement(WORKFLOW_NAME).addText(workflowName);
            waiting.addElement("WFID").addText(wfid); //$NON-NLS-1$
          } else {
            IBISClient.getInstance().deleteObject(CurrentUser.getName(), ph.saveToString(), ERRORWAITING);
          }
        }
      } catch (Exception e) {
        IBISMessage.getInstance().showErrorByKey(DELETE_PROCESS_FAILED, e);
        TRACER.error("deleteProcess: ", e); //$NON-NLS-1$
      }
    }
    // Returned even after a failed server call, so a failure does not stop the caller's loop.
    return mode;
  }

  private DeleteMode showConfirmationDelete(String workflowName, String wfid, DeleteMode mode, String type) {
    TRACER.debug("showConfirmationDelete(workflowName=" + workflowName + //$NON-NLS-1$
        ", WFID=" + wfid + //$NON-NLS-1$
        ", mode=" + mode + //$NON-NLS-1$
        ", type=" + type + ")"); //$NON-NLS-1$ //$NON-NLS-2$

    String message;
    if (SELECTED_ENTRY.equalsIgnoreCase(type)) {
      message = getLangString("ConfirmationOfDeletingEntry", wfid); //$NON-NLS-1$
    } else {
      message = getLangString("ConfirmationOfDeleting", wfid); //$NON-NLS-1$
    }
    // Once Yes for all was chosen, every further row is accepted without another dialog.
    if (mode == DeleteMode.ALL) {
      return DeleteMode.ALL;
    }
    Object[] options;
    if (mode == DeleteMode.SINGLE) {
      options = new Object[] { getLangString("Yes"), getLangString("No") }; //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      options = new Object[] { getLangString("Yes"), getLangString("No"), getLangString("YesForAll"), getLangString("Cancel") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    JOptionPane optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
    JDialog dialog = optionPane.createDialog(this, getLangString("DeleteProcess"));
    dialog.setVisible(true);
    Object selectedValue = optionPane.getValue();
    // The answer is matched by the option text; closing the dialog gives a null value, which
    // counts as ABORTED, so in single mode the only results are YES, SKIP and ABORTED.
    if (selectedValue != null && selectedValue.equals(options[0])) {
      return DeleteMode.YES;
    } else if (selectedValue != null && selectedValue.equals(options[1])) {
      return DeleteMode.SKIP;
    } else if (selectedValue != null && selectedValue.equals(getLangString("YesForAll"))) {
      return DeleteMode.ALL;
    } else {
      return DeleteMode.ABORTED;
    }
  }

  void stopAndDeleteProcess() {
    TRACER.debug("stopAndDeleteProcess: "); //$NON-NLS-1$
    String workflowId = getSelectedWorkflowId();
    String workflowName = getSelectedWorkflowName();
    // A workflow id of "0" is replaced by the file name, which the server then gets as the process
    // identifier.
    if (workflowId.equalsIgnoreCase("0")) {
      workflowId = getSelectedFileName();
    }
    TRACER.debug("stopAndDeleteProcess: workflowName = " + workflowName + ", workflowId = " + workflowId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    try {
      I_IBISClientInterface client = IBISClient.getInstance();
      client.modifyObject(CurrentUser.getName(), workflowName, "stopProcess", workflowId, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    } catch (Exception e) {
      IBISMessage.getInstance().showErrorByKey(DELETE_PROCESS_FAILED, e);
      TRACER.error("stopAndDeleteProcess: ", e); //$NON-NLS-1$
    } finally {
      reloadPanelData();
    }
  }

  /**
   * wait=true sends "suspendProcess", false sends "suspendProcessImmediately"; the selected rows
   * travel as the Rows XML.
   */
  void suspendProcess(boolean wait) {
    TRACER.debug("suspendProcess(wait=" + wait + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    try {
      I_IBISClientInterface client = IBISClient.getInstance();
      String objectType = wait ? "suspendProcess" : "suspendProcessImmediately";
      String xml = XmlUtil.serializePretty(getSelectedRowsAsXml());
      client.modifyObject(CurrentUser.getName(), "", objectType, "", xml); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    } catch (Exception e) {
      IBISMessage.getInstance().showErrorByKey("SuspendProcessFailed", e);
      TRACER.error("suspendProcess: ", e); //$NON-NLS-1$
    } finally {
      reloadPanelData();
    }
  }

  /**
   * Works on the table model id instead of the snapshot; the body argument is null because no row
   * data is needed.
   */
  void suspendAllFilteredProcess(boolean wait) {
    TRACER.debug("suspendAllFilteredProcess(wait=" + wait + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    MonitorTableModel model = monitorTable.getMonitorTableModel();
    String id = model.getId();
    try {
      I_IBISClientInterface client = IBISClient.getInstance();
      String objectType = wait ? "suspendAllFilteredProcess" : "suspendAllFilteredProcessImmediately";
      client.modifyObject(CurrentUser.getName(), id, objectType, "", null);
    } catch (Exception e) {
      IBISMessage.getInstance().showErrorByKey("SuspendProcessFailed", e);
      TRACER.error("suspendAllFilteredProcess: ", e); //$NON-NLS-1$
    } finally {
      reloadPanelData();
    }
  }

  /**
   * Produces a Rows element with one Item per snapshot row, in snapshot order, carrying id,
   * module, workflow, file, user and status attributes taken as text from the snapshot.
   */
  Document getSelectedRowsAsXml() {
    TRACER.debug("getSelectedRowsAsXml:"); //$NON-NLS-1$
    Document document = DocumentHelper.createDocument();
    Element root = document.addElement("Rows"); //$NON-NLS-1$
    for (int i = 0; i < selectedRowsValues.size(); i++) {
      Element element = root.addElement("Item"); //$NON-NLS-1$
      element.addAttribute("id", getSelectedWorkflowId(i)); //$NON-NLS-1$
      element.addAttribute("module", getSelectedModuleName(i)); //$NON-NLS-1$
      element.addAttribute("workflow", getSelectedWorkflowName(i)); //$NON-NLS-1$
      element.addAttribute("file", getSelectedFileName(i)); //$NON-NLS-1$
      element.addAttribute("user", getSelectedValue(i, IS_OWNER)); //$NON-NLS-1$
      element.addAttribute("status", getSelectedStatus(i)); //$NON-NLS-1$
    }
    return document;
  }

  /**
   * Confirms for the first row only and in SINGLE mode; only YES triggers the server call, and the
   * reload in finally also runs after No or a closed dialog.
   */
  private void stopAndDeleteProcessImmediately(String type) {
    TRACER.debug("stopAndDeleteProcessImmediately()"); //$NON-NLS-1$
    String workflowId = getSelectedWorkflowId();
    String moduleName = getSelectedModuleName();
    String workflowName = getSelectedWorkflowName();
    TRACER.debug("stopAndDeleteProcessImmediately(): moduleName = " + moduleName + ", " + "workflowId = " + workflowId + ", workflowName = " + workflowName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    try {
      if (showConfirmationDelete(workflowName, workflowId, DeleteMode.SINGLE, type) == DeleteMode.YES) {
        if (workflowId.equalsIgnoreCase("0")) { //$NON-NLS-1$
          workflowId = getSelectedFileName();
          TRACER.debug("stopAndDeleteProcessImmediately(): workflowId = is_fileName = " + workflowId); //$NON-NLS-1$
        }
        IBISClient.getInstance().modifyObject(CurrentUser.getName(), workflowId, "stopProcessImmediately", //$NON-NLS-1$
            moduleName, workflowName);
      }
    } catch (Exception e) {
      TRACER.error("Stop and delete process immediately failed.", e); //$NON-NLS-1$
      IBISMessage.getInstance().showErrorByKey(DELETE_PROCESS_FAILED, e);
    } finally {
      reloadPanelData();
    }
  }

  /**
   * Error rows are sent as Retry, waiting and retry rows as StartNow; other statuses show an error
   * and are left out, and the request is sent even if every row was left out.
   */
  private void startProcess() {
    TRACER.debug("startProcess()"); //$NON-NLS-1$
    List<QueueManagerProcess> processes = new ArrayList<QueueManagerProcess>();
    for (int i = 0; i < selectedRowsValues.size(); i++) {
      QueueManagerProcess process;
      int status = getProcessStatus(getSelectedStatus(i));
      if (status == STATUS_ERROR) {
        process = new QueueManagerProcess(QueueManagerProcess.Type.Retry);
      } else if (status == STATUS_WAITING || status == STATUS_RETRY) {
        process = new QueueManagerProcess(QueueManagerProcess.Type.StartNow);
      } else {
        IBISMessage.getInstance().showErrorByKey(START_PROCESS_FAILED);
        continue;
      }
      process.setWorkflowName(getSelectedWorkflowName(i));
      process.setFileName(getSelectedFileName(i));
      process.setModuleName(getSelectedModuleName(i));
      process.setStatus(String.valueOf(status));
      process.setWorkflowid(getSelectedWorkflowId(i));
      processes.add(process);
    }
    try {
      // All kept rows go to the server in one "startMany" call, serialized as compact UTF-8 XML.
      IBISClient.getInstance().modifyObject(CurrentUser.getName(), "", "startMany", "", XmlUtil.serializeCompactUTF8(QueueManagerProcessSerializer.serializeProcessesToXml(processes))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    } catch (Exception e) {
      TRACER.error("Start process failed.", e); //$NON-NLS-1$
      IBISMessage.getInstance().showErrorByKey(START_PROCESS_FAILED, e);
    } finally {
      reloadPanelData();
    }
  }

  /**
   * Replaces the file of the first selected row, uploads it and then restarts through
   * startProcess, which works on every snapshot row.
   */
  void startProcessWithFile(boolean modify) {
    TRACER.debug("startProcessWithFile()"); //$NON-NLS-1$
    String wfid = getSelectedWorkflowId();
    String workflowName = getSelectedWorkflowName();
    String workflowTag = getSelectedTagName();
    WorkflowIdentifier workflowIdentifier = new WorkflowIdentifier(workflowName, workflowTag);

    String moduleName = getSelectedModuleName();
    String fileName = getSelectedFileName();
    int processStatus = getProcessStatus(getSelectedStatus());
    File uploadFile;
    File uploadVariables;
    String objectType;
    String fileType = "modify_error_queue";
    String qmPrefix = "queue_manager" + "@@@";

    // The object type encodes workflow and queue; e.g. workflow "Orders" in retry becomes
    // "queue_manager@@@Orders@@@retry" with file type "modify_retry_queue"; any status other than
    // error, retry or waiting ends the method before a dialog opens.
    if (processStatus == STATUS_ERROR) {
      objectType = qmPrefix + workflowName + "@@@error";
    } else if (processStatus == STATUS_RETRY) {
      objectType = qmPrefix + workflowName + "@@@retry";
      fileType = "modify_retry_queue";
    } else if (processStatus == STATUS_WAITING) {
      objectType = qmPrefix + workflowName + "@@@work";
      fileType = "modify_waiting_queue";
    } else {
      TRACER.error("Unknown process state '" + processStatus + "' found for saving/viewing file!");
      return;
    }

    if (modify) {
      I_Workflow serverWorkflow = null;
      // Editing needs the workflow from the server workflow tree, looked up by name and tag; if it
      // is missing, an information message is shown and nothing is uploaded.
      WorkflowTreeNode serverWorkflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowIdentifier);

      if (serverWorkflowTreeNode != null) {
        serverWorkflow = serverWorkflowTreeNode.getWorkflow();
      }

      if (serverWorkflow == null) {
        IBISMessage.getInstance().showInformation(getLangString("ShowWorkflowFailure", workflowName));

        return;
      }

      FileModifierDialog dialog = new FileModifierDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), serverWorkflow, fileName, CurrentUser.getName(), objectType,
          CurrentUser.getUsedAdditionalUserGroup());
      dialog.setPersistableDialogBounds(FileModifierOptions.Bounds);
      dialog.setVisible(true);

      if (dialog.isCanceled()) {
        return;
      }

      // try to get the edited file from the viewerPanel
      uploadFile = new File(dialog.getEditedLocalFilePath());
      // if we have _wfsp get this file also.
      uploadVariables = new File(dialog.getEditedVariablesFilePath());
    } else {
      IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SelectProcessFile"));
      // Only an explicit Cancel ends here; other non-approve results of the chooser go on with
      // getSelectedFile.
      if (fileChooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
        return;
      }

      uploadFile = fileChooser.getSelectedFile();
      uploadVariables = null;
    }
    TRACER.debug("startProcessWithFile(): workflowName=" + workflowName + //$NON-NLS-1$
        ", moduleName=" + moduleName + //$NON-NLS-1$
        ", WFID=" + wfid + //$NON-NLS-1$
        ", status=" + processStatus); //$NON-NLS-1$

    try {
      I_IBISClientInterface client = IBISClient.getInstance();
      // The upload keeps the row's original file name on the server; with the modify path, the
      // variables file follows under the same name plus ".wfsp".
      client.uploadFileToWorkflow(CurrentUser.getName(), workflowName, moduleName, fileName, fileType, new FileInputStream(uploadFile)); //$NON-NLS-1$
      if (uploadVariables != null) {
        client.uploadFileToWorkflow(CurrentUser.getName(), workflowName, moduleName, fileName + ".wfsp", fileType, new FileInputStream(uploadVariables));
      }
      startProcess();
    } catch (Exception e) {
      // Output missing exception should be ignored, because this is 
      // normal by using modify resume
      if (!ignoreException(e)) {
        TRACER.error("Start process with file failed.", e); //$NON-NLS-1$
        IBISMessage.getInstance().showErrorByKey(START_PROCESS_FAILED, e);
      }
    } finally {
      reloadPanelData();
    }
  }

  /**
   * Only VelnonexExceptions with one of these three error keys are swallowed. Every other failure is
   * reported.
   */
  private boolean ignoreException(Exception e) {
    TRACER.debug("ignoreException:");
    if (e instanceof VelnonexException) {
      String errorKey = ((VelnonexException) e).getErrorKey();
      if (StringUtil.contains(errorKey, "WrongWFConfigurationMMInput", "WrongWFConfigurationMMInputRetry", "MissingOutputForSCWFTestStart")) {
        // Ignore missing output exception
        TRACER.debug("Ignore WrongWFConfigurationMMInput/Retry ...");

        return true;
      }

      return false;
    }

    return false;
  }

  /**
   * Starts by the table model id, so the server decides which processes the current filter covers.
   */
  private void startAllFilteredProcesses() {
    TRACER.debug("startAllFilteredProcesses()"); //$NON-NLS-1$
    MonitorTableModel model = monitorTable.getMonitorTableModel();
    String id = model.getId();
    try {
      I_IBISClientInterface client = IBISClient.getInstance();
      client.modifyObject(CurrentUser.getName(), id, "startAllFiltered", "", null);
    } catch (Exception e) {
      TRACER.error("Start all filtered processes failed.", e); //$NON-NLS-1$
      IBISMessage.getInstance().showErrorByKey("startAllFilteredProcessFailed", e); //$NON-NLS-1$
    } finally {
      reloadPanelData();
    }
  }

  /**
   * Expects a non-null status; matching is case-insensitive, and any text containing "retry"
   * becomes STATUS_RETRY before the exact checks, so "ErrorRetry" maps to retry and not to error;
   * unknown texts give STATUS_NONE.
   */
  int getProcessStatus(String status) {
    String statusLC = status.toLowerCase();
    if (statusLC.equals("waiting")) { //$NON-NLS-1$
      return STATUS_WAITING;
    } else if (statusLC.contains("retry")) { //$NON-NLS-1$
      return STATUS_RETRY;
    } else if (statusLC.equals("stopped")) { //$NON-NLS-1$
      return STATUS_STOPPED;
    } else if (statusLC.equals("processing")) { //$NON-NLS-1$
      return STATUS_PROCESSING;
    } else if (statusLC.equals("error")) { //$NON-NLS-1$
      return STATUS_ERROR;
    } else if (statusLC.equals("suspend")) { //$NON-NLS-1$
      return STATUS_SUSPEND;
    } else if (statusLC.equals("queued")) { //$NON-NLS-1$
      return STATUS_QUEUED;
    } else {
      return STATUS_NONE;
    }
  }

  /**
   * Polls details from server.
   *
   * @param detailsId
   *          The process instance ID; if <code>null</code>, the selected row's ID is used.
   * @param tagName
   *          The tag; if <code>null</code>, the selected row's tag is used.
   * @return The processinstance details property list.
   */
  @Override
  public Document pollDetails(Object detailsId, Object tagName) {
    // Null arguments fall back to the first selected row's id and tag, which is how DetailsDialog
    // callers without their own id are served.
    String id = (String) detailsId;
    if (id == null) {
      id = getSelectedWorkflowId();
    }
    String tag = (String) tagName;
    if (tag == null) {
      tag = getSelectedTagName();
    }
    try {
      MonitorLogDetailsRetriever retriever = new MonitorLogDetailsRetriever(id, tag);
      return retriever.pollDetails();
    } catch (VelnonexException e) {
      TRACER.error("Polling details failed.", e); //$NON-NLS-1$
      reloadPanelData();
      return null;
    }
  }

  @Override
  public boolean showDetails() {
    // All values come from the first snapshot row; the status text is mapped straight to
    // ProcessStatus without getProcessStatus.
    String workflowId = getSelectedWorkflowId();
    String workflowOwner = getSelectedOwner();
    String workflowName = getSelectedWorkflowName();
    String workflowTag = getSelectedTagName();
    String moduleNameAndId = getSelectedModuleName();
    String processStateTechnicalName = getSelectedStatus();
    ProcessStatus status = ProcessStatus.getProcessStatus(processStateTechnicalName);

    return new DetailsDialog(
        myIBISConfigurationSuite.getParentFrame(),
        this,
        this,
        workflowId,
        workflowOwner,
        workflowName,
        workflowTag,
        moduleNameAndId,
        status
    ).doShow();
  }

  @Override
  public String getDetailsTitle() {
    // Combines the "ViewProcess" text, the translated workflow id label and the first selected
    // row's workflow id.
    return getLangString("ViewProcess") + " - " + getLangString(IS_WORKFLOW_ID) + ": " + getSelectedWorkflowId();
  }

  /**
   * Counts the details rows whose C[2] starts with the module name; names without "(id)" get "("
   * appended, as in the step queries, and a null document gives an empty string.
   */
  private static String getCountOfProcessStepRows(String moduleName, Document details) {
    String module = moduleName;
    if (extractModuleIdFromModuleName(module) == -1) {
      module += "(";
    }
    if (details != null) {
      String moduleStartingWith = "'" + module + "'";
      return details.valueOf("count(/Result/R[starts-with(C[2], " + moduleStartingWith + ")])");
    } else {
      return "";
    }
  }

  static String getColumnOfLastProcessStep(String moduleName, Document details, int column) {
    // Counter 0 selects the last matching row, i.e. the most recent step of that module.
    return getColumnOfPreviousToLastProcessStep(moduleName, details, column, 0);
  }

  private static String getColumnOfPreviousToLastProcessStep(String moduleName, Document details, int column, int counter) {
    TRACER.debug("getColumnOfPreviousToLastProcessStep():" + XmlUtil.serializePretty(details)); //$NON-NLS-1$
    if (details != null && details.nodeCount() > 0) {
      // if moduleName has no brackets for the module id, this is a problem. In fact for tasks this are called.
      // special task workaround
      String module = moduleName;
      if (extractModuleIdFromModuleName(module) == -1) {
        // We need to extend the current moduleName. This prevents to collect all entries from module
        module += "(";
      }
      TRACER.debug("getColumnOfPreviousToLastProcessStep(): moduleName = " + module); //$NON-NLS-1$
      String moduleStartingWith = "'" + module + "'";
      // Example: module "Mapper (4)", column 3, counter 1 gives /Result/R[starts-with(C[2],
      // 'Mapper (4)')][last()-1]/C[3], the previous-module cell of the second-to-last Mapper step;
      // an empty document yields "".
      String expression = "/Result/R[starts-with(C[2], " + moduleStartingWith + ")][last()-" + counter + "]/C[" + column + "]";
      return details.valueOf(expression);
    } else {
      return "";
    }
  }

  /**
   * Extracts an integer module id from the module name. A module name has to have the following structure:
   * SomeModuleName (2) In this example the result has to be 2 otherwise -1 is returned.
   * 
   * @param moduleName
   *          the module name which has to have the structure SomeModuleName (2).
   * @return the module id as int. If no module id could be extract a -1 is returned.
   */
  public static int extractModuleIdFromModuleName(String moduleName) {
    if (moduleName == null) {
      return -1;
    }
    // Both brackets are searched from the end, so "A (1) B (2)" yields 2; text between them that
    // is not an integer makes Integer.parseInt throw NumberFormatException to the caller.
    int firstBracket = moduleName.lastIndexOf('(');
    int lastBracket = moduleName.lastIndexOf(')');
    if (firstBracket != -1 && lastBracket != -1) {
      String moduleId = moduleName.substring(firstBracket + 1, lastBracket);
      return Integer.parseInt(moduleId);
    }
    return -1;
  }

  /**
   * @return Map defining user-defined columns.
   */
  MapProperty getUserDefinedColumns() {
    // Reads the server's default user-defined column map; lazyConstructor applies it once.
    return ServerConfiguration.getProperty(ServerConfiguration.UserDefColumnsPropertiesDefault);
  }

  /**
   * Iterates over  properties and stores all user-defined columns.
   * 
   * @param props Properties object
   */
  private void updateUserDefinedColumns(MapProperty props) {
    TRACER.debug("updateUserDefinedColumns:"); //$NON-NLS-1$
    for (IBISProperty prop : props.getPropertyArray()) {
      String name = prop.getName();
      TRACER.debug("updateUserDefinedColumns: name =" + name); //$NON-NLS-1$
      // Only properties named with the QueueManager prefix count; the last character of the name
      // picks the column, e.g. "QueueManager3" maps to "is_userDefined3".
      if (name.startsWith(QueueManagerPanel.QUEUE_MANAGER)) {// name.length()-1 == number
        // A blank value removes that column from the default column model; otherwise the value
        // becomes its display name.
        if (prop.getStringValue().trim().length() == 0) {
          TRACER.debug("updateUserDefinedColumns(): remove = " + name.substring(name.length() - 1)); //$NON-NLS-1$
          monitorTable.removeFromDefaultColumnModel("is_userDefined" + name.substring(name.length() - 1));
        } else {
          TRACER.debug("updateUserDefinedColumns(): set  = " + name.substring(name.length() - 1)); //$NON-NLS-1$

          monitorTable.setUserDefinedName("is_userDefined" + name.substring(name.length() - 1), prop.getStringValue());
        }
      }
    }
  }

  @Override
  public void receiveEventList(Vector<EventData> eventList) {
    TRACER.debug("receiveEventList(...)"); //$NON-NLS-1$
    // One reload per event batch at most, and only when auto refresh is on.
    for (EventData eventData : eventList) {
      if (eventData.isEventType("QueueManagerEvent") && WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshQueueManager)) {
        reloadPanelData();
        break;
      }
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    if ("UserDefinedColumns".equals(event.getPropertyName())) {
      Object newValue = event.getNewValue();
      // A null new value is passed through to updateUserDefinedColumns; only a non-null value of
      // another type is ignored.
      if (newValue != null && !(newValue instanceof MapProperty)) {
        TRACER.warn("Non-null new value is not of type MapProperty. Property change ignored!");
        TRACER.warn(IBISTracer.getStackTrace());
      } else {
        updateUserDefinedColumns((MapProperty) event.getNewValue());
      }
    }
  }

  @Override
  public void eventOccurred(String subject, Object object) {
    TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
    // Destruction only detaches the configuration listener; shutdown writes the current table view
    // to the view file as ISO-8859-1 pretty-printed XML.
    if (subject.equals("TOOLSET_DESTRUCTOR")) {
      ServerConfiguration.removePropertyChangeListener(this);
    } else if (subject.equals("TOOLSET_SHUTDOWN")) {
      XmlUtilUI.documentToFile(monitorTable.getView(), getViewName(queueManagerPane.get_viewDirectory()), true, XmlUtil.createPrettyPrintFormatISO88591());
    }
  }

  private String getViewName(String directory) {
    // The file name is the view directory, the user name and the monitor type joined by
    // underscores.
    return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + queueManagerPane.get_monitorType();
  }

  @Override
  public boolean isDirty() {
    // The panel has no editable state, so it never reports unsaved changes and save does nothing.
    return false;
  }

  @Override
  public void save() {
  }

  @Override
  public String getComponentName() {
    return "QueueManager";
  }

  private boolean isDisplayMonitoringOnly() {
    // The display-only right hides the delete key handling and the tag change menu.
    return CurrentUser.hasUseRight("monitoring_display_only");
  }

  private boolean isSingleMonitorTableRowSelected() {
    // Counts the live table selection rather than the snapshot.
    int[] selectedRows = monitorTable.getSelectedRows();
    return selectedRows.length == 1;
  }

  /**
   * Checks if selected row is a task generator
   *
   * @return true if task generator is selected
   */
  private boolean isTaskGeneratorSelected() {
    // Reads the module type of the first snapshot row and compares it case-insensitively with
    // "Task Generator".
    String moduleType = getSelectedModuleType();
    return moduleType.equalsIgnoreCase("Task Generator");
  }

  @Override
  public boolean isAutoRefreshEnabled() {
    // Auto refresh defaults to on when the workspace has no value stored.
    return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshQueueManager.getName(), true);
  }

  @Override
  public void setAutoRefreshEnabled(boolean enabled) {
    WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshQueueManager, enabled);
  }

  @Override
  public boolean isAutoRefreshSelectable() {
    return true;
  }

  /**
   * Dialog and loop state for deletes: SINGLE and UNDEFINED choose the dialog form before any
   * answer, YES and SKIP are per-row answers, ALL accepts every remaining row, and ABORTED ends
   * the loop.
   */
  private enum DeleteMode {
    UNDEFINED,
    SINGLE,
    ALL,
    YES,
    SKIP,
    ABORTED
  }

  @Override
  public Character getTabIconFileName() {
    // Returns one fixed character as the tab icon instead of a file name.
    return '\uf0ca';
  }

}
