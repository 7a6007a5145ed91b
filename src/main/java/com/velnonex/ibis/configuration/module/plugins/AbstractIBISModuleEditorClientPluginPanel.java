package com.velnonex.ibis.configuration.module.plugins;

import com.velnonex.ibis.configuration.module.IBISBaseModulePanel;
import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Module Editor Client Plugin
 * 
 * <b>Developers should use {@link com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin}
 *    or {@link com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin}
 *    
 * <p>
 * Baseclass for implementing iBis IP Configuration Client Module-Editor plugins (e.g. abstractions of process and form
 * modules).
 * </p>
 */
public abstract class AbstractIBISModuleEditorClientPluginPanel extends IBISBaseModulePanel
                                                                implements I_IBISModuleEditorPlugin {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractIBISModuleEditorClientPluginPanel.class);

	/**
	 * Stays null until load(ModuleTreeNode) is called. Loading through load(handler, name) leaves
	 * it unchanged.
	 */
	private ModuleTreeNode currentModuleTreeNode = null;

	/**
	 * Stays null until loaded. save() and refreshing skip a null handler.
	 */
	private IBISPropertyHandler moduleProperties = null;

	/** name of the currently loaded module */
	private String moduleName;

	private final ModuleMD5 moduleMD5 = new ModuleMD5();

    @Override
    public boolean isModuleEditorPlugin() {
        return true;
    }

    /**
	 * Restore the properties of this client. This method needs only be implemented to
	 * prevent errors when not existing in sub-classes.
	 */
	@Override
	public void restoreWorkSpace() {
	}

	public String getModuleName() {
		return moduleName;
	}

	public IBISPropertyHandler getModel() {
		return moduleProperties;
	}
	
	/**
	 * Returns the handler associated with persisted properties.
	 * 
	 * @return handler for the properties
	 */
	public static IBISPropertyHandler getModel(ModuleTreeNode moduleTreeNode) {
		String moduleName = moduleTreeNode.getModuleData().getModuleName();
		String localModulePath = WorkSpace.getModulePropertiesFilePath(moduleName);
		return new IBISPropertyHandler(localModulePath);
	}

	@Override
	public void load(ModulePropertyHandler moduleProperties, String moduleName) {
		this.moduleProperties = moduleProperties;
		this.moduleName = moduleName;
		// Takes the checksum snapshot that isModified() later compares the handler against, so it
		// must be taken before any edits.
		this.moduleMD5.keepFrom(moduleProperties);
		// With no properties, the panel is not refreshed, only repainted.
		if(moduleProperties != null)
			refreshPanelAfterLoadingProperties();
		repaint();
	}

	@Override
	public void load(ModuleTreeNode moduleTreeNode) {
		if(Tracer.isDebugEnabled())
			Tracer.debug("load(moduleTreeNode="+moduleTreeNode+")");
		// The node and name must be set first, because getModulePropertyHandler() derives the file
		// path from getModuleName().
		currentModuleTreeNode = moduleTreeNode;
		moduleName = moduleTreeNode.getModuleData().getModuleName();
		load(getModulePropertyHandler(), moduleName);
	}

	protected ModulePropertyHandler getModulePropertyHandler() {
		return new ModulePropertyHandler(getModulePropertiesFilePath());
	}

	protected String getModulePropertiesFilePath() {
		return WorkSpace.getModulePropertiesFilePath(getModuleName());
	}

	@Override
	public ModuleErrors save() {
		if(Tracer.isDebugEnabled())
			Tracer.debug("save()");

		// Validation errors do not stop saving. Exceptions from preparing are collected into the
		// returned errors, and the properties are written anyway.
		ModuleErrors moduleErrors = validatePanel();
		try {
			preparePropertiesBeforeSaving();
		} catch (Exception e) {
			moduleErrors.addException(e);
		}
		if(moduleProperties != null)
			moduleProperties.save();
		return moduleErrors;
	}

	@Override
	public ModuleErrors validatePanel() {
		// Reports no errors by default; subclasses return their own.
		return new ModuleErrors();
	}

	@Override
	public boolean download(ModuleTreeNode moduleTreeNode) {
		if(Tracer.isDebugEnabled())
			Tracer.debug("download(moduleTreeNode="+moduleTreeNode+")");
		// Success means only that a properties result came back, not that it is non-empty.
		return downloadModuleProperties(moduleTreeNode) != null;
	}

	@Override
	public boolean upload(ModuleTreeNode moduleTreeNode, String userGroup) {
		if(Tracer.isDebugEnabled())
			Tracer.debug("upload(moduleTreeNode="+moduleTreeNode+", userGroup="+userGroup+")");
		return uploadModuleProperties(moduleTreeNode, userGroup);
	}

	@Override
	public void afterUpload(ModuleTreeNode moduleTreeNode) {
		if(Tracer.isDebugEnabled())
			Tracer.debug("afterUpload(moduleTreeNode="+moduleTreeNode+")");
	}

	@Override
	public boolean copy(ModuleTreeNode moduleTreeNode, String newModuleName) {
		if(Tracer.isDebugEnabled())
			Tracer.debug("copy(moduleTreeNode="+moduleTreeNode+", newModuleName="+newModuleName+")");
		return copyModuleProperties(moduleTreeNode, newModuleName);
	}

	@Override
	public void deleteLocalWorkingFiles(ModuleTreeNode moduleTreeNode) {
		if(Tracer.isDebugEnabled())
			Tracer.debug("deleteLocalWorkingFiles(moduleTreeNode="+moduleTreeNode+")");
		deleteLocalModuleProperties(moduleTreeNode);
	}

	@Override
	public ModuleTreeNode getCurrentModuleTreeNode() {
		return this.currentModuleTreeNode;
	}

	@Override
	public boolean isModified() {
		return this.moduleMD5.isModified(moduleProperties);
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		// Defaults to false; AbstractModulePlugin returns true.
		return false;
	}

	@Override
	public void setEditable(boolean editable) {
		ComponentUtils.setEnableComponents(this, editable);
	}

    /**
	 * Refresh the panel with the loaded properties.
	 * <p>
	 * This method should be called after properties were loaded from a
	 * property file. E.g. refresh a tree table with properties which have been
	 * loaded..
	 *
	 * @see AbstractIBISModuleEditorClientPluginPanel#load
	 * @see AbstractIBISModuleEditorClientPluginPanel#getModel()
	 */
	public abstract void refreshPanelAfterLoadingProperties();

	/**
	 * <p>
	 * Before save the local module properties all properties on the panel
	 * should be prepared correctly.
	 * </p>
	 *
	 * <p>
	 * This method should be called just before the properties are written to a
	 * property file. E.g. Backup all properties from a tree table which are set
	 * there...
	 * </p>
	 */
	@Override
	public abstract void preparePropertiesBeforeSaving();

}
