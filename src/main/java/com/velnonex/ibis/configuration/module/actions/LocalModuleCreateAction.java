/*
 * Creates new local modules through the standard module editor wizard. The tree action and the
 * node-based overload reduce the selected tree node to a default plugin group and plugin name. The
 * string overload checks the license and any open editor, prefills properties, runs the wizard in
 * NEW mode and, once it has finished, passes the properties to getModuleData, which writes the
 * module properties file and builds a ModuleData. The ModuleData overload then registers that
 * module with LocalModules, inserts it into both local module trees and saves the local module
 * list. createBPDTemplateModule runs the same wizard but hands its result to BPDPatternModules
 * instead of the local trees.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.BPDPatternModules;
import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class LocalModuleCreateAction extends AppendTreeNodeAction<ModuleTreeNode>
{
	private static final IBISTracer TRACER = IBISTracer.getTracer(LocalModuleCreateAction.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * Tree returned by getBaseTree; the inherited append logic and canPerform read the current
	 * selection from it.
	 */
	private final BaseModuleTree moduleTree;
	
	/**
	 * @param moduleTree the tree the new modules are appended to
	 */
	public LocalModuleCreateAction(BaseModuleTree moduleTree)
	{
		super(BasePanel.getLangString("NewModule"));
		this.moduleTree = moduleTree;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction#getBaseTree()
	 */
	@Override
	public AbstractBaseTree<ModuleTreeNode> getBaseTree()
	{
		return moduleTree;
	}
	
	/**
	 * Adds a rights check to the inherited conditions: the action is offered only when the current
	 * user has create rights for the selected nodes.
	 */
	@Override
	public boolean canPerform()
	{
		return super.canPerform() && ModuleHelper.hasCurrentUserCreateRightsFor(getBaseTree().getSelectedNodes());
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction#createNewNode()
	 */
	@Override
	protected ModuleTreeNode createNewNode() throws VelnonexException
	{
		// The selected node may be a folder or null; it only supplies the default plugin group and
		// plugin name, and createModule falls back to empty strings when it is null.
		ModuleTreeNode node = getBaseTree().getSelectedNode();
		
		createModule(node, true);
		
		// Null is returned because createModule has already inserted the new node into both local
		// module trees itself.
		return null;
	}

	/**
	 * Creates a module
	 *
	 */
	public static void createModule(ModuleTreeNode node, boolean switchToModuleEditor)
	{
		// With no selected node, the property handler is initialised with empty group and plugin
		// names.
		String defaultPluginGroupName = "";
		String defaultPluginName = "";
		if (node != null)
		{
			defaultPluginGroupName = node.getPluginGroup();
			defaultPluginName = node.getPluginName();
		}

		createModule(defaultPluginGroupName, defaultPluginName, switchToModuleEditor);
	}
	
	
	public static ModuleData createBPDTemplateModule(String defaultPluginGroupName, String defaultPluginName)
	{
        // Runs the same NEW-mode wizard as the string overload, but skips the license, open-editor
        // and workflow connector steps and writes no module properties file.
        ModulePropertyHandler propertyHandler = ModulePropertyHandler.getInitializedModulePropertyHandler(
        		defaultPluginGroupName, defaultPluginName);
        
        StandardPanelsModuleEditorWizard moduleEditorWizard = new StandardPanelsModuleEditorWizard(propertyHandler, WizardMode.NEW);
        moduleEditorWizard.addStandardWizardPanels();
        
        moduleEditorWizard.showAsFrame(BasePanel.getLangString("CreateNewModule"), false);
        // finished() is checked right after showAsFrame returns; nothing is stored unless the
        // wizard was completed.
        if(moduleEditorWizard.finished())
        {
            ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(propertyHandler);
            
            // A missing or empty IsActive becomes true on the original handler, which the
            // ModuleData is built from.
            if (modulePropertyHandler.getProperty("IsActive","").equalsIgnoreCase(""))
            	propertyHandler.setProperty("IsActive", true);
            
            // Error suppression is only switched on here, on both handlers; when
            // module_error_suppression is not true, no ErrorSuppression value is written, unlike
            // getModuleData, which always writes one.
            if (modulePropertyHandler.getBoolProperty("module_error_suppression"))
            {
            	propertyHandler.setProperty("ErrorSuppression", true);
            	modulePropertyHandler.setProperty("ErrorSuppression", true);
            }
            // The stripped copy goes to BPDPatternModules alongside the ModuleData built from the
            // full original handler.
            modulePropertyHandler.removeModuleDataProperties();

            ModuleData moduleData = new ModuleData(propertyHandler);
            moduleData.setStatus("new");
            moduleData.actualizeLastUpdate();
            
            BPDPatternModules.getInstance().addModuleData(moduleData, modulePropertyHandler);
            
            return moduleData;
        }
        
        // Null tells the caller that the wizard was not finished and no template module exists.
        return null;
	}
	

	/**
	 * Creates a module based on the specified module data
	 *
	 * @param moduleData
	 * @param switchToModuleEditor 
	 * @param showLocalModuleTreeNode 
	 * @return the tree node of the new module in the local module tree
	 */
	public static ModuleTreeNode createModule(ModuleData moduleData, boolean switchToModuleEditor, boolean showLocalModuleTreeNode)
	{
    	// Add the new module 
		LocalModules.getInstance().addModuleData(moduleData);
		// The module is added to the workflow panel's drag-and-drop tree and to the module
		// editor's local tree; only the editor tree's node is returned to the caller.
		BasePanel.getWorkflowPanel().getLocalModulesTreeForDragAndDrop()
			.addModuleTreeNode(CurrentUser.getName(), CurrentUser.getGroup(), moduleData, showLocalModuleTreeNode);
		ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree()
			.addModuleTreeNode(CurrentUser.getName(), CurrentUser.getGroup(), moduleData, showLocalModuleTreeNode);
		
		// Switching shows the local module tabs and swaps the suite's menu and toolbar to those of
		// the module editor panel.
		if(switchToModuleEditor)
		{
			BasePanel.getModuleEditorPanel().showLocalModuleTreeTabbedPane();
	        BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
		}
        
		//save the local modules in the list
		BasePanel.getModuleEditorPanel().saveLocalModules();
		return moduleTreeNode;
	}
	
	/**
	 * Creates a module given the specified plugin group name
	 *
	 */
	public static ModuleTreeNode createModule(String defaultPluginGroupName, String defaultPluginName, boolean switchToModuleEditor)
	{
		TRACER.debug("createModule(defaultPluginGroupName=" + defaultPluginGroupName + ", defaultPluginName="
				+ defaultPluginName + ", switchToModuleEditor=" + switchToModuleEditor + ")");
		
		// On a server with a runtime license, modules cannot be created: the user is informed and
		// no wizard is shown.
		if (CurrentUser.isOnServerWithRuntimeLicense())
		{
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.Modules.NoCreate"));
			return null;
		}
		
		// If an editor for this plugin name is already open, the call ends with null, so no second
		// wizard is started for it.
		ModuleEditorVerifier verifier = new ModuleEditorVerifier();
    	if (verifier.hasModuleEditorOpen(defaultPluginName))
    		return null; 
		
    	ModulePropertyHandler propertyHandler = ModulePropertyHandler.getInitializedModulePropertyHandler(
        		defaultPluginGroupName, defaultPluginName);
        
        // A workflow connector created from the technical workflow view is prefilled from the
        // current diagram before the wizard opens.
        if ("Workflow Connector".equalsIgnoreCase(defaultPluginName) &&
            BasePanel.getWorkflowPanel().isTechnicalWorkflowView())
        {
            try
            {
                DrawSurface currentDrawSurface = BasePanel.getWorkflowPanel().getCurrentDiagramSurface();
                // Defaults are set only when exactly one element is selected; with none or
                // several, the wizard opens with the initialised properties alone.
                if (currentDrawSurface != null && currentDrawSurface.getSelectionModel().size() == 1)
                {
                    String twfName = currentDrawSurface.getCurrentWorkflowIdentifier().getWorkflowName();
                    DrawElement selectedDrawElement = currentDrawSurface.getSelectionModel().getAll().get(0);
                    // A selected element whose value is not a TechnicalWorkflowDrawElementValue
                    // throws here; the catch below logs it at info level and the wizard still
                    // opens without these defaults.
                    TechnicalWorkflowDrawElementValue selectedDrawElementValue = (TechnicalWorkflowDrawElementValue) selectedDrawElement
                            .getDrawElementValue();
        
                    // module_name and WorkflowName both receive the diagram's workflow name, and
                    // ModuleNameAndId identifies the selected element.
                    propertyHandler.setProperty("module_name", twfName);
                    propertyHandler.setProperty("WorkflowName", twfName);
                    propertyHandler.setProperty("ModuleNameAndId", ModulePropertiesHelper
                            .getDecoratedModuleName(selectedDrawElementValue));
                }
            }
            catch (Exception ex)
            {
                TRACER.info("Could not set the default workflow connector settings.", ex);
            }
        }
        
        StandardPanelsModuleEditorWizard moduleEditorWizard = new StandardPanelsModuleEditorWizard(propertyHandler, WizardMode.NEW);
        moduleEditorWizard.addStandardWizardPanels();
        
        // register the open wizard for these plugin types
        String propertyName = propertyHandler.getProperty("module_plugin_name");
        // Wizards for these plugin types are recorded in the shared open-wizard map under their
        // plugin name; the key is the plugin name held by the initialised handler, not the method
        // argument.
        if ("XSLT Converter".equals(propertyName) || "Lookup Table".equals(propertyName) ||
            "Task Generator".equals(propertyName) || "Complex Lookup Table".equals(propertyName) ||
            "CSV-XML Adapter".equals(propertyName) || "XML-CSV Adapter".equals(propertyName) ||
            "EDI-XML Adapter".equals(propertyName) || "XML-EDI Adapter".equals(propertyName) ||
            "Flat-XML Adapter".equals(propertyName) || "XML-Flat Adapter".equals(propertyName) ||
            "Web Services Connector".equals(propertyName))
        {
            BasePanel.getOpenNewWizardMap().put(propertyName, moduleEditorWizard);
        }
        
        moduleEditorWizard.showAsFrame(BasePanel.getLangString("CreateNewModule"), false);
        
        if(moduleEditorWizard.finished())
        {
        	TRACER.debug("finished module edit props: "+propertyHandler);
        	
            ModuleData moduleData = getModuleData(propertyHandler);
            
            // On this path the new node is always shown in the local module trees.
            return createModule(moduleData, switchToModuleEditor, true);
        }
        
        return null;
	}
	
	/**
	 * Saves the module properties to the local module file and creates the module data
	 *
	 * @param propertyHandler
	 */
	public static ModuleData getModuleData(ModulePropertyHandler propertyHandler)
	{
		// The properties file path is derived from module_name, so the wizard must have set that
		// property before this is called.
		String moduleName = propertyHandler.getProperty("module_name");
		String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleName);   
	    ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(propertyHandler);
	     
	    // A missing or empty IsActive becomes true on the original handler, as in
	    // createBPDTemplateModule.
	    if (modulePropertyHandler.getProperty("IsActive","").equalsIgnoreCase(""))
	      propertyHandler.setProperty("IsActive", true);
	    
	    // ErrorSuppression is written to both handlers whether it is true or false.
	    boolean errorSuppression = modulePropertyHandler.getBoolProperty("module_error_suppression");
	    propertyHandler.setProperty("ErrorSuppression", errorSuppression);
      modulePropertyHandler.setProperty("ErrorSuppression", errorSuppression);
	    
	    // The copy, stripped of module data properties, is what is saved to the module file; the
	    // returned ModuleData keeps the full original property set.
	    modulePropertyHandler.removeModuleDataProperties();
	    modulePropertyHandler.save(moduleFileName);
	    
	    TRACER.debug("save local props: "+modulePropertyHandler);
	    

	    // The module is marked new with a fresh last-update time, which the delete action later
	    // uses to decide whether a server release is needed.
	    ModuleData moduleData = new ModuleData(propertyHandler);
	    moduleData.setStatus("new");
	    moduleData.actualizeLastUpdate();
	    
	    return moduleData;
	}
}
