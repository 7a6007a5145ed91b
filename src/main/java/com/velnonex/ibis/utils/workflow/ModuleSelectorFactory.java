package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringListProperty;

/**
 * This is a factory for {@link I_WorkflowModuleSelector} or {@link ModuleDataSelector} instances.
 */
public class ModuleSelectorFactory {

   
    /**
     *  creates a {@link I_WorkflowModuleSelector} that selects all modules, which contain workflow-links (links to other workflows) 
     */
	public static I_WorkflowModuleSelector onlyModulesWithWorkflowLinks() {
		return module -> module.hasWorkflowLinks();
	}    
	
	 /**
     *  creates a {@link I_WorkflowModuleSelector} that selects all modules, which have one of the specified types
     */
    public static I_WorkflowModuleSelector onlyOfType(final String... moduleTypes) {
        return module -> StringUtil.isOneOf(module.getType(), moduleTypes);
    }

    /**
     *  creates a {@link I_WorkflowModuleSelector} that selects all modules, which contain workflow properties 
     */
	public static I_WorkflowModuleSelector onlyModulesWithProperties() {
		return module -> module.hasProperties();
	}

	/**
     *  creates a {@link I_WorkflowModuleSelector} that selects all modules with the specified names 
     */
	public static I_WorkflowModuleSelector byNames(String... names) {
		return module -> StringUtil.isOneOf(module.getName(), names);
	}

	/**
     *  creates a {@link I_WorkflowModuleSelector} that selects all modules, which have links to the specified report 
     */
	public static I_WorkflowModuleSelector onlyModulesWithLinksToReport(final String reportId) {
		return module -> {
			// Modules without properties are never selected.
			if (module.hasProperties()) {
				// The cast throws ClassCastException if "LinkedReports" holds another property
				// type. A missing entry means no links.
				StringListProperty linkedReports = (StringListProperty) module.getProperties().get("LinkedReports");
				return linkedReports != null && linkedReports.contains(reportId);
			}
			return false;
		};
	}
	
	/**
	 * Matches through ModuleData.isPlugin, so how the plugin name is compared is decided there,
	 * not here.
	 */
	public static ModuleDataSelector moduleDatasOfPlugin(final String plugin) {
		return moduleData -> moduleData.isPlugin(plugin);
	}
	
	public static ModuleDataSelector moduleDatasOfPlugins(final String... plugins) {
		// A module data whose plugin name is not set is rejected before the list is searched, so
		// an unset name never matches, even if the list holds one.
		return moduleData -> StringUtil.isSet(moduleData.getPluginName()) && StringUtil.isOneOf(moduleData.getPluginName(), plugins);
	}
	
	public static ModuleDataSelector moduleDatasOfType(final String type) {
		return new ModuleDataSelector() {
			public boolean accepts(ModuleData moduleData) {
				// Compared ignoring case. The type given here must not be null; a null module type
				// simply does not match.
				return type.equalsIgnoreCase(moduleData.getType());
			};
		};
	}
	
	public static TreeNodeProcessor<ModuleTreeNode> findNodeByModuleNameProcessor(final String moduleName) {
		
		return treeNode -> {
			// isModule is tested first, so getModuleData is only called on module nodes. Names are
			// compared ignoring case.
			return treeNode.isModule() && moduleName.equalsIgnoreCase(treeNode.getModuleData().getModuleName()); 
		};
	}
}
