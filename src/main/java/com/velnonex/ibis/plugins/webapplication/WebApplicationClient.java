/*
 * Client plugin for the web application connector in the configuration suite. It supplies the
 * wizard panel and declares the connector as an input connector that needs a listener. An upload
 * gives the module a generated Login if it has none, and a copy always gets a new one. After an
 * upload, the deploymentNeeded property can trigger a portlet deployment. deploy and getProgress
 * both call the server through IBISClient and turn a failure into either a conflict warning or a
 * generic error message.
 */
package com.velnonex.ibis.plugins.webapplication;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.plugins.webapplication.ui.module.WebApplicationConfigurationPanel;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.util.List;
import java.util.Vector;

/**
 * This is the client implementation of the {@link I_ConnectorPlugin} for the Web Application Connector
 */
public class WebApplicationClient extends AbstractConnectorPlugin implements
		I_ConnectorPlugin {

	@Override
	public String getPluginName() {
		return "Web Application Connector";
	}
	
	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new WebApplicationConfigurationPanel();
	}
	
	
	/**
	 * The property handler is not read, so every module of this type gets the same feature set:
	 * input only, no scheduler, listener mandatory.
	 */
	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler 
				modulePropertyHandler) {
		ConnectorFeatures features = new ConnectorFeatures();
		features.setInputConnector(true);
		features.setOutputConnector(false);
		features.setMediumConnector(false);	
		features.setRemoteConnectorSupported(false);
		features.setSchedulerOption(ConnectorFeatures.NO);
		features.setListenerOption(ConnectorFeatures.MANDATORY);
		return features;
	}
	
	@Override
	public boolean upload(ModuleTreeNode moduleTreeNode, String userGroup) {
		IBISPropertyHandler props = getModel( moduleTreeNode );
		String login = props.getProperty("Login");
		// Login is only generated when absent, so later uploads keep the same value. It is saved
		// before the inherited upload runs.
		if(login == null) {
			props.setProperty("Login", Misc.guid());
			props.save();
		}
		return super.upload(moduleTreeNode, userGroup);
	}
	
	@Override
	public boolean copy(ModuleTreeNode moduleTreeNode, String newModuleName) {
		// After the inherited copy, the new module's properties are read from its workspace file
		// and get a fresh GUID as Login. The copy therefore never keeps the original's login. The
		// inherited copy's result is returned as is.
		boolean okay = super.copy(moduleTreeNode, newModuleName);
		//re-init login
		String localModulePath = WorkSpace.getModulePropertiesFilePath(newModuleName);
		IBISPropertyHandler props = new IBISPropertyHandler(localModulePath);
		props.setProperty("Login", Misc.guid());
		props.save();
		return okay;
	}
	
	@Override
	public void afterUpload(ModuleTreeNode moduleTreeNode) {
		//If the deployment property is set, deploy the web app to the server
		//notification for success/failure is handled within the deploy method
		if (getModel(moduleTreeNode).getBoolProperty("deploymentNeeded")) {
			deploy();
		}
	}
	
	/**
	 * Asks the server to deploy portlets for the current user and reports the outcome to the user.
	 * Returns true only when the server call succeeds; every failure path falls through to false.
	 */
	public static boolean deploy() {
		// The long-running state is switched off again on both the success and the VelnonexException
		// path. Any new exit must do the same.
		IBISConfigurationSuite.longRunner(true, true);
		//Do the actual call to the server
		I_IBISClientInterface client = IBISClient.getInstance();
		try {
			client.modifyObject(CurrentUser.getName(), null, "portletDeployment", null, null);
			IBISConfigurationSuite.longRunner(false, true);
			IBISMessage.getInstance().showSuccess(BasePanel.getLangString("WebAppDeployedOkay"));
			return true;
		} catch (VelnonexException e) {
			IBISConfigurationSuite.longRunner(false, true);
			StringBuffer errorResults = new StringBuffer();
			// The exception message is split into structs whose short server messages are joined.
			// If the joined text contains deployConflict, the user sees a warning instead of an
			// error with details.
			Vector<ExceptionInfoStruct> infoVector = VelnonexException.parseExceptionMessage(e.getMessage());
			for (ExceptionInfoStruct struct : infoVector) {
				errorResults.append(struct.shortServerMessage);
			}
			if (errorResults.indexOf("deployConflict") != -1) {
				IBISMessage.getInstance().showWarning(BasePanel.getLangString("WebAppDeployedErrorConflict"));
			} else {
				IBISMessage.getInstance().showErrorByKey(BasePanel.getLangString("WebAppDeployedError"), e);
			}
		}
		return false;
	}

	private static String buildCommandParams(String command, String[] commandParams,
			List<String> archiveNames, String params) {
		if (command != null) {
			params = command + "@@@" + (commandParams == null ? "0" : commandParams.length);
			if (commandParams != null) {
				for (int i = 0; i < commandParams.length; i++) {
					params += "@@@" + commandParams[i];
				}
			}
			if (archiveNames != null) {
				for (int i = 0; i < archiveNames.size(); i++) {
					params += "@@@" + archiveNames.get(i);
				}
			}
		}
		return params;
	}
	
	/**
	 * Queries the server for archive deployment progress. On failure it shows the same messages as
	 * deploy and returns null, so callers must expect null.
	 */
	public static String getProgress(String command, String[] commandParams,
			List<String> archiveNames) {
		I_IBISClientInterface client = IBISClient.getInstance();
		try {
			String params = null;
			// params starts as null, so a null command sends null to the server.
			params = buildCommandParams(command, commandParams, archiveNames, params);
		    return client.getObject(CurrentUser.getName(), params,
		    		"getPortalDeployNewArchiveProgress");
		} catch (VelnonexException e) {
			StringBuffer errorResults = new StringBuffer();
			Vector<ExceptionInfoStruct> infoVector = VelnonexException.parseExceptionMessage(e.getMessage());
			for (ExceptionInfoStruct struct : infoVector) {
				errorResults.append(struct.shortServerMessage);
			}
			if (errorResults.indexOf("deployConflict") != -1) {
				IBISMessage.getInstance().showWarning(BasePanel.getLangString("WebAppDeployedErrorConflict"));
			} else {
				IBISMessage.getInstance().showErrorByKey(BasePanel.getLangString("WebAppDeployedError"), e);
			}
			return null;
		}		
	}

	@Override
	public String getComponentName() {
		return "WebApplicationClient";
	}

	/**
	 * The module editor is not offered as a step inside the wizard for this connector.
	 */
	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}
}
