/*
 * Holds the header texts for the deployment tables; each is looked up once from the language
 * resources by a fixed key when an instance is built, and is then handed out unchanged by its
 * getter.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class DeploymentColumnNames {
	
	/**
	 * These initializers run only at construction, so a language change after that isn't
	 * reflected; build a new instance to pick up new texts.
	 */
	private String columnModulename = BasePanel.getLangString("BaseDeploymentTableModel.Header.ModuleName");
	private String columnModuletype = BasePanel.getLangString("BaseDeploymentTableModel.Header.ModuleType");
	/**
	 * The property-name header comes from the variables table's resource key, not from the shared
	 * base key used for the module name and type.
	 */
	private String columnPropertyname = BasePanel.getLangString("VariablesDeploymentTableModel.Header.VariableName");
	private String columnLocalsystem = BasePanel.getLangString("BaseDeploymentTableModel.Header.LocalSystem");
	private String columnModulePropertyName = BasePanel.getLangString("ModuleDeploymentTableModel.Header.ModulePropertyName");
	private String columnImportDeploymentSourceName = BasePanel.getLangString("ViewWorkflowImportWithDeploy.Column.ImportFile");
	private String columnArtifactName = BasePanel.getLangString("ModuleDeploymentTableModel.Header.ArtifactName");
	private String columnArtifactType = BasePanel.getLangString("ModuleDeploymentTableModel.Header.ArtifactType");
	private String columnPmIdName = BasePanel.getLangString("ModuleDeploymentTableModel.Header.PMIdName");
	private String columnReferencedTWF = BasePanel.getLangString("ModuleDeploymentTableModel.Header.ReferencedTWF");
	private String columnResourceLinks = BasePanel.getLangString("ModuleDeploymentTableModel.Header.ResourceLinks");

	public String getColumnModulename() { return columnModulename; }
	public String getColumnModuletype() { return columnModuletype; }
	public String getColumnPropertyname() { return columnPropertyname; }
	public String getColumnLocalsystem() { return columnLocalsystem; }
	public String getColumnModulePropertyName() { return columnModulePropertyName; }
	public String getColumnImportDeploymentSourceName() {return columnImportDeploymentSourceName;}
	public String getColumnArtifactName() { return columnArtifactName ;}
	public String getColumnArtifactType() { return columnArtifactType ;}
	/**
	 * Returns the text for the PMIdName key; the getter's name orders the words differently from
	 * its field.
	 */
	public String getColumnPmNameId() { return columnPmIdName ;}	
	public String getColumnResourceLinks() { return columnResourceLinks; }
	public String getColumnReferencedTWF() { return columnReferencedTWF; }

	}
