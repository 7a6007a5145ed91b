/*
 * Imports a workflow file in one of two ways, chosen by the model flag "import_with_deployment".
 * Without the flag, the option values are packed into an ImportWorkflowFileType string and the
 * inherited server import runs. With the flag, the method builds an object-type string from the
 * flags, the comment and the tags. It then feeds the file stream and the "###"-joined
 * remote-system lists to a DeploymentResponseBuilder and sends the resulting XML through the
 * blocking client. The wizard model is the only shared state: the file and deployment panels write
 * properties into it, and finishing or cancelling reads them back.
 */
package com.velnonex.ibis.configuration.wizards.imports.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.WorkflowDeploymentWizard;
import com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard;
import com.velnonex.ibis.server.data.importexport.ImportDataPOJO;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseBuilder;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

/**
 * wizard to import an IBIS Workflow
 */
public class ImportWorkflowWizard extends AbstractImportServerWizard {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ImportWorkflowWizard.class);

	public static final String CHOOSE_WORKFLOW_FILE_PANEL = "ImportWorkflowFilePanel";
	public static final String DEPLOYMENT_PANEL = "DeploymentWizardPanel";
	private static final int WIZARD_WIDTH = 650;
	public static final int WIZARD_HEIGHT = 650;
	/**
	 * Separates the key/value segments of the object-type string and also splits the list
	 * properties. It must equal the separator the deployment panel uses when it joins those lists.
	 */
	protected static final String DELIMITER = "###";
	/**
	 * Closes each tag segment so a tag value can be told apart from the segment that follows it.
	 */
	protected static final String SUFFIX = "$$$";
	
	/**
	 * Panels are registered in display order: the file chooser comes first, then the
	 * deployment-module panel that fills in the remote-system properties.
	 */
	public ImportWorkflowWizard(){
		super();
		
		addPanel(CHOOSE_WORKFLOW_FILE_PANEL, new ImportWorkflowFilePanel(getWizardTitle()));
		addPanel(DEPLOYMENT_PANEL, new WorkflowImportDeploymentModulesWizardPanel());
	}

	@Override
	public Dimension getWizardSize() {
		return new Dimension(WIZARD_WIDTH, WIZARD_HEIGHT);
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("WorkflowImportTitle");
	}

	/**
	 * Returns null when the import succeeds, or the exception the deployment path caught. The
	 * result comes from doImportWithDeployment or from the inherited import.
	 */
	@Override
	protected Object doImportOnServer(File fileToImport, String fileType) {
		// check if import with deployment selected
		// if so push selected user/usergroup, file and deploymentlist to server
		boolean importWithDeployment = getModel()
				.getBoolProperty("import_with_deployment", false);


		if (importWithDeployment) {
			String userOrUserGroup =  getModel().getProperty("selected_user_or_group", "");
			String userComment = getModel().getProperty("user_import_comments","");
			// Wraps the comment as a marked segment. For example, the comment "fix" becomes
			// "###user_import_commentsfix@@@". A null comment contributes nothing.
			userComment = userComment != null ? ((DELIMITER + "user_import_comments") + userComment + "@@@") : "";

			ImportDataPOJO importDataPOJO = new ImportDataPOJO();
			importDataPOJO.setTagNames(getModel().getProperty("property_tagging_file", ""));
			importDataPOJO.setTagComments(getModel().getProperty("property_tagging_comment", ""));

			return doImportWithDeployment(userOrUserGroup, fileToImport,userComment,importDataPOJO);
		}
		return super.doImportOnServer(fileToImport,fileType);
	}

	/**
	 * Reads the five option flags and hands them to the private overload. Any exception thrown
	 * there is returned as the result instead of being rethrown.
	 */
	private Object doImportWithDeployment(String userOrUserGroup, File fileToImport, String userComment, ImportDataPOJO importDataPOJO) {

		boolean importModulesToSameGroup = getModel()
				.getBoolProperty("import_modules_to_same_group", false);

		boolean deactivateWorkflowDuringImport = getModel()
				.getBoolProperty("deactivate_workflow_during_import", false);

		boolean activateWorkflowDuringImport = getModel()
				.getBoolProperty("activate_workflow_during_import", false);

		boolean renameCreateModuleForNonSysConn = getModel()
				.getBoolProperty("rename_create_module_fornonsysconn", false);

		boolean sourceStatusWorkflowDuringImport = getModel()
				.getBoolProperty("source_status_workflow_during_import", false);
		
		// The cast and conversion happen before the try block, so a failure here propagates rather
		// than being returned.
		@SuppressWarnings("rawtypes")
		Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> changedWorkflowDeployList =((MapProperty)getModel()
				.get("workflow_deploy_list")).toHashtable();

		try {

			// These key names must match the ones the overload reads with get(...).booleanValue().
			// A missing key would unbox null and throw.
			HashMap<String, Boolean> importOptions = new HashMap<String, Boolean>();
			importOptions.put("importModulesToSameGroup", importModulesToSameGroup);
			importOptions.put("deactivateWorkflowDuringImport", deactivateWorkflowDuringImport);
			importOptions.put("activateWorkflowDuringImport", activateWorkflowDuringImport);
			importOptions.put("renameCreateModuleForNonSysConn", renameCreateModuleForNonSysConn);
			importOptions.put("sourceStatusWorkflowDuringImport", sourceStatusWorkflowDuringImport);

			doImportWithDeployment(importOptions, userOrUserGroup, fileToImport, changedWorkflowDeployList, userComment,importDataPOJO);
		}
		catch(Exception e)
		{
			return e;
		}
		finally 
		{
			// Runs whether or not the import failed, so the client fetches pending server events
			// at once.
			IBISEventWorkerThread.getInstance().getEventsImmediately();

		}

		// A null result means success. This includes the case where no client was available and
		// nothing was sent.
		return null;
	}

	@Override
	protected void finishWizard() {
		importServer();
	}

	@Override
	protected void cancelWizard(){
		WorkflowDeploymentWizard.cancelDeployment();
	}

	/**
	 * Reads the path chosen on the file panel. An unset property yields a File for the empty path.
	 */
	@Override
	protected File getAffectedReportFile() {
		String importFile = getModel().getProperty("property_workflow_file", "");
		return new File(importFile);
	}

	/**
	 * Serves the import without deployment. It gathers the same options as the deployment path
	 * plus the unlock flag, which only this path reads, and returns them as one type string.
	 */
	@Override
	protected String getFileType() {

		// keys for import data
		String userOrUserGroup = getModel().getProperty("selected_user_or_group", "");
		boolean importModulesToSameGroup = getModel().getBoolProperty("import_modules_to_same_group", false);
		boolean unlockDiagramAndModules = getModel().getBoolProperty("unlock_diagrams_and_modules",false);
		String userComment = getModel().getProperty("user_import_comments","");
		boolean deactivateWorkflowDuringImport = getModel().getBoolProperty("deactivate_workflow_during_import", false);
		boolean activateWorkflowDuringImport = getModel().getBoolProperty("activate_workflow_during_import", false);
		boolean renameCreateModuleForNonSysConn = getModel().getBoolProperty("rename_create_module_fornonsysconn", false);
		boolean sourceStatusWorkflowDuringImport = getModel().getBoolProperty("source_status_workflow_during_import", false);
		String tagName = getModel().getProperty("property_tagging_file", "");
		String tagComment = getModel().getProperty("property_tagging_comment", "");

		ImportWorkflowFileType fileType = new ImportWorkflowFileType(userOrUserGroup);
		fileType.setImportModulesToSameGroup(importModulesToSameGroup);
		fileType.setUnlockDiagramsAndModules(unlockDiagramAndModules);
		fileType.setImportComment(userComment);
		fileType.setDeactivateWorkflowDuringImport(deactivateWorkflowDuringImport);
		fileType.setActivateWorkflowDuringImport(activateWorkflowDuringImport);
		fileType.setRenameCreateModuleForNonSysConn(renameCreateModuleForNonSysConn);
		fileType.setSourceStatusWorkflowDuringImport(sourceStatusWorkflowDuringImport);
		fileType.setTagName(tagName);
		fileType.setTagComment(tagComment);

		return fileType.getFileTypeAsString();
	}

	/**
	 * Sends one request carrying the file content, the deployment list and all remote-system
	 * lists. The object type encodes the processing mode and the options.
	 */
	private void doImportWithDeployment(HashMap<String, Boolean> importOptions,
			String importUserOrUserGroupName, File fileToImport, Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList, String userComment, ImportDataPOJO importDataPOJO) throws Exception {

		if(Tracer.isDebugEnabled()){
			Tracer.debug("doImportWithDeployment(importUserOrUserGroupName=" + importUserOrUserGroupName + ")");
		}

		boolean importModulesToSameGroup = importOptions.get("importModulesToSameGroup").booleanValue();
		boolean deactivateWorkflowDuringImport = importOptions.get("deactivateWorkflowDuringImport").booleanValue();
		boolean activateWorkflowDuringImport = importOptions.get("activateWorkflowDuringImport").booleanValue();
		boolean sourceStatusWorkflowDuringImport = importOptions.get("sourceStatusWorkflowDuringImport").booleanValue();
		boolean renameCreateModuleForNonSysConn = importOptions.get("renameCreateModuleForNonSysConn").booleanValue();

		I_IBISClientInterface client;

		// If no client is available, the method returns quietly without sending anything.
		client = IBISClient.getBlockingInstance();

		//No ibis client available
		if(client==null)
			return;

		//object type used for processing the workflow-changes and deployment
		String objectType = "deploy_same_state_processing" + DELIMITER + CurrentUser.getClientUID() +
				userComment+"_temp" + WorkflowDeploymentWizard.getWizardCreateTime();
		// Each flag is appended only when true. For example,
		// "deploy_same_state_processing###c1###user_import_commentsx@@@_temp" plus the create
		// time, then "###deactivateWorkflowDuringImporttrue". The same-group flag is appended
		// without a leading delimiter, in the same form the deployment panel uses.
		if(importModulesToSameGroup)
			objectType += "importModuleToSameGroup" + "true";
		if(deactivateWorkflowDuringImport)
			objectType += DELIMITER + "deactivateWorkflowDuringImport" + "true";
		if(activateWorkflowDuringImport)
			objectType += DELIMITER + "activateWorkflowDuringImport" + "true";
		if(renameCreateModuleForNonSysConn)
			objectType += DELIMITER + "renameCreateModuleForNonSysConn" + "true";
		if(sourceStatusWorkflowDuringImport)
			objectType += DELIMITER + "sourceStatusWorkflowDuringImport" + "true";

		// Tags "a,b" add "###import_tagsa,b$$$". Unset tags and comments add nothing.
		if (StringUtil.isSet(importDataPOJO.getTagNames())){
			objectType += DELIMITER + "import_tags" + importDataPOJO.getTagNames() + SUFFIX;
		}
		if (StringUtil.isSet(importDataPOJO.getTagComments())){
			objectType += DELIMITER + "import_tag_comments" + importDataPOJO.getTagComments() + SUFFIX;
		}
		String exportType = getModel().getProperty("export_type","");
		String wfName = getModel().getProperty("workflow_name","");

		// These properties were joined by the deployment panel's savePanel, with "local" (or
		// "user") placed first. Splitting on the same separator restores that order.
		String splitter = DELIMITER;
		Vector<String> remoteSystemNameList = getListFromPropertyValue(getModel().getProperty("remote_system_name",""), splitter);
		Vector<String> remoteSystemURLList = getListFromPropertyValue(getModel().getProperty("remote_system_url",""), splitter);
		Vector<String> remoteSystemLoginList = getListFromPropertyValue(getModel().getProperty("remote_system_login",""), splitter);
		Vector<String> remoteSystemPasswordList = getListFromPropertyValue(getModel().getProperty("remote_system_password",""), splitter);
		Vector<String> remoteSelectedUserOrGroupList = getListFromPropertyValue(getModel().getProperty("remote_system_userorgroup",""), splitter);
		// Read input from file
		FileInputStream fis = null;
		try {

			// The builder reads the file from this stream, so the stream must stay open until
			// buildResponseXml has run.
			fis = new FileInputStream(fileToImport);

			//the builder collects all deployment data and the file content for the request
			DeploymentResponseBuilder builder = new DeploymentResponseBuilder();

			builder.setWorkflowDeployList(workflowDeployList);
			builder.setWorkflowName(wfName);
			builder.setDeploymentType(exportType);
			builder.setRemoteSystemNameList(remoteSystemNameList);
			builder.setRemoteSystemLoginList(remoteSystemLoginList);
			builder.setRemoteSystemURLList(remoteSystemURLList);
			builder.setRemoteSystemPasswordList(remoteSystemPasswordList);
			builder.setSelectedUserOrUserGroupList(remoteSelectedUserOrGroupList);
			builder.setInputStream(fis);
			// The built XML serves as the object name of the request, and the object type carries
			// the options.
			String objectName = builder.buildResponseXml();

			client.getObjectListCompressed(CurrentUser.getName(), objectName, objectType);
		}
		finally {
			// Closes the stream after the request whether it succeeded or threw. Exceptions still
			// propagate to the caller, which returns them.
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Never returns null; an unset value gives an empty Vector. split takes a regex, but "###" has
	 * no special characters, and trailing empty pieces are dropped. For example, "a###b###" gives
	 * [a, b].
	 */
	private Vector<String> getListFromPropertyValue(String propertyValue, String listSplit){
		Vector<String> list = null;
		if(StringUtil.isSet(propertyValue)){
			String[] split = propertyValue.split(listSplit);
			list = new Vector<String>(split.length);
			Collections.addAll(list, split);
		}
		else {
			list = new Vector<String>(0);
		}
		return list;
	}

	@Override
	public String getComponentName() {
		return "ImportDiagrams";
	}
}
