/*
 * Adapts the deployment-module panel to an import by offering a single pseudo remote system named
 * "import". The fixed export type "ISInternal@@@WFImportWithDeployment" also serves as the
 * workflow name and as the host key in the deploy list. savePanel writes the export type, the
 * workflow name and five "###"-joined lists into the wizard model, each with a leading "local" or
 * "user" entry, and the import wizard later splits those lists back. callPreDeployment inserts the
 * same leading entries into the deployment model's lists before delegating. The local column is
 * never added to the deploy list.
 */
package com.velnonex.ibis.configuration.wizards.imports.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.DeploymentSystem;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.WorkflowDeploymentModel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.WorkflowDeploymentModulesWizardPanel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.DeploymentTableRow;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * workflow import deployment models panel, defines parameters for connecting with import target service
 *
 */
public class WorkflowImportDeploymentModulesWizardPanel extends WorkflowDeploymentModulesWizardPanel {

	/**
	 * The import wizard reads these exact keys back, so renaming one here breaks the hand-off.
	 */
	public final static String PROPERTY_KEY_EXPORTTYPE = "export_type";
	public final static String PROPERTY_KEY_WORKFLOWNAME = "workflow_name";
	public final static String PROPERTY_KEY_REMOTESYSTEMNAME = "remote_system_name";
	public final static String PROPERTY_KEY_REMOTESYSTEMURL = "remote_system_url";
	public final static String PROPERTY_KEY_REMOTESYSTEMLOGIN = "remote_system_login";
	public final static String PROPERTY_KEY_REMOTESYSTEMPWD = "remote_system_password";
	public final static String PROPERTY_KEY_REMOTESYSTEMUSERORGROUP = "remote_system_userorgroup";
	/**
	 * Must match the import wizard's DELIMITER, which splits the joined lists.
	 */
	public final static String PROPERTY_SPLIT = "###";
	

	
    @Override
    public String getDescription() {
        return getLangString("ViewWorkflowImportWithDeploy.Description");
    }

    @Override
    public String getTitle() {
        return getLangString("ViewWorkflowImportWithDeploy.Title");
    }

	/**
	 * Always returns exactly one system. Its URL and password arguments both come from
	 * getExportType, and its remote name is always "import".
	 */
	@Override
	protected List<DeploymentSystem> getRemoteSystemList() {
		List<DeploymentSystem> remoteSystems = new ArrayList<DeploymentSystem>(1);
		String importURL = getExportType();
		String userOrGroupName = getSelectedUserOrUserGroupName();
		String importPW = getExportType();
		DeploymentSystem ds = new DeploymentSystem(importURL, userOrGroupName, importPW, getImportUserOrGroup()) {
			
			@Override
			public String getDeploymentSystemColumnName() {
				return BasePanel.getLangString("ViewWorkflowImportWithDeploy.Column.RemoteSystem");
			}
			
			@Override
			public String getRemoteSystemName() {
				return "import";
			}
		};
		remoteSystems.add(ds);
		return remoteSystems;
	}

	/**
	 * Compares case-insensitively, checking the current user's name before the user's group, so a
	 * selection equal to both yields "user". Any other selection yields "superGroup".
	 */
	private String getImportUserOrGroup(){
		if(CurrentUser.getName().equalsIgnoreCase(getSelectedUserOrUserGroupName())){
			return "user";
		}
		else if(CurrentUser.getGroup().equalsIgnoreCase(getSelectedUserOrUserGroupName())){
			return "group";
		}
		else {
			return "superGroup";
		}
	}

	/**
	 * returns the selected userOrUserGroupName from property
	 */
	protected String getSelectedUserOrUserGroupName() {
		return getModel().getProperty("selected_user_or_group", "");
	}

	/**
	 * Builds names from each system's getUrl rather than getRemoteSystemName, so the list does not
	 * contain "import".
	 */
	@Override
	protected List<String> getRemoteSystemNameList() {
		List<DeploymentSystem> rsList = getRemoteSystemList();
		List<String> nameList = new ArrayList<String>(rsList.size());
		for(DeploymentSystem rs : rsList){
			nameList.add(rs.getUrl());
		}
		return nameList;
	}

	@Override
	protected String getSourceSystemColumnName() {
		return getLangString("ViewWorkflowImportWithDeploy.Column.ImportFile");
	}
	
	@Override
	protected String getProgressDialogDescription() {
		 return getLangString("ViewWorkflowImportWithDeploy.Progress.Description");
	}

	@Override
	protected String getExportType() {
		// The export type contains "@@@" and not "###", so it survives the "###" split as a single
		// element.
		return "ISInternal@@@"+"WFImportWithDeployment";
	}

	@Override
	protected String getWorkflowName() {
		return getExportType();
	}

	@Override
	protected FileInputStream getFileInputStream() throws FileNotFoundException {
		// Opens a new stream on every call, and the caller is responsible for closing it.
		return new FileInputStream(getFileToImport());
	}

	private File getFileToImport() {
		String fileToImport = getModel().getProperty("property_workflow_file", "");
		return new File(fileToImport);
	}
	
	/**
	 * Appends the flag only when it is set, without a separator. For example, base "X" becomes
	 * "XimportModuleToSameGroup" followed by "true".
	 */
	@Override
	protected String getObjectType(){
		String objectType = super.getObjectType();
		if(isImportModulesToSameGroup())
			objectType += "importModuleToSameGroup"+isImportModulesToSameGroup();
		return objectType;
	}

	private boolean isImportModulesToSameGroup() {
		return getModel().getBoolProperty("import_modules_to_same_group", false);
	}
	
	/**
	 * Inserts the leading entries into the lists the model returns. Calling this more than once on
	 * the same model would insert them again.
	 */
	@Override
	protected void callPreDeployment(WorkflowDeploymentModel deploymentModel, I_IBISClientInterface client) throws VelnonexException {
		List<String> rsNameList = deploymentModel.getRemoteSystemNameList();
		rsNameList.add(0, "local");
		List<String> rsURLList = deploymentModel.getRemoteSystemURLList();
		rsURLList.add(0, "local");
		List<String> rsLoginList = deploymentModel.getRemoteSystemLoginList();
		rsLoginList.add(0, "local");
		List<String> rsPWList = deploymentModel.getRemoteSystemPasswordList();
		rsPWList.add(0, "local");
		List<String> rsUserOrGroupList = deploymentModel.getRemoteSystemUserOrGroupList();
		rsUserOrGroupList.add(0, "user");

		super.callPreDeployment(deploymentModel, client);
	}

	@Override
	public void savePanel(){
		// The base panel saves first, and the list properties are written afterwards.
		super.savePanel();

		getModel().setProperty(PROPERTY_KEY_EXPORTTYPE, getExportType());
		getModel().setProperty(PROPERTY_KEY_WORKFLOWNAME, getWorkflowName());

		List<String> systemName = getRemoteSystemNameList();
		// With the single import system, this property becomes
		// "local###ISInternal@@@WFImportWithDeployment".
		systemName.add(0, "local");
		getModel().setProperty(PROPERTY_KEY_REMOTESYSTEMNAME, StringUtil
				.implode(PROPERTY_SPLIT, systemName));

		List<String> systemLoginName = getRemoteSystemLoginList();
		systemLoginName.add(0, "local");
		getModel().setProperty(PROPERTY_KEY_REMOTESYSTEMLOGIN, StringUtil
				.implode(PROPERTY_SPLIT, systemLoginName));

		List<String> systempwdName = getRemoteSystemPasswordList();
		systempwdName.add(0, "local");
		getModel().setProperty(PROPERTY_KEY_REMOTESYSTEMPWD, StringUtil
				.implode(PROPERTY_SPLIT, systempwdName));

		List<String> systemurlName = getRemoteSystemURLList();
		systemurlName.add(0, "local");
		getModel().setProperty(PROPERTY_KEY_REMOTESYSTEMURL, StringUtil
				.implode(PROPERTY_SPLIT, systemurlName));

		List<String> systemUserOrGrpName = getRemoteSelectedUserOrGroupList();
		// The remote-selection list gets "user", not "local", as its leading entry, matching
		// callPreDeployment.
		systemUserOrGrpName.add(0, "user");
		getModel().setProperty(PROPERTY_KEY_REMOTESYSTEMUSERORGROUP, StringUtil
				.implode(PROPERTY_SPLIT, systemUserOrGrpName));

	}

	/**
	 * Left empty so that only the import target receives values from the table rows.
	 */
	@Override
	protected void addLocalValueToWorkflowDeployList(DeploymentTableRow tableRow,
			Hashtable<String, ModuleVariableDeploymentData> hostNameList) {
		// no local value is added on import
	}
	
	@Override
	protected void addRemoteValuesToWorkflowDeployList(DeploymentTableRow tableRow,
			Hashtable<String,ModuleVariableDeploymentData> hostNameList)
	{
		//Add all other remote values.
		List<DeploymentSystem> rsList = getRemoteSystemList();
		// Each index uses the same key, the export type. With more than one system, later values
		// would overwrite earlier ones. With the single system, value "v" is stored as data("v",
		// false) under that key.
		for(int i = 0; i < rsList.size(); i++){
			String remoteSystemHostName = getExportType();
			String rsValue = tableRow.getRemoteSystemValue(i).getValue();
			hostNameList.put(remoteSystemHostName, new ModuleVariableDeploymentData(rsValue, false));
		}
	}
	
}
