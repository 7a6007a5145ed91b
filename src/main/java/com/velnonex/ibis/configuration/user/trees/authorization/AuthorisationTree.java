/*
 * Shows every use right of the product as a check-box tree grouped by tool, and lets a role's
 * rights be displayed, edited and read back. loadTree clears the model and calls buildTree, which
 * resets AuthorisationTreeNodeFactory and then adds fixed subtrees; most rights are added only
 * when the profile engine reports them as available. Plug-in names and System Administrator rights
 * that did not get a node along the way go into the Plugins and Miscellaneous groups.
 * updateRolePermissions and applyRolePermissions walk the factory's nodes to set their check state
 * from a role's rights, and getUseAuthorisations collects the checked identifiers. loadTree must
 * run before either permission method, because both use the two group fields it sets.
 */
package com.velnonex.ibis.configuration.user.trees.authorization;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.trees.BaseCheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTree;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * Builds its content from the profile engine, the plug-in manager and the tool profiles, and
 * exchanges role rights as collections of identifier strings.
 */
public class AuthorisationTree extends CheckBoxTree {

  /*
   * Member variables
   *
   */
  private AuthorisationTreeNode myPluginNode;
  /**
   * Group node for System Administrator rights that no other subtree covers. It is null until
   * loadTree has run, and both permission methods dereference it without a check.
   */
  private AuthorisationTreeNode myMiscNode;
  /**
   * Role last passed to updateRolePermissions. applyRolePermissions does not change it.
   */
  private String myRole;
  /*
   * Constructors
   *
   */

  public AuthorisationTree() {
    super(false, false, false);

    // The custom renderer reads AuthorisationTreeNode state, so it expects the nodes this model is
    // filled with.
    setTreeModel(new AuthorisationTreeModel());
    setCellRenderer(new AuthorisationTreeCellRenderer());
  }

  /*
   * Public Methods
   *
   */

  public void loadTree() {
    // The old nodes are removed first so that subtrees are not appended twice. reload afterwards
    // makes the JTree pick up the rebuilt structure in one step.
    getTreeModel().deleteAllNodes();
    buildTree();
    getTreeModel().reload();
  }

  private void buildTree() {

    // Reset before any node is created, because containsRight and getAuthorisationTreeNodes are
    // consulted later for this build's nodes.
    AuthorisationTreeNodeFactory.reset();

    // ////////////Modelling Tools/////////////////////////

    addDesignerSubTree();

    // ///////////Module Management Tools//////////////////

    addModuleEditorSubTree();

    // ///////////Repository Tools/////////////////////////////////
    addRepositorySubTree();

    // ///////////Versioning //////////////////////////////////////
    if (CurrentUser.hasVersioningLicensed()) {
      // Without the licence no versioning nodes exist. Versioning rights held by System
      // Administrator can then surface under Miscellaneous, which lists any of its rights that
      // have no node.
      addVersioningSubTree();
    }

    // ///////////BPM Rules Tools//////////////////////////////////

    addBpmRulesSubTree();

    // ///////////Monitoring Tools/////////////////////////

    addMonitoringSubTree();

    // ///////////Configuration Tools/////////////////////////

    addConfigurationSubTree();

    // ///////////Report Generator Tools/////////////////////////

    addReportGeneratorSubTree();
    
    // ///////////Plugin Manager Tools/////////////////////////

    AuthorisationTreeNode pluginSubTree = getPluginSubTree();
    
    // ///////////Miscellaneous Rights/////////////////////////

    addMiscellaneousSubTree();
    
    // add plug-in subtree
    appendNode(getRootNode(), pluginSubTree);
  }

  /**
   * Creates the Plugins group and sets myPluginNode, adding one node per plug-in name that has no
   * node yet, labelled with the name itself. Unlike the other builders it does not append the
   * group; buildTree does that as the last step. Building it before the Miscellaneous group means
   * plug-in names already have nodes when System Administrator rights are filtered, so they are
   * not listed twice.
   */
  private AuthorisationTreeNode getPluginSubTree() {
    myPluginNode = AuthorisationTreeNodeFactory.getInstance("Plugins");
    List<String> missingPlugins = getMissingRights(PluginManager.getInstance().getPluginNames());

    if (!missingPlugins.isEmpty()) {
      for (String pluginName : missingPlugins) {
        appendNode(myPluginNode, AuthorisationTreeNodeFactory.getInstance(pluginName, pluginName));
      }
    }
    return myPluginNode;
  }

  /**
   * Lists System Administrator rights that no earlier subtree created, sorted case-insensitively.
   * It runs after every fixed subtree so that only leftovers remain. The group is appended even
   * when it has no children.
   */
  private void addMiscellaneousSubTree() {
    myMiscNode = AuthorisationTreeNodeFactory.getInstance("MiscellaneousRights");
    List<String> miscRights = getMissingRights(BasePanel.getProfileEngine().getUseRights("System Administrator"));

    if (!miscRights.isEmpty()) {
      Collections.sort(miscRights, String.CASE_INSENSITIVE_ORDER);
      for (String miscRightName : miscRights) {
        appendNode(myMiscNode, AuthorisationTreeNodeFactory.getInstance(miscRightName));
      }
    }

    appendNode(myMiscNode);
  }

  /**
   * Keeps the rights for which the factory has no node yet and sorts them case-insensitively. For
   * example, ["beta", "Alpha", "gamma"] with a node already built for "gamma" gives ["Alpha",
   * "beta"]. The result depends on how many nodes were created before the call.
   */
  private List<String> getMissingRights(Collection<String> rightList) {
    List<String> missingRightList = new Vector<String>();
    for (String right : rightList) {
      if (!AuthorisationTreeNodeFactory.containsRight(right)) {
        missingRightList.add(right);
      }
    }
    
    Collections.sort(missingRightList, String.CASE_INSENSITIVE_ORDER);
    return missingRightList;
  }

  /**
   * Edit and export rights hang under their view right. If a view right is unavailable,
   * addIfRightIsAvailable returns null, and the two following calls get a null parent and add
   * nothing. An edit right therefore never appears without its view right.
   */
  private void addReportGeneratorSubTree() {
  AuthorisationTreeNode reportGenerator = AuthorisationTreeNodeFactory.getInstance("Report Generator");
  
  AuthorisationTreeNode userViewNode = addIfRightIsAvailable("reporting_view_userdirectory", reportGenerator);
  addIfRightIsAvailable("reporting_edit_userdirectory", userViewNode);
  addIfRightIsAvailable("reporting_export_from_userdirectory", userViewNode);
  
  AuthorisationTreeNode groupViewNode = addIfRightIsAvailable("reporting_view_groupdirectory", reportGenerator);
  addIfRightIsAvailable("reporting_edit_groupdirectory", groupViewNode);
  addIfRightIsAvailable("reporting_export_from_groupdirectory", groupViewNode);
  
  AuthorisationTreeNode viewSuperGroupNode = addIfRightIsAvailable("reporting_view_supergroupdirectory",
      reportGenerator);
  addIfRightIsAvailable("reporting_edit_supergroupdirectory", viewSuperGroupNode);
  addIfRightIsAvailable("reporting_export_from_supergroupdirectory", viewSuperGroupNode);
  
  appendNode(reportGenerator);
  
  }

  /**
   * These children are added unconditionally rather than through addIfRightIsAvailable, so they
   * appear whatever the profile engine reports. The group label is localized.
   */
  private void addConfigurationSubTree() {
    AuthorisationTreeNode config = AuthorisationTreeNodeFactory.getInstance("Configuration",
        BasePanel.getLangString("ConfigurationManager"));
    config.add(AuthorisationTreeNodeFactory.getInstance("User Manager"));
    config.add(AuthorisationTreeNodeFactory.getInstance("Application Profile"));
    config.add(AuthorisationTreeNodeFactory.getInstance("diagram_profile_editor"));
    config.add(AuthorisationTreeNodeFactory.getInstance("edi_rule_management"));
    config.add(AuthorisationTreeNodeFactory.getInstance("Metadata Manager"));
    config.add(AuthorisationTreeNodeFactory.getInstance("Plugin Manager", "Plug-in Manager"));

    appendNode(config);
  }

  /**
   * All monitoring rights are added unconditionally, in this fixed display order.
   */
  private void addMonitoringSubTree() {
    AuthorisationTreeNode monitoring = AuthorisationTreeNodeFactory.getInstance("Monitoring");
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("Audit Log"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("Connection Manager"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("Process Data Logger"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("Queue Manager"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("Scheduler Manager"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("System Log"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("Server Trace Log"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("Toolset Trace Log"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("Webservice Log"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("WebserviceManager"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("monitoring_in_groupdirectory"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("monitoring_in_supergroupdirectory"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("monitoring_display_only"));
    monitoring.add(AuthorisationTreeNodeFactory.getInstance("System Connections"));
    appendNode(monitoring);
  }

  /**
   * Single unconditional child under its own group.
   */
  private void addBpmRulesSubTree() {
    AuthorisationTreeNode bpmRules = AuthorisationTreeNodeFactory.getInstance("BPM Rules");

    bpmRules.add(AuthorisationTreeNodeFactory.getInstance("bpm_rules_manage_in_toolset"));
    appendNode(bpmRules);
  }

  /**
   * The global directory node is always present, while its children and all other entries depend
   * on availability. Each deploy_to right is attached to the repository node rather than the view
   * node, so it can appear even when the matching view right is absent.
   */
  private void addRepositorySubTree() {
    AuthorisationTreeNode repository = AuthorisationTreeNodeFactory.getInstance("Repository");

    AuthorisationTreeNode globalDirectoryNode = AuthorisationTreeNodeFactory.getInstance("repository_global_directory");
    repository.add(globalDirectoryNode);
    addIfRightIsAvailable("repository_edit_global", globalDirectoryNode);
    addIfRightIsAvailable("repository_export_from_global", globalDirectoryNode);
    addIfRightIsAvailable("repository_deploy_from_global", globalDirectoryNode);
    addIfRightIsAvailable("repository_deploy_to_global", repository);
    
    AuthorisationTreeNode viewUserNode = addIfRightIsAvailable("repository_view_user", repository);
    addIfRightIsAvailable("repository_edit_user", viewUserNode);
    addIfRightIsAvailable("repository_export_from_user", viewUserNode);
    addIfRightIsAvailable("repository_deploy_from_user", viewUserNode);
    addIfRightIsAvailable("repository_deploy_to_user", repository);
    
    AuthorisationTreeNode viewGroupNode = addIfRightIsAvailable("repository_view_group", repository);
    addIfRightIsAvailable("repository_edit_group", viewGroupNode);
    addIfRightIsAvailable("repository_export_from_group", viewGroupNode);
    addIfRightIsAvailable("repository_deploy_from_group", viewGroupNode);
    addIfRightIsAvailable("repository_deploy_to_group", repository);
    
    AuthorisationTreeNode viewSuperGroupNode = addIfRightIsAvailable("repository_view_supergroup", repository);
    addIfRightIsAvailable("repository_edit_supergroup", viewSuperGroupNode);
    addIfRightIsAvailable("repository_export_from_supergroup", viewSuperGroupNode);
    addIfRightIsAvailable("repository_deploy_from_supergroup", viewSuperGroupNode);
    addIfRightIsAvailable("repository_deploy_to_supergroup", repository);
    addIfRightIsAvailable("repository_view_instant_messages_directory", repository);
    appendNode(repository);
  }

  /**
   * Same three-tier view/child layout as the repository. The group and supergroup tiers also carry
   * create and delete rights, and each deploy_to right sits directly under the module editor node.
   */
  private void addModuleEditorSubTree() {
    AuthorisationTreeNode moduleEditorNode = AuthorisationTreeNodeFactory.getInstance("Module Editor",
        BasePanel.getLangString("ModuleEditor"));
  
    AuthorisationTreeNode viewUserNode = addIfRightIsAvailable("view_modules_in_userdirectory", moduleEditorNode);
    addIfRightIsAvailable("edit_modules_in_userdirectory", viewUserNode);
    addIfRightIsAvailable("export_modules_from_userdirectory", viewUserNode);
    addIfRightIsAvailable("deploy_modules_from_userdirectory", viewUserNode);
    addIfRightIsAvailable("deploy_modules_to_userdirectory", moduleEditorNode);
    
    AuthorisationTreeNode viewGroupNode = addIfRightIsAvailable("view_modules_in_groupdirectory", moduleEditorNode);
    addIfRightIsAvailable("create_modules_in_groupdirectory", viewGroupNode);
    addIfRightIsAvailable("edit_modules_in_groupdirectory", viewGroupNode);
    addIfRightIsAvailable("delete_modules_in_groupdirectory", viewGroupNode);
    addIfRightIsAvailable("export_modules_from_groupdirectory", viewGroupNode);
    addIfRightIsAvailable("deploy_modules_from_groupdirectory", viewGroupNode);
    addIfRightIsAvailable("deploy_modules_to_groupdirectory", moduleEditorNode);
    
    AuthorisationTreeNode viewSuperGroupNode = addIfRightIsAvailable("view_modules_in_supergroupdirectory",
        moduleEditorNode);
    addIfRightIsAvailable("create_modules_in_supergroupdirectory", viewSuperGroupNode);
    addIfRightIsAvailable("edit_modules_in_supergroupdirectory", viewSuperGroupNode);
    addIfRightIsAvailable("delete_modules_in_supergroupdirectory", viewSuperGroupNode);
    addIfRightIsAvailable("export_modules_from_supergroupdirectory", viewSuperGroupNode);
    addIfRightIsAvailable("deploy_modules_from_supergroupdirectory", viewSuperGroupNode);
    addIfRightIsAvailable("deploy_modules_to_supergroupdirectory", moduleEditorNode);
  
    appendNode(moduleEditorNode);
  }

  /**
   * Adds the six diagram subtrees in a fixed order, then three standalone rights directly under
   * Designer.
   */
  private void addDesignerSubTree() {
    AuthorisationTreeNode designer = AuthorisationTreeNodeFactory.getInstance("Designer");

    addResourceDesignerSubTree(designer);
    addBPDDesignerSubTree(designer);
    addOrganigramDesignerSubTree(designer);
    addProcessMapDesignerSubTree(designer);
    addSystemDesignerSubTree(designer);
    addTWFDesignerSubTree(designer);
    
    // Uses the three-argument overload to give the right a localized label that differs from its
    // key.
    addIfRightIsAvailable("unlock_checkout_diagram",
        BasePanel.getLangString("UnlockDiagramAndModule.Action.Right"), designer);
    addIfRightIsAvailable("save_format_as_standard_on_server", designer);
    addIfRightIsAvailable("Unit Tests", designer);

    appendNode(designer);
  }

  /**
   * Technical workflows get the access entries and a test-mode right, but no tool profile entries.
   */
  private void addTWFDesignerSubTree(AuthorisationTreeNode designer) {
    AuthorisationTreeNode twfNode = AuthorisationTreeNodeFactory.getInstance("Technical Workflows",
        BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_TECHNICAL_WORKFLOWS));
    addDiagramAccessEntries("technical", twfNode);
    addIfRightIsAvailable("run_technical_testmode", twfNode);
    appendNode(designer, twfNode);
  }

  /**
   * Diagram subtrees share one pattern: directory access rights first, then one node per tool
   * profile of the matching type.
   */
  private void addSystemDesignerSubTree(AuthorisationTreeNode designer) {
    AuthorisationTreeNode systemDiagramNode = AuthorisationTreeNodeFactory
        .getInstance("System Diagram Designer", BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_SYSTEMDIAGRAMS));
    addDiagramAccessEntries("systemdiagram", systemDiagramNode);
    addToolProfileEntries("System Diagram Designer", systemDiagramNode);
    appendNode(designer, systemDiagramNode);
  }

  private void addProcessMapDesignerSubTree(AuthorisationTreeNode designer) {
    AuthorisationTreeNode processMapDiagramNode = AuthorisationTreeNodeFactory.getInstance("Process Maps",
        BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_PROCESSMAPS));
    addDiagramAccessEntries("processmap", processMapDiagramNode);
    addToolProfileEntries("Process Maps", processMapDiagramNode);
    appendNode(designer, processMapDiagramNode);
  }

  private void addOrganigramDesignerSubTree(AuthorisationTreeNode designer) {
    AuthorisationTreeNode organigramNode = AuthorisationTreeNodeFactory.getInstance("Organigram Designer",
        BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_ORGANIGRAMS));
    addDiagramAccessEntries("organigram", organigramNode);
    addToolProfileEntries("Organigram Designer", organigramNode);
    appendNode(designer, organigramNode);
  }

  private void addBPDDesignerSubTree(AuthorisationTreeNode designer) {
    AuthorisationTreeNode bpdNode = AuthorisationTreeNodeFactory.getInstance("BPD",
        BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_BPD));
    addDiagramAccessEntries("bpd", bpdNode);
    addToolProfileEntries("BPD", bpdNode);
    appendNode(designer, bpdNode);
  }

  /**
   * The right keys are generated from "constraintsdiagram", while tool profiles are looked up
   * under "Resource Diagram Designer".
   */
  private void addResourceDesignerSubTree(AuthorisationTreeNode designer) {
    AuthorisationTreeNode resourceDiagramNode = AuthorisationTreeNodeFactory.getInstance("Resource Diagram Designer",
        BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_RESOURCEDIAGRAMS));
    addDiagramAccessEntries("constraintsdiagram", resourceDiagramNode);
    addToolProfileEntries("Resource Diagram Designer", resourceDiagramNode);
    appendNode(designer, resourceDiagramNode);
  }

  /**
   * Right keys are derived from diagramType by the UserProfileRights helpers, while labels come
   * from the same language keys for every diagram type. Each designer therefore shows identical
   * labels over distinct keys. Children of a view right are dropped when that right is
   * unavailable, because their parent argument is then null.
   */
  private void addDiagramAccessEntries(String diagramType, AuthorisationTreeNode toNode) {
    
    AuthorisationTreeNode viewUserNode = addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForViewingUserWorkflow(diagramType),
        BasePanel.getLangString("view_workflows_in_userdirectory"), toNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForEditingUserWorkflow(diagramType),
        BasePanel.getLangString("edit_workflows_in_userdirectory"), viewUserNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForExportingUserWorkflow(diagramType),
        BasePanel.getLangString("export_workflows_from_userdirectory"), viewUserNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingUserWorkflow(diagramType),
        BasePanel.getLangString("deploy_workflows_from_userdirectory"), viewUserNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingWorkflowToUser(diagramType),
        BasePanel.getLangString("deploy_workflows_to_userdirectory"), toNode);
    
    
    AuthorisationTreeNode viewGroupNode = addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForViewingGroupWorkflow(diagramType),
        BasePanel.getLangString("view_workflows_in_groupdirectory"), toNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForCreatingGroupWorkflow(diagramType),
        BasePanel.getLangString("create_workflows_in_groupdirectory"), viewGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForEditingGroupWorkflow(diagramType),
        BasePanel.getLangString("edit_workflows_in_groupdirectory"), viewGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeletingGroupWorkflow(diagramType),
        BasePanel.getLangString("delete_workflows_in_groupdirectory"), viewGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForExportingGroupWorkflow(diagramType),
        BasePanel.getLangString("export_workflows_from_groupdirectory"), viewGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingGroupWorkflow(diagramType),
        BasePanel.getLangString("deploy_workflows_from_groupdirectory"), viewGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingWorkflowToGroup(diagramType),
        BasePanel.getLangString("deploy_workflows_to_groupdirectory"), toNode);
    
    AuthorisationTreeNode viewSuperGroupNode = addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForViewingSuperGroupWorkflow(diagramType),
        BasePanel.getLangString("view_workflows_in_supergroupdirectory"), toNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForCreatingSuperGroupWorkflow(diagramType),
        BasePanel.getLangString("create_workflows_in_supergroupdirectory"), viewSuperGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForEditingSuperGroupWorkflow(diagramType),
        BasePanel.getLangString("edit_workflows_in_supergroupdirectory"), viewSuperGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeletingSuperGroupWorkflow(diagramType),
        BasePanel.getLangString("delete_workflows_in_supergroupdirectory"), viewSuperGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForExportingSuperGroupWorkflow(diagramType),
        BasePanel.getLangString("export_workflows_from_supergroupdirectory"), viewSuperGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingSuperGroupWorkflow(diagramType),
        BasePanel.getLangString("deploy_workflows_from_supergroupdirectory"), viewSuperGroupNode);
    addIfRightIsAvailable(
        AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingWorkflowToSuperGroup(diagramType),
        BasePanel.getLangString("deploy_workflows_to_supergroupdirectory"), toNode);
  }

  /**
   * The three directory nodes are added even if none of their rights are available, so they can
   * appear empty.
   */
  private void addVersioningSubTree() {

    AuthorisationTreeNode versioning = AuthorisationTreeNodeFactory.getInstance("versioning_general");
    addVersioningAccessEntries("userdirectory", versioning);
    addVersioningAccessEntries("groupdirectory", versioning);
    addVersioningAccessEntries("supergroupdirectory", versioning);
    appendNode(versioning);
  }

  /**
   * Keys are the prefix plus the directory name: "tag_create_" + "groupdirectory" gives
   * "tag_create_groupdirectory". Labels are the localized prefixes, shared by all three
   * directories.
   */
  private void addVersioningAccessEntries(String directory, AuthorisationTreeNode toNode) {
    AuthorisationTreeNode directoryNode = AuthorisationTreeNodeFactory.getInstance(directory);
    addIfRightIsAvailable("tag_create_" + directory, BasePanel.getLangString("tag_create"), directoryNode);
    addIfRightIsAvailable("tag_delete_" + directory, BasePanel.getLangString("tag_delete"), directoryNode);
    addIfRightIsAvailable("tag_setasactive_" + directory, BasePanel.getLangString("tag_setasactive"), directoryNode);
    addIfRightIsAvailable("revision_" + directory, BasePanel.getLangString("revision"), directoryNode);
    addIfRightIsAvailable("tag_rename_" + directory, BasePanel.getLangString("tag_rename"), directoryNode);

    toNode.add(directoryNode);
  }

  /**
   * Tool profile nodes are added without an availability check. Their user object is replaced by
   * the ToolProfile itself, which getRightsIdentifierOfNode maps back to its identifier and
   * updateRolePermissions uses to recognize them. A null profile list adds nothing.
   */
  private void addToolProfileEntries(String toolProfilesType, AuthorisationTreeNode toNode) {
    List<ToolProfilesManager.ToolProfile> toolProfiles = ToolProfilesManager.getInstance().getProfiles(toolProfilesType);
    if (toolProfiles != null) {
      for (ToolProfilesManager.ToolProfile toolProfile : toolProfiles) {
        AuthorisationTreeNode toolProfileNode = AuthorisationTreeNodeFactory.getInstance(toolProfile.getIdentifier());
        toolProfileNode.setUserObject(toolProfile);
        toNode.add(toolProfileNode);
      }
    }
  }

  /**
   * Returns the new child, or null when the parent is null or the right is unavailable. Passing
   * that null on as a parent makes every dependent right vanish with its parent. This overload
   * reads the static BasePanel.myProfileEngine field rather than calling getProfileEngine().
   */
  private AuthorisationTreeNode addIfRightIsAvailable(String useRight, AuthorisationTreeNode parentTreeNode) {
    if (parentTreeNode != null && BasePanel.myProfileEngine.isAvailableRight(useRight)) {
      AuthorisationTreeNode child = AuthorisationTreeNodeFactory.getInstance(useRight);
      parentTreeNode.add(child);
      return child;
    } else {
      return null;
    }
  }

  /**
   * Same as the two-argument overload, but the node also carries an explicit display label.
   */
  private AuthorisationTreeNode addIfRightIsAvailable(String useRight, String labelText, AuthorisationTreeNode parentTreeNode) {
    if (parentTreeNode != null && BasePanel.myProfileEngine.isAvailableRight(useRight)) {
      AuthorisationTreeNode child = AuthorisationTreeNodeFactory.getInstance(useRight, labelText);
      parentTreeNode.add(child);
      return child;
    } else {
      return null;
    }
  }

  public String getRole() {
    return myRole;
  }

  /**
   * Returns the identifiers of all checked factory nodes. The HashSet drops duplicates, and the
   * cast assumes each checked node's identifier is a String.
   */
  public Set<String> getUseAuthorisations() {
    AuthorisationTreeNode[] authNodes = AuthorisationTreeNodeFactory.getAuthorisationTreeNodes();
    Set<String> rights = new HashSet<String>();

    for (AuthorisationTreeNode authNode : authNodes) {
      if (authNode.isSelected()) {
        rights.add((String) getRightsIdentifierOfNode(authNode));
      }
    }

    return rights;
  }

  /**
   * Three cases decide each node's state. For the localized UserRoles name everything is cleared
   * and locked. When the engine returns no rights collection, everything is cleared but editable.
   * Otherwise a node is checked if its identifier is in the role's rights. System Administrator is
   * locked, and its tool profile nodes are forced to checked. The Plugins and Miscellaneous groups
   * are then checked when any direct child is.
   */
  public void updateRolePermissions(String roleName) {
    myRole = roleName;

    Collection<String> rightsCollection = BasePanel.getProfileEngine().getUseRights(roleName);

    boolean miscNodeIsSelected = false;
    boolean pluginNodeIsSelected = false;
    // The role name is compared with the localized text, so this case matches only in the current
    // UI language.
    boolean isUserRoleRootNode = BasePanel.getLangString("UserRoles").equals(roleName);

    AuthorisationTreeNode[] rights = AuthorisationTreeNodeFactory.getAuthorisationTreeNodes();
    for (AuthorisationTreeNode right : rights) {
      if (isUserRoleRootNode) {
        right.setSelected(false);
        right.setEditable(false);
      } else if (rightsCollection == null) {
        right.setSelected(false);
        right.setEditable(true);
      } else {
        right.setSelected(rightsCollection.contains(getRightsIdentifierOfNode(right)));
        if ("System Administrator".equals(roleName)) {
          // Tool profile nodes count as granted to System Administrator even when its rights
          // collection omits them.
          if (right.getUserObject() instanceof ToolProfilesManager.ToolProfile) {
            right.setSelected(true);
          }
          right.setEditable(false);
        } else {
          right.setEditable(true);
        }
      }

      // Only direct children of the group count. The flag stops being re-evaluated once it turns
      // true.
      if (!miscNodeIsSelected && right.isSelected() && myMiscNode.equals(right.getParent())) {
        miscNodeIsSelected = true;
      }

      if (!pluginNodeIsSelected && right.isSelected() && myPluginNode.equals(right.getParent())) {
        pluginNodeIsSelected = true;
      }

      // Each node is reported as changed so the JTree repaints its check box.
      getTreeModel().nodeChanged(right);
    }

    // Set after the loop, so the group nodes end up reflecting their children whatever the loop
    // assigned them.
    myMiscNode.setSelected(miscNodeIsSelected);
    myPluginNode.setSelected(pluginNodeIsSelected);

    // The groups and the root are locked for System Administrator and the UserRoles entry, and
    // unlocked for every other role.
    if ("System Administrator".equals(roleName) || isUserRoleRootNode) {
      myMiscNode.setEditable(false);
      myPluginNode.setEditable(false);
      getRootNode().setEditable(false);
    } else {
      myMiscNode.setEditable(true);
      myPluginNode.setEditable(true);
      getRootNode().setEditable(true);
    }
  }

  /**
   * Does nothing for an unset role name. Unlike updateRolePermissions, it leaves myRole and the
   * root's editable state unchanged.
   */
  public void applyRolePermissions(String roleName) {
    if (StringUtil.isSet(roleName)) {
      applyRolePermissions(BasePanel.getProfileEngine().getUseRights(roleName));
    }
  }

  /**
   * With a non-null collection, only check states change and the editable flags stay as they were.
   * A null collection clears every node and makes it editable. The group nodes follow their direct
   * children, as in updateRolePermissions.
   */
  public void applyRolePermissions(Collection<String> rightsCollection) {

    boolean miscNodeIsSelected = false;
    boolean pluginNodeIsSelected = false;

    AuthorisationTreeNode[] rights = AuthorisationTreeNodeFactory.getAuthorisationTreeNodes();
    for (AuthorisationTreeNode right : rights) {
      if (rightsCollection == null) {
        right.setSelected(false);
        right.setEditable(true);
      } else {
        right.setSelected(rightsCollection.contains(getRightsIdentifierOfNode(right)));
      }

      if (!miscNodeIsSelected && right.isSelected() && myMiscNode.equals(right.getParent())) {
        miscNodeIsSelected = true;
      }
      if (!pluginNodeIsSelected && right.isSelected() && myPluginNode.equals(right.getParent())) {
        pluginNodeIsSelected = true;
      }

      getTreeModel().nodeChanged(right);
    }
    
    myMiscNode.setSelected(miscNodeIsSelected);
    myPluginNode.setSelected(pluginNodeIsSelected);

  }

  /**
   * Tool profile nodes are identified by their profile identifier. Any other node uses its user
   * object unchanged.
   */
  private Object getRightsIdentifierOfNode(AuthorisationTreeNode authorisationTreeNode) {
    Object userObject = authorisationTreeNode.getUserObject();
    if (userObject instanceof ToolProfilesManager.ToolProfile) {
      return ((ToolProfilesManager.ToolProfile) userObject).getIdentifier();
    }

    return userObject;
  }

  @Override
  public String getComponentName() {
    return "Authorisation";
  }

  /*
   * Protected Classes
   *
   */

  /**
   * Tree cell renderer showing authorisation nodes as check boxes with localized labels.
   */
  protected static class AuthorisationTreeCellRenderer extends BaseCheckBoxTreeCellRenderer {

    /**
     * No setup beyond the base renderer's.
     */
    public AuthorisationTreeCellRenderer() {
    }

    /**
     * The text is chosen in order: the node's display label, else the localized user object
     * string, else the raw string when the lookup returns a single space. For example, a node
     * holding "Audit Log" with no display label and a lookup of " " shows "Audit Log".
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
        boolean leaf, int row, boolean hasFocus) {
      if (value instanceof AuthorisationTreeNode) {
        AuthorisationTreeNode authorisationTreeNode = (AuthorisationTreeNode) value;
        String text = authorisationTreeNode.getDisplayLabel();
        if (StringUtil.isNotSet(text)) {
          text = BasePanel.getLangString(authorisationTreeNode.getUserObject().toString());
          if (" ".equals(text)) {
            text = authorisationTreeNode.getUserObject().toString();
          }
        }

        label.setText(text);

        // The check box mirrors the node's own selected flag, and it is disabled for nodes locked
        // by updateRolePermissions.
        checkBox.setSelected(authorisationTreeNode.isSelected());
        checkBox.setEnabled(authorisationTreeNode.isEditable());

        // Colours come from the current look and feel, so the label matches the tree's selection
        // highlight.
        if (selected) {
          label.setForeground(UIManager.getColor("Tree.selectionForeground"));
          label.setBackground(UIManager.getColor("Tree.selectionBackground"));
        } else {
          label.setForeground(UIManager.getColor("Tree.textForeground"));
          label.setBackground(UIManager.getColor("Tree.textBackground"));
        }

        return this;
      }

      // Values that are not authorisation nodes fall back to the base renderer.
      return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }

  }

}
