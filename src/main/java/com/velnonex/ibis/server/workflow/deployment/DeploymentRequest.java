/*
 * Wraps a parsed deployment response together with the requesting client's UID and answers
 * questions derived from it: whether it is a module deployment, which export tag it targets,
 * whether it exports unit tests, and whether the component ends up active. These answers are
 * recomputed on each call from the parser, mostly from its "@@@"-separated deployment type string.
 * The only mutable state is the activation flag, which defaults to active.
 */
package com.velnonex.ibis.server.workflow.deployment;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseParser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DeploymentRequest {

	/**
	 * A workflow key equal to this marker, ignoring case, makes the request a module deployment.
	 */
	private static final String DUMMY_MODULE_DEPLOYMENT_WORKFLOW_NAME = "-----";
	private static final String DELIMITER = "@@@";
	private static final String HEAD = "HEAD";
	private static final String EXPORT_TAG = "EXPORT_TAG_";

	private final DeploymentResponseParser parser;
	private final ClientUID clientUID;
	private final String objectType;

	private boolean isActiveDeployment = true; // if true then component will become active after deployment, otherwise inactive 

	public DeploymentRequest(ClientUID clientUID, DeploymentResponseParser parser, String objectType) {
		this.clientUID = clientUID;
		this.parser = parser;
		this.objectType = objectType;
	}

	public String getRemoteUserName() {
		return "";
	}

	public String getUserName() {
		return "";
	}

	public List<RemoteSystem> getRemoteSystems() {
		return null;
	}

	/**
	 * True if any workflow key matches the marker or the deployment type starts with
	 * "module_export", case-sensitively; otherwise false.
	 */
	public boolean isModuleDeployment() {
		Hashtable<String,Hashtable<String,Hashtable<String,Hashtable<String,ModuleVariableDeploymentData>>>> workflowDeployList = parser.getWorkflowDeployList();
		Enumeration<String> wfKeys = workflowDeployList.keys();
		while(wfKeys.hasMoreElements()){
			String workflowName = wfKeys.nextElement();
			if (workflowName.equalsIgnoreCase(DUMMY_MODULE_DEPLOYMENT_WORKFLOW_NAME)) {
				return true;
			}
		}
		String deploymentType = parser.getDeploymentType();
		if (deploymentType.startsWith("module_export")) {
			return true;
		}
		return false;
	}

	public ClientUID getClientUID() {
		return clientUID;
	}

	public String getDeploymentType() {
		return parser.getDeploymentType();
	}

	public String getTag() {
		String result = "";
		String[] split = getDeploymentType().split(DELIMITER);
		for (String string : split) {
			if (string.startsWith(EXPORT_TAG)) {
				result = string.substring(EXPORT_TAG.length(), string.length());
				break;
			}
		}
		if (result.isEmpty() || result.equalsIgnoreCase(HEAD)) {
			return null;
		}else{
			return result;
		}

	}


	/**
	 * Case-sensitive substring test anywhere in the deployment type.
	 */
	public boolean isUnitTestsDeployment() {
		return getDeploymentType().contains("EXPORT_UNITTESTS_REPOSITORY");
	}

	public boolean isActiveComponentDeployment() {
		return isActiveDeployment;
	}

	public void setActiveDeployment(boolean isActiveDeployment) {
		this.isActiveDeployment = isActiveDeployment;

	}



}
