/*
 * A wizard page that lets the user tick Task Generator modules in a checkbox tree and choose the
 * export file. initializePanel builds the tree and the file field, and every later method uses
 * them, so it must run first. prepareComponents ticks the preselected module names and expands the
 * tree. validatePanel requires at least one ticked module and a valid file. savePanel encodes the
 * ticked modules and their owners into an "@@@"-delimited string, asks the server which languages
 * those modules use, merges them with the configured languages and stores the module string, the
 * language list and the file in the wizard model for the next page and for the finish step.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeModel;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeNode;

public class ChooseTaskModulesPanel extends DefaultWizardBasePanel
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(ChooseTaskModulesPanel.class);

  /**
   * Model keys that ExportTaskLabelsWizard.finishWizard reads back.
   */
  public final static String PROPERTY_KEY_EXPORTFILE = "export_file";
  public final static String PROPERTY_KEY_TASKMODULES = "task_modules";

  /**
   * May be null, in which case nothing is preselected; the names are looked up in the tree in
   * prepareComponents.
   */
  private List<String> fPreselectedModules;

  private TaskModulesTree fTaskModulesTree;
  private FileField fFileField;

  public ChooseTaskModulesPanel(String title, List<String> preselectedModules)
  {
    setTitle(title); 
    this.fPreselectedModules = preselectedModules;
  }

  private Component createChooseFilePanel()
  {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("ExportTaskTexts.Panel.TaskTextFile")); //$NON-NLS-1$

    fFileField = new FileField(getLangString("File") + ":", 1); //$NON-NLS-1$ //$NON-NLS-2$
    fFileField.setFileChooserDialogTitle(getLangString("ExportTaskTexts.FileChooserTitle")); //$NON-NLS-1$
    // Proposes a default file name that the user can change.
    fFileField.setFileName("TasktextsExport.xls");

    panel.addAsRow(fFileField);

    return panel;
  }

  /**
   * create and return a panel with the TaskModulesTree
   */
  private Component createModuleTreePanel()
  {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("ExportTaskTexts.Panel.TaskModules"),
        new BorderLayout(5, 5)); //$NON-NLS-1$ 

    // Filters the folders the tree loads: a module folder is added only if its owner is the
    // current user, the current group or the current super group, and the user holds the matching
    // export right. All other folders are dropped without notice. The user is checked first, so a
    // set user name that is not the current user still falls through to the group checks.
    fTaskModulesTree = new TaskModulesTree() {
      @Override
      public void addModuleTreeNodes(String user, String userGroup, ArrayList<ModuleData> moduleDatas)
      {
        if (StringUtil.isSet(user) && user.equals(CurrentUser.getName()) && CurrentUser.hasUseRight("export_modules_from_userdirectory")) { //$NON-NLS-1$
          super.addModuleTreeNodes(user, userGroup, moduleDatas);
        } else if (StringUtil.isSet(userGroup) && userGroup.equals(CurrentUser.getGroup()) && CurrentUser.hasUseRight("export_modules_from_groupdirectory")) { //$NON-NLS-1$
          super.addModuleTreeNodes(user, userGroup, moduleDatas);
        } else if (StringUtil.isSet(userGroup) && userGroup.equals(CurrentUser.getSuperGroup()) && CurrentUser.hasUseRight("export_modules_from_supergroupdirectory")) { //$NON-NLS-1$
          super.addModuleTreeNodes(user, userGroup, moduleDatas);
        }
      }
    };

    JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(fTaskModulesTree);

    panel.add(scrollPane, BorderLayout.CENTER);

    return panel;
  }

  @Override
  public String getDescription()
  {
    return getLangString("ExportTaskTexts.SelectTaskModules.description"); //$NON-NLS-1$
  }

  /**
   * returns all TreeNodes from the TaskModulesTree that are marked as
   * "isSelected=true"
   */
  public ArrayList<ModuleTreeNode> getSelectedTaskModuleTreeNodes()
  {
    // Walks the whole tree breadth-first, so shallower modules come before deeper ones, and keeps
    // only ticked module nodes, never directories.
    ArrayList<ModuleTreeNode> result = new ArrayList<ModuleTreeNode>();
    // iterate over the TreeModell
    ModuleTreeModel treeModel = (ModuleTreeModel) fTaskModulesTree.getTreeModel();
    ModuleTreeNode rootNode = (ModuleTreeNode) treeModel.getRoot();
    Enumeration<TreeNode> enumeration = rootNode.breadthFirstEnumeration();
    while (enumeration.hasMoreElements()) {
      ModuleTreeNode node = (ModuleTreeNode) enumeration.nextElement();
      // ignore directories
      if (node.isModule()) {
        if (node.isSelected()) {
          result.add(node);
        }
      }
    }
    return result;
  }

  @Override
  protected void initializePanel()
  {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.add(createModuleTreePanel(), BorderLayout.CENTER);
    panel.add(createChooseFilePanel(), BorderLayout.SOUTH);

    addCentered(panel);
  }

  @Override
  protected void prepareComponents()
  {
    if (fPreselectedModules != null) {
      for (String preselectModuleName : fPreselectedModules) {
        // Names with no matching node are skipped without an error.
        ModuleTreeNode preselectModuleTreeNode = fTaskModulesTree.getModuleTreeNode(preselectModuleName, null);
        if (preselectModuleTreeNode != null) {
          preselectModuleTreeNode.setSelected(true);
        }
      }
    }
    // Expands the tree so that preselected nodes deep in the tree are visible.
    fTaskModulesTree.expandAll();
  }

  /**
   * Keep the data of this panel
   */
  @Override
  public void savePanel()
  {
    ArrayList<ModuleTreeNode> selectedTaskModuleTreeNodes = getSelectedTaskModuleTreeNodes();
    // Each module adds a "module:" entry followed by one owner entry: "user:" for a user, "group:"
    // for both a group and a super group. Example: module A owned by user u1 and module B owned by
    // group g give "@@@module:A@@@user:u1@@@module:B@@@group:g@@@".
    List<String> taskModuleList = new Vector<String>();
    for (ModuleTreeNode taskModuleTreeNode : selectedTaskModuleTreeNodes) {
      taskModuleList.add("module:" + taskModuleTreeNode.getModuleData().getModuleName());
      WorkflowAndModuleOwner taskModuleOwner = taskModuleTreeNode.getOwner();
      if (taskModuleOwner.isUser()) {
        taskModuleList.add("user:" + taskModuleTreeNode.getUser());
      } else if (taskModuleOwner.isUserGroup()) {
        taskModuleList.add("group:" + taskModuleTreeNode.getUserGroup());
      } else if (taskModuleOwner.isSuperUserGroup()) {
        taskModuleList.add("group:" + taskModuleTreeNode.getUserGroup());
      }
    }
    // The property is stored before the server call, so it stays set even if that call fails.
    String taskModuleProperty = "@@@" + StringUtil.implode("@@@", taskModuleList) + "@@@";
    getModel().setProperty(PROPERTY_KEY_TASKMODULES, taskModuleProperty);
    
    try {
      String serverResult = IBISClient.getInstance().getObject(CurrentUser.getName(),
        "taskmodules_used_languages", taskModuleProperty);
      // Strips the brackets, spaces, dots and every "label" substring before splitting on commas.
      // Example: "[label.de, label.en]" becomes "de,en", which gives de and en.
      serverResult = StringUtil.replace(serverResult, "[", "");
      serverResult = StringUtil.replace(serverResult, "]", "");
      serverResult = StringUtil.replace(serverResult, " ", "");
      serverResult = StringUtil.replace(serverResult, "label", "");
      serverResult = StringUtil.replace(serverResult, ".", "");
      List<String> usedLanguagesInTaskModules = StringUtil.deserializeList(serverResult, ',');

      // The configured languages come first, in their order. Server languages are appended only if
      // they are not already present, so configured de,en plus server en,fr give "de,en,fr".
      final String[] isLangArray = ServerConfiguration.getProperty(ServerConfiguration.Languages)
          .getLanguages();
      ArrayList<String> isLanguages;
      if (isLangArray != null && isLangArray.length > 0) {
        isLanguages = new ArrayList<String>(Arrays.asList(ServerConfiguration
            .getProperty(ServerConfiguration.Languages).getLanguages()));
      } else {
        isLanguages = new ArrayList<String>();
      }
      for (String lang : usedLanguagesInTaskModules) {
        if (!isLanguages.contains(lang)) isLanguages.add(lang);
      }
      getModel().setProperty("Languages", StringUtil.serializeList(isLanguages, ','));
    }
    catch (VelnonexException e) {
      Tracer.error("savePanel()", e);
    }
    
    // Stored outside the try block, so the file is kept even when the language lookup fails.
    getModel().setProperty(PROPERTY_KEY_EXPORTFILE, fFileField.getFile());
  }

  @Override
  public void setNextPanel()
  {
    // The module page is always followed by the language page.
    getSequenceManager().setNext(ExportTaskLabelsWizard.PANEL_CHOOSE_TASK_MODULES,
        ExportTaskLabelsWizard.PANEL_SET_LANGUAGES);
  }

  @Override
  public WizardErrors validatePanel()
  {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput")); //$NON-NLS-1$

    ArrayList<ModuleTreeNode> selectedTaskModuleTreeNodes = getSelectedTaskModuleTreeNodes();
    // Returns early, so the file field is checked only once a module is ticked.
    if (selectedTaskModuleTreeNodes.isEmpty()) {
      errors.addError(getLangString("ExportTaskTexts.SelectTaskModules.errorNoSelection"), fTaskModulesTree); //$NON-NLS-1$
      return errors;
    }

    return fFileField.validateFileFieldWizardErrors();
  }
}
