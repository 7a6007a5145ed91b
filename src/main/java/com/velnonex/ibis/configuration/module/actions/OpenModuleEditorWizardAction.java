package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.LocalModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;

/**
 * 
 * Opens the ModuleEditorWizard for a module
 * 
 * 
 */
public class OpenModuleEditorWizardAction extends AbstractToolsetAction {


  private static final long serialVersionUID = 1L;
  private static final IBISTracer Tracer = IBISTracer.getTracer(OpenModuleEditorWizardAction.class);
  
  public OpenModuleEditorWizardAction() {
    super(BasePanel.getLangString("EditProperties"));
  }
  
  /**
   * opens the module editor wizard for the node selected in the local module tree
   */
  public void perform(ActionEvent evt) throws VelnonexException {
    openModuleEditorWizardInEditMode(getModuleTree().getSelectedNode(), false, "");
  }

  /**
   * Opens the ModulePropertyWizard for the selected ModuleTreeNode in edit mode 
   * (depending on isServerCallForEdit the wizard is opened in server or local edit mode)
   * @param selectedNode The selected ModuleTreeNode which has to be opened.
   * @param isServerCallForEdit should be true if the module should be edited in unlocked mode (if the User has the corresponding rights).
   * @param panelNameToNavigate to this specific Panel after the wizard is opened it should be navigated. 
   * @return true if module properties were edited and saved. false if the edit was canceled
   */
  public boolean openModuleEditorWizardInEditMode(ModuleTreeNode selectedNode, boolean isServerCallForEdit, String panelNameToNavigate) {
    if (selectedNode != null && selectedNode.isModule()) {
      LocalModuleTree moduleTree = getModuleTree();
      ModuleEditorPanel moduleEditorPanel = BasePanel.getModuleEditorPanel();
      // The module is saved first only when this node is the tree's selection and the editor's
      // second tab exists and is enabled. This happens before its properties file is read below.
      if( moduleTree.getSelectedNode() == selectedNode 
          && moduleEditorPanel.getLocalModuleTabbedPane().getTabCount() > 1 
          && moduleEditorPanel.getLocalModuleTabbedPane().isEnabledAt(1) ){
        //if this module is actually used in this running IBISConfigSuite
          moduleEditorPanel.saveCurrentModule(); 
      }
      ModuleData moduleData = selectedNode.getModuleData();
      
      String oldModuleName = moduleData.getModuleName();
      String moduleFileName = WorkSpace.getModulePropertiesFilePath(oldModuleName);
      ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(moduleFileName);
      // The handler is filled from the in-memory module data on top of the properties file.
      modulePropertyHandler.setPropertiesFrom(moduleData);
      boolean edited = openModuleEditorWizardInEditMode(moduleData, modulePropertyHandler, isServerCallForEdit, panelNameToNavigate);
      // Saving, refreshing the node and reopening the editor happen only after a completed edit.
      // The editor is reopened only if the node is still selected.
      if( edited ) {
        modulePropertyHandler.save();
        BasePanel.getModuleEditorPanel().saveLocalModules();
        moduleTree.getTreeModel().nodeChanged(selectedNode);
        if (moduleTree.getSelectedNode() == selectedNode) {
            moduleTree.openModuleEditor(selectedNode);
        }
      }
      return edited;
    }
    return false;
  }
  
  /**
   * Opens the ModulePropertyWizard for the given ModuleData and its ModulePropertyHandler in edit mode 
   * (depending on isServerCallForEdit the wizard is opened in server or local edit mode).
   * @param moduleData The selected ModuleData which data should be edited.
   * @param modulePropertyHandler The corresponding ModulePropertyHandler for the properties of the given ModuleData.
   * @param isServerCallForEdit should be true if the module should be edited in unlocked mode (if the User has the corresponding rights).
   * @param panelNameToNavigate to this specific Panel after the wizard is opened it should be navigated.
   * @return true if the wizard was already open or has been finished. false if the edit was canceled
   */
  public boolean openModuleEditorWizardInEditMode(ModuleData moduleData, ModulePropertyHandler modulePropertyHandler, boolean isServerCallForEdit, String panelNameToNavigate) {
    String oldModuleName = moduleData.getModuleName();
    // This checksum is taken before the wizard opens. It is compared afterwards to decide whether
    // the module is marked modified.
    ModuleMD5 modulePropertiesMD5 = new ModuleMD5(modulePropertyHandler);
    LinkData systemDiagramLink = SystemDiagramUtil.getLinkDataFromSystemDiagramElementsForTechnicalWorkflowModule(oldModuleName, null, null);
    ResourceLinkValue systemDiagramConfig = null;
    // The diagram configuration is fetched only when a diagram link exists. Otherwise both stay
    // null.
    if( systemDiagramLink != null ) {
      systemDiagramConfig = SystemDiagramUtil.getResourceLinkValueForTechnicalWorkflowModule(oldModuleName, null, null);
    }
    String moduleName = moduleData.getModuleName();
    boolean isWizardOpen = false;
    StandardPanelsModuleEditorWizard moduleEditorWizard;
    // Open wizards are kept per module name in separate maps for server edit and local edit. A
    // second call for the same module reuses the open window.
    if(isServerCallForEdit){
      moduleEditorWizard = BasePanel.getOpenServerEditWizardMap().get(moduleName);
    }
    else {
      moduleEditorWizard = BasePanel.getOpenLocalWizardMap().get(moduleName);
    }
    if( moduleEditorWizard == null ) {
      moduleEditorWizard = createStandardPanelsModuleEditorWizard(modulePropertyHandler);
      moduleEditorWizard.setSystemDiagramConfiguration(systemDiagramLink, systemDiagramConfig);
      moduleEditorWizard.addStandardWizardPanels();
      if(StringUtil.isSet(panelNameToNavigate)) {
        moduleEditorWizard.getNavigator().goToOneOfTheNextPanels(panelNameToNavigate);
      }
      String wizardTitle;
      if( isServerCallForEdit ) {
        moduleEditorWizard.setSwitchToEditModeRequested(true);
        // Opening a server edit wizard drops any server view wizard registered for the same
        // module.
        if(BasePanel.getOpenServerViewWizardMap().get(moduleName) != null){
          BasePanel.getOpenServerViewWizardMap().remove(moduleName);
        }
        BasePanel.getOpenServerEditWizardMap().put(moduleName, moduleEditorWizard);
        wizardTitle = getLangString("EditModulePropertiesWizardTitleServer", new String[]{oldModuleName});
        moduleEditorWizard.showAsFrame(wizardTitle, false);
      }
      else {
        moduleEditorWizard.setLocalMode(true);
        BasePanel.getOpenLocalWizardMap().put(moduleName, moduleEditorWizard);
        wizardTitle = getLangString("EditModulePropertiesWizardTitleLocal", new String[]{oldModuleName});
        moduleEditorWizard.showAsFrame(wizardTitle, false);
      }
    }
    else{
      // A wizard that is already open is brought to the front and treated like a finished one. The
      // properties below are then applied immediately.
      isWizardOpen = true;
      moduleEditorWizard.getTopLevelAncestor().setVisible(true);
    }
    if( isWizardOpen || moduleEditorWizard.finished() ){
      if( modulePropertiesMD5.isModified(modulePropertyHandler) ){
        moduleData.setStatus("modified");
        moduleData.actualizeLastUpdate();
      }
      moduleData.setModuleTemplate( modulePropertyHandler.getBoolProperty("IsModuleTemplate"));
      String newModuleName = modulePropertyHandler.getProperty("module_name");
      boolean newIsErrorSuppression = modulePropertyHandler.getBoolProperty("module_error_suppression");
      // The value read from "module_error_suppression" is copied to "ErrorSuppression".
      modulePropertyHandler.setProperty("ErrorSuppression", newIsErrorSuppression);

      boolean isFree = true;
      // The workflow check runs only when the module name changed.
      if(!oldModuleName.equals(newModuleName)){
        isFree = BasePanel.getWorkflowPanel().getDrawPanel().checkIfModuleIsFree(oldModuleName, false);
      }
      if( isFree ){
        modulePropertyHandler.applyPropertiesTo(moduleData);
      }
      else{
    	  Tracer.debug("Module "+oldModuleName+" is used in workflows");
          IBISMessage.getInstance().showWarning(getLangString("RenameNotPossible"), getLangString("ModuleUsedInScenarios"));
      }
      // This runs whether or not the properties were applied.
      modulePropertyHandler.removeModuleDataProperties();
        
      return true;
    }
    return false;
  }

  /**
   * Creates a new {@link StandardPanelsModuleEditorWizard} which handles the properties of the
   * module described by the given {@link ModulePropertyHandler}
   */
  protected StandardPanelsModuleEditorWizard createStandardPanelsModuleEditorWizard(ModulePropertyHandler modulePropertyHandler) {
    return new StandardPanelsModuleEditorWizard(modulePropertyHandler, WizardMode.EDIT);
  }

  /**
   * is used to request all enabled/disabled states of the action buttons
   * @return true if exactly one module is currently selected in the LocalModuleTree
   */
  public boolean canPerform() {
    // Exactly one node must be selected, and it must be a module.
    if(super.canPerform() && getModuleTree().getSelectedNodeCount() == 1) {
      return getModuleTree().getSelectedNode().isModule();
    }
    return false;
  }
  
  private static final LocalModuleTree getModuleTree() {
    return BasePanel.getModuleEditorPanel().getLocalModuleTree();
  }
}
