package com.velnonex.ibis.plugins.backup;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.TreeNodeRenderer;
import com.velnonex.ibis.configuration.admin.UserTreeModel;
import com.velnonex.ibis.configuration.admin.UserTreeNode;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Document;

/**
 * Panel of BackupConnector
 */
public class BackupConnectorPanel extends ModuleEditorWizardBasePanel {
  private static final IBISTracer Tracer = IBISTracer.getTracer(BackupConnectorPanel.class);

  private static final String BACKUP_EXTENDED_MONITORING_DB = "BackupExtendedMonitoringDB";
  private static final String DEFAULT_VALUE_FALSE = "false";
  private static final String DEFAULT_VALUE_TRUE = "true";
  public static final String SYSTEM = "System";
  public static final String BACKUP_USERS_OR_USER_GROUPS = "BackupUsersOrUserGroups";

  // components
  private IBISJTextField textFileName;
  private IBISJRadioButton radioAll;
  private IBISJRadioButton radioSystem;
  private IBISJRadioButton radioUser;
  private IBISJCheckBox checkMonitoringDB;
  private IBISJCheckBox checkRepository;
  private IBISJCheckBox checkTasks;
  private IBISJCheckBox saveToOutputStream;
  private IBISJCheckBox versionHistoryCheckBox;
  private IBISJCheckBox as4DataCheckBox;

  private AbstractBaseTree<UserTreeNode> treeUser;

  // users or user groups coded into a long string
  private String users;
  private DialogGroupPanel backupExtended;

  // remember the check box state when user interacted with the tasks check box.
  private boolean oldBackupTasksSelection = true;

  /**
   * Contains names of all properties of BackupConnector
   */
  public static final class Property {

    public final static String BACKUP_LEVEL = "BackupLevel";
    public final static String BACKUP_FILE_NAME = "BackupFileName";
    public final static String MONITORING_DB = "MonitoringDB";
    public final static String REPOSITORY = "Repository";
    public final static String TASKS = "Tasks";
    public final static String VERSION_HISTORY = "VERSION_HISTORY";
    public final static String AS4_DATA = "IncludeAS4Data";

    private Property() {
    }
  }

  //**********************************************************************************************
  // constructor
  //**********************************************************************************************

  /**
   * Constructor of BackupConnectorPanel
   */
  public BackupConnectorPanel() {
    setTitle(getLangString("BackupConnectorDialogTitle"));
    setDescription(getLangString("BackupConnectorDialogDescription"));
  }

  /**
   * Calls for each visible area a internal method, which creates the GUI for that area.
   * All created areas are packed into one scrollable panel.
   */
  @Override
  public void initializePanel() {
    DialogPanel wizardPanel = new DialogPanel();
    wizardPanel.addAsRow(createFilenamePanel());
    wizardPanel.addAsRow(createBackupLevelPanel());
    wizardPanel.addAsRow(createBackupExtendedPanel());

    addScrollable(wizardPanel);
  }

  /**
   * Creates the GUI for the filename input
   */
  private JPanel createFilenamePanel() {
    // text filed: input for filename
    textFileName = IBISComponentFactory.createTextField("").withName("FileName");
    textFileName.setHint(getLangString("HintZipFileName"));
    textFileName.setMandatory(true);
    textFileName.addFocusListener(new FocusListener() {

      @Override
      public void focusGained(FocusEvent e) {
        // nothing to do here
      }

      @Override
      public void focusLost(FocusEvent e) {
        if (!e.isTemporary() && isEnabled()) {
          // Temporary focus loss, such as switching windows, is ignored, and so is a disabled
          // panel, so view mode never rewrites the name.
          String fileName = textFileName.getText();
          // The check trims and upper-cases only for the comparison: "backup" becomes
          // "backup.zip", while "data.Zip" stays unchanged.
          if (fileName != null && !fileName.isEmpty() && !fileName.trim().toUpperCase().endsWith(".ZIP")) {
            textFileName.setText(fileName + ".zip");
          }
        }
      }
    });

    // check box: should the zip file be written to the output stream
    saveToOutputStream = IBISComponentFactory.createCheckBox(getLangString("BackupToOutputStream")).withName("SaveToOutputStream");

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("BackupFileNameDialog"));
    panel.addAsRow(
        new IBISJLabel(getLangString("BackupFileLable")),
        textFileName);
    panel.addAsRow(saveToOutputStream);
    return panel;
  }

  /**
   * Creates the GUI for the backup level
   */
  private JPanel createBackupLevelPanel() {


    // radio button: backup all users and user groups
    radioAll = IBISComponentFactory.createRadioButton(getLangString("BackupAll"), true).withName("All");

    // radio button: backup only users and groups for system wide tasks and repository.
    radioSystem = IBISComponentFactory.createRadioButton(SYSTEM).withName(SYSTEM);

    // radio button: backup only selected users and user groups
    radioUser = IBISComponentFactory.createRadioButton(getLangString("BackupUserUserGroup")).withName("User");

    // exclusive selection
    ButtonGroup groupLevel = new ButtonGroup();
    // Adding the preselected radioAll first makes it the group's selection until radioUser is
    // selected below.
    groupLevel.add(radioAll);
    groupLevel.add(radioSystem);
    groupLevel.add(radioUser);

    // This is set before the item listeners exist, so userSelected does not run here; setFields
    // calls it instead.
    radioUser.setSelected(true);

    // handle selects
    radioAll.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        allSelected();
      }
    });
    radioSystem.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        systemSelected();
      }
    });
    radioUser.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        userSelected();
      }
    });

    // tree to display users and user groups
    treeUser = new AbstractBaseTree<UserTreeNode>(false, false, false, false) {
      @Override
      public AppendTreeNodeAction<UserTreeNode> getAppendNodeAction() {
        return null;
      }

      @Override
      public DeleteTreeNodesAction<UserTreeNode> getDeleteSelectedNodesAction() {
        return null;
      }

      @Override
      public EditTreeNodeAction<UserTreeNode> getEditSelectedNodeAction() {
        return null;
      }
    };
    // If the server model cannot be loaded, a fallback tree with only the current user's own
    // groups is built.
    UserTreeModel model = getUserTreeModel();
    if (model != null) {
      treeUser.setModel(model);
    } else {
      UserTreeModel userTreeModel = new UserTreeModel();
      String superUserGroup = CurrentUser.getSuperGroup();
      String userGroup = CurrentUser.getGroup();
      // When the user's group is the super group, the tree is root, group, user. Otherwise it is
      // root, super group, group, user.
      if (userGroup.equals(superUserGroup)) {
        UserTreeNode rootNode = userTreeModel.getRootNode();
        UserTreeNode userGroupNode = new UserTreeNode(rootNode, true, userGroup);
        UserTreeNode userNode = new UserTreeNode(userGroupNode, false, CurrentUser.getName());
        userGroupNode.addChild(userNode);
        rootNode.addChild(userGroupNode);
      } else {
        UserTreeNode rootNode = userTreeModel.getRootNode();
        UserTreeNode superUserGroupNode = new UserTreeNode(rootNode, true, superUserGroup);
        UserTreeNode userGroupNode = new UserTreeNode(superUserGroupNode, true, userGroup);
        UserTreeNode userNode = new UserTreeNode(userGroupNode, false, CurrentUser.getName());
        userGroupNode.addChild(userNode);
        superUserGroupNode.addChild(userGroupNode);
        rootNode.addChild(superUserGroupNode);
      }
      treeUser.setModel(userTreeModel);
    }
    treeUser.setCellRenderer(new TreeNodeRenderer());
    treeUser.setMultipleIntervalSelection();
    treeUser.setEnabled(true);

    // pack into one panel
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("BackupLevelDialog"));
    panel.addAsRow(radioSystem);
    panel.addAsRow(radioUser);
    panel.addAsRow(new TreeDecorator(treeUser, 15));
    return panel;
  }

  /**
   * Creates the GUI for the backup extended elements.
   * Backup extended are 5 check boxes, each with an info button
   */
  private JPanel createBackupExtendedPanel() {
    //check box: logs db
    checkMonitoringDB = IBISComponentFactory.createCheckBox(getLangString(BACKUP_EXTENDED_MONITORING_DB)).withName("CheckMonitoringDB");
    checkMonitoringDB.setToolTipText(getLangString(BACKUP_EXTENDED_MONITORING_DB));

    //check box: global repository
    checkRepository = IBISComponentFactory.createCheckBox(getLangString("BackupExtendedRepositoryGlobal")).withName("CheckRepository");

    //check box: running and waiting tasks
    checkTasks = IBISComponentFactory.createCheckBox("Tasks & Waitings").withName("CheckTasks");
    // The listener reads checkMonitoringDB when it is constructed, so that check box must already
    // exist at this point.
    checkTasks.addActionListener(new TaskCheckBoxListener());

    //check box: version history db
    versionHistoryCheckBox = IBISComponentFactory.createCheckBox(getLangString("BackupExtendedVersionHistoryDB")).withName("CheckVersionHistory");

    //check box: AS4 data db
    as4DataCheckBox = IBISComponentFactory.createCheckBox(getLangString("BackupExtendedAS4Data")).withName("CheckAS4Data");

    // create a panel and display the 5 check boxes
    backupExtended = new DialogGroupPanel(getLangString("BackupExtended"));
    backupExtended.addAsRow(InfoButtonWithBalloonTip.groupComponentWithInfoButton(checkRepository, getLangString("BackUp.Export.Repository.Message")));
    backupExtended.addAsRow(InfoButtonWithBalloonTip.groupComponentWithInfoButton(as4DataCheckBox, getLangString("BackUp.Export.as4Data.Message")));
    backupExtended.addAsRow(InfoButtonWithBalloonTip.groupComponentWithInfoButton(checkTasks, getLangString("BackUp.Export.Task.Message")));
    backupExtended.addAsRow(InfoButtonWithBalloonTip.groupComponentWithInfoButton(checkMonitoringDB, getLangString("BackUp.Export.Monitoring.Message")));
    backupExtended.addAsRow(InfoButtonWithBalloonTip.groupComponentWithInfoButton(versionHistoryCheckBox, getLangString("BackUp.Export.VersionHistory.Message")));
    return backupExtended;
  }

  /**
   * Called by the listener which observes the 3 levels.
   * Enables the user tree.
   */
  private void userSelected() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("userSelected: ");
    }
    treeUser.setEnabled(true);
    // The tasks selection is remembered so that systemSelected can restore it. setSelected fires
    // no ActionEvent, so TaskCheckBoxListener does not react to this change.
    oldBackupTasksSelection = checkTasks.isSelected();
    checkTasks.setSelected(false);
    setEnabledExtended("User");
  }

  /**
   * Called by the listener which observes the 3 levels.
   * Disables the user tree.
   */
  private void systemSelected() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("systemSelected: ");
    }
    treeUser.setEnabled(false);
    // This restores the value saved by the last userSelected, or true if userSelected never ran.
    checkTasks.setSelected(oldBackupTasksSelection);
    setEnabledExtended(SYSTEM);
  }
  /**
   * Called by the listener which observes the 3 levels.
   * Disables the user tree.
   */
  private void allSelected() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("allSelected: ");
    }
    treeUser.setEnabled(false);
  }

  /**
   * Called when "User" or "System" is selected;
   * sets the enabled aspect of the backup extended areas
   */
  private void setEnabledExtended(String backupLevel) {
    if (backupLevel.equalsIgnoreCase("User")) {
      // radioUser:  activate backup extended areas 
      checkMonitoringDB.setEnabled(true);
      checkMonitoringDB.setText(getLangString("BackupExtendedMonitoringDBUser"));
      checkMonitoringDB.setToolTipText(getLangString("BackupExtendedMonitoringDBUser"));
      checkRepository.setEnabled(true);
      checkRepository.setText(getLangString("BackupExtendedRepositoryUser"));
      checkTasks.setEnabled(true);
      versionHistoryCheckBox.setEnabled(true);
      as4DataCheckBox.setEnabled(true);
      backupExtended.setTitle(getLangString("BackupExtendedUser"));
    }
    if (backupLevel.equalsIgnoreCase(SYSTEM)) {
      // radioSystem: activate backup extended areas 
      checkMonitoringDB.setEnabled(true);
      checkMonitoringDB.setText(getLangString(BACKUP_EXTENDED_MONITORING_DB));
      checkMonitoringDB.setToolTipText(getLangString(BACKUP_EXTENDED_MONITORING_DB));
      checkRepository.setEnabled(true);
      checkRepository.setText(getLangString("BackupExtendedRepositoryGlobal"));
      checkTasks.setEnabled(true);
      versionHistoryCheckBox.setEnabled(true);
      as4DataCheckBox.setEnabled(true);
      backupExtended.setTitle(getLangString("BackupExtended"));
    }
  }

  /**
   * creates the tree model for the user and user groups tree.
   */
  private UserTreeModel getUserTreeModel() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setUserTree: ");
    }
    try {
      I_IBISClientInterface client = IBISClient.getInstance();
      String xml = client.getIBISProperty(CurrentUser.getName(), "BackupInfo");

      Document document = XmlUtil.getDocument(new StringReader(xml));
      return new UserTreeModel(document);
    } catch (Exception ex) {
      Tracer.error("setUserTree: ", ex);
      return null;
    }
  }

  /**
   * sets the output stream check box from the "UseReference" property.
   */
  @Override
  public void prepareComponents() {
    // The default true for "UseReference" leaves the output-stream box unchecked. The box stores
    // the inverse of the property.
    saveToOutputStream.setSelected(!getModel().getBoolProperty("UseReference", true));
  }

  /**
   * Displays the properties of BackupConnector which are relevant for mode edit
   * super method not called
   */
  @Override
  public void prepareElementsForModeEdit() {
    // setFields runs both for editing and for a new connector. Missing properties fall back to the
    // defaults in setFields.
    setFields();
  }

  /**
   * Displays the properties of BackupConnector which are relevant for mode new
   * super method not called
   */
  @Override
  public void prepareElementsForModeNew() {
    setFields();
  }

  /**
   * Displays the properties of BackupConnector which are relevant for mode view + all main elements disabled
   */
  @Override
  public void prepareElementsForModeView() {
    // The fields are filled first and the superclass call follows afterwards.
    setFields();
    super.prepareElementsForModeView();
  }

  /**
   * Sets all main fields and points the properties to the gui
   */
  private void setFields() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setFields()");
    }

    // file name
    if (getModel().containsProperty(Property.BACKUP_FILE_NAME)) {
      String backupFileName = getModel().getProperty(Property.BACKUP_FILE_NAME);
      if (!backupFileName.trim().toUpperCase().endsWith(".ZIP")) {
        backupFileName = backupFileName + ".zip";
      }
      textFileName.setText(backupFileName);
    }

    // radio buttons: for the 3 selection levels
    String property;
    // A missing level keeps the default radioUser selection. Any unrecognised value is treated as
    // "User".
    if ((property = getModel().getProperty(Property.BACKUP_LEVEL)) != null) {
      if (property.equals("All")) {
        radioAll.setSelected(true);
        allSelected();
      } else {
        if (property.equals(SYSTEM)) {
          radioSystem.setSelected(true);
          systemSelected();
        } else {
          radioUser.setSelected(true);
          userSelected();
        }
      }
    } else {
      userSelected();
    }

    // Selection only succeeds where the stored names still match nodes in the currently loaded
    // tree.
    if (getModel().containsProperty(BACKUP_USERS_OR_USER_GROUPS)) {
      String userAndGroups = getModel().getProperty(BACKUP_USERS_OR_USER_GROUPS);
      setSelectedNodes(treeUser, userAndGroups);
    }

    // Check boxes: set checkBox to selected, if the property equals "TRUE"
    //              if the property is empty, it is set to default.
    checkMonitoringDB.setSelected(getModel().getProperty(Property.MONITORING_DB, DEFAULT_VALUE_FALSE).equalsIgnoreCase(DEFAULT_VALUE_TRUE));

    checkRepository.setSelected(getModel().getProperty(Property.REPOSITORY, DEFAULT_VALUE_FALSE).equalsIgnoreCase(DEFAULT_VALUE_TRUE));

    checkTasks.setSelected(getModel().getProperty(Property.TASKS, DEFAULT_VALUE_FALSE).equalsIgnoreCase(DEFAULT_VALUE_TRUE));

    versionHistoryCheckBox.setSelected(getModel().getProperty(Property.VERSION_HISTORY, DEFAULT_VALUE_FALSE).equalsIgnoreCase(DEFAULT_VALUE_TRUE));

    as4DataCheckBox.setSelected(getModel().getProperty(Property.AS4_DATA, DEFAULT_VALUE_TRUE).equalsIgnoreCase(DEFAULT_VALUE_TRUE));
  }

  /**
   * set the node, with the names in the property.
   */
  private void setSelectedNodes(JTree tree, String userAndGroups) {

    HashSet<String> set = parseUsersAndGroupString(userAndGroups);

    ArrayList<TreePath> paths = new ArrayList<>();
    UserTreeModel userTreeModel = (UserTreeModel) tree.getModel();
    UserTreeNode rootNode = (UserTreeNode) userTreeModel.getRoot();
    setSelectedNode(userTreeModel, set, paths, rootNode);
    if (!paths.isEmpty()) {
      tree.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
    }
  }

  /**
   * Recursively collects the paths of all nodes below treeNode whose names are in the set.
   */
  private void setSelectedNode(UserTreeModel userTreeModel, HashSet<String> set, ArrayList<TreePath> paths, TreeNode treeNode) {
    Enumeration<TreeNode> childs = (Enumeration<TreeNode>) treeNode.children();
    while (childs.hasMoreElements()) {
      TreeNode childNode = childs.nextElement();
      if (set.contains(childNode.toString().trim())) {
        TreeNode[] treeNodesFromRoot = userTreeModel.getPathToRoot(childNode);
        paths.add(new TreePath(treeNodesFromRoot));
      }
      // Leaves are not descended into. Only group nodes are searched further.
      if (!childNode.isLeaf()) {
        setSelectedNode(userTreeModel, set, paths, childNode);
      }
    }
  }

  /*
  * parse the String and add the names to the HashSet.
  */
  private HashSet<String> parseUsersAndGroupString(String userAndGroups) {
    HashSet<String> set = new HashSet<>();
    StringTokenizer stok = new StringTokenizer(userAndGroups, "@@@");

    while (stok.hasMoreTokens()) {
      set.add(stok.nextToken());
    }
    return set;
  }

  /**
   * Checks the input data. A filename is always need.
   * If the User Group is chosen (not System) at least one user or one user group must be selected
   *
   * @return all validate errors
   */
  @Override
  public WizardErrors validatePanel() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("validatePanel: ");
    }
    // Checks that fail add entries here. An empty result means the panel is valid.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    // validate the filename
    String fileName = textFileName.getText();
    // Only the exact empty string is reported. Null and whitespace-only names pass this check.
    validateEmptyFileName(errors, fileName);

    // validate the user tree
    if (radioUser.isSelected()) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validatePanel: radioUser isSelected");
      }
      // users is computed only here, so savePanel stores the selection from the most recent
      // validation. Validation must run before saving.
      users = "";
      if (treeUser.isSelectionEmpty()) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("validatePanel: nothing selected");
        }
        errors.addError(getLangString("BackupConnectorNothingSelected"));
      } else {
        TreePath[] pathes = treeUser.getSelectionPaths();
        StringBuilder usersBuffer = new StringBuilder();
        // if the root node is selected then mark it by BackupAll
        validateSelectedNodeIsRoot(pathes, usersBuffer);
        // If only the root was selected, users stays "" and radioAll takes over the level.
        if (usersBuffer.length() > 0) {
          users = usersBuffer.toString();
        }
      }
    }

    // validate the Task Checkbox
    if (checkTasks.isSelected() && !checkMonitoringDB.isSelected()) {
      errors.addError(getLangString("BackupConnectorSelectedTaskWithoutLogsDB"));
    }
    return errors;
  }

  /**
   * if the root node is selected then mark it by BackupAll
   */
  private void validateSelectedNodeIsRoot(TreePath[] pathes, StringBuilder usersBuffer) {
    if (pathes != null) {
      for (TreePath path: pathes) {
        UserTreeNode node = (UserTreeNode) path.getLastPathComponent();
        if (node.getParent() == null) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("validatePanel: root node is selected");
          }
          radioAll.setSelected(true);
          break;
        }
        usersBuffer.append(node.toString().trim());
        usersBuffer.append("@@@");
      }
    }
  }

  /**
   * Validate if the filename have text
   */
  private void validateEmptyFileName(WizardErrors errors, String fileName) {
    if (fileName != null && fileName.isEmpty()) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validatePanel: file name empty");
      }
      errors.addError(getLangString("BackupConnectorFileNameEmpty"), textFileName);
    }
  }

  /**
   * Saves all Panel Inputs from the GUI to the Properties of the connector
   */
  @Override
  public void savePanel() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("savePanel: ");
    }

    // set property: do not save data as file reference when stream should be used.
    getModel().setProperty("UseReference", !saveToOutputStream.isSelected());

    // set property: filename
    String backupFileName = textFileName.getText();
    // An empty name would be saved as ".zip". validatePanel reports the empty name first.
    if (!backupFileName.trim().toUpperCase().endsWith(".ZIP")) {
      backupFileName = backupFileName + ".zip";
    }
    getModel().setProperty(Property.BACKUP_FILE_NAME, backupFileName);

    // set property: on and off for the 5 check boxes
    getModel().setProperty(Property.MONITORING_DB, checkMonitoringDB.isSelected());
    getModel().setProperty(Property.REPOSITORY, checkRepository.isSelected());
    getModel().setProperty(Property.TASKS, checkTasks.isSelected());
    getModel().setProperty(Property.VERSION_HISTORY, versionHistoryCheckBox.isSelected());
    getModel().setProperty(Property.AS4_DATA, as4DataCheckBox.isSelected());

    // set property: which radio button is set
    if (radioAll.isSelected()) {
      getModel().setProperty(Property.BACKUP_LEVEL, "All");
    } else {
      if (radioSystem.isSelected()) {
        getModel().setProperty(Property.BACKUP_LEVEL, SYSTEM);
      } else {
        getModel().setProperty(Property.BACKUP_LEVEL, "User");
        // set property: Users and Groups which selected
        getModel().setProperty(BACKUP_USERS_OR_USER_GROUPS, users);
      }
    }
  }

  /**
   * {@link ActionListener} for task check box.
   * The <b>Task check box</b> restricts to choice of the related <b>monitoring db</b> checkbox.
   * If the task check box is selected, the monitoring db check box is remembered, selected and disabled;
   * otherwise it is enabled again and set back to checkMonitoringDbSelected.
   */
  private class TaskCheckBoxListener implements ActionListener {

    // field to backup the actual value of the monitoring db check box
    boolean checkMonitoringDbSelected = checkMonitoringDB.isSelected();

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
      boolean actionPerformedOnTaskCheckbox = Objects.equals(actionEvent.getSource(), checkTasks);
      // Only clicks on the tasks box reach this listener. Programmatic setSelected calls fire no
      // ActionEvent.
      if (actionPerformedOnTaskCheckbox) {
        if (checkTasks.isSelected()) {
          checkMonitoringDB.setEnabled(false);
          checkMonitoringDbSelected = checkMonitoringDB.isSelected();
          checkMonitoringDB.setSelected(true);
        } else {
          checkMonitoringDB.setEnabled(true);
          checkMonitoringDB.setSelected(checkMonitoringDbSelected);
        }
      }
    }
  }
}
