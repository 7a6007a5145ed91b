/*
 * Builds the identifiers a deployment uses for one target system: an operation name made from the
 * subclass's source type, an optional import marker, the activation state and an "@@@" delimiter,
 * followed by a user or group name and the client UID. Subclasses supply only the source type
 * through appendDeploymentOperationSourceType, and everything else comes from the shared
 * DeploymentRequest. For a remote target the user or group is resolved by querying the remote
 * client for the login's user entity and the groups it may administrate. A local client stands in
 * when no remote client applies. Helpers also derive a per-user temp deploy directory and the
 * archive file name.
 */
package com.velnonex.ibis.server.workflow.deployment;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLocalClient;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Vector;

public abstract class AbstractDataDeployer {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractDataDeployer.class);
	
	/**
	 * Compared, ignoring case, against the system name in isImportWithDeployment and against the
	 * system URL in getRemoteClient.
	 */
	public static final String WORKFLOW_IMPORT_WITH_DEPLOYMENT = "ISInternal@@@WFImportWithDeployment";
	/**
	 * Selector values read from RemoteSystem.getUserOrGroup and matched ignoring case; any other
	 * selector value is treated as the name of an additional user group.
	 */
	public static final String USER_DEPLOY = "user";
	private static final String IBIS_DEPLOY_PROPERTIES_XML_FILE_NAME = "ibis_deploy_properties.xml";
	private static final String IBIS_DEPLOY_TRUSTSTORE = "ibis_deploy_truststore";

	public static final String GROUP_DEPLOY = "group";
	public static final String SUPER_GROUP_DEPLOY = "superGroup";
	

	
	private final DeploymentRequest request;

	/**
	 * Resolves to <temp>/<userName>/tmp/deploy. When createDirectory is true, the workflow engine
	 * first creates the user directory under the temp root and then the deploy directory below its
	 * tmp folder, so the parent exists before the child.
	 */
	private String getDeployWorkingDirectory(String userName, boolean createDirectory) {		
		String userDirName = IBISController.getIBISTempDirectory() + File.separator + userName;
		if (createDirectory){
		    ServerComponentRegistry.getInstance().getWorkflowEngine().createWorkingDirectory(IBISController.getIBISTempDirectory(), userName);					
		}
		if ( createDirectory ) {
			ServerComponentRegistry.getInstance().getWorkflowEngine().createWorkingDirectory(userDirName+ File.separator + "tmp" + File.separator, "deploy");
		}
		return(userDirName + File.separator + "tmp" + File.separator + "deploy");	
	}

	/**
	 * Removes only the first colon, e.g. "host:8080" becomes "host8080" and "a:b:c" becomes
	 * "ab:c"; a name without a colon is returned unchanged.
	 */
	private static String convertRemoteSystemNameToDirectoryName(String string) {
		int index = string.indexOf(":");
		if ( index != -1)
			return(string.substring(0, index) + string.substring(index + 1, string.length()));
		else
			return(string);
	}
	
	/**
	 * Concatenates operation name, user or group name and client UID, e.g.
	 * "workflow_deploy_active@@@" + "alice" + the UID string.
	 */
	private String getDeploymentFileType(RemoteSystem remoteSystem) throws VelnonexException {
		return getDeploymentOperationName(remoteSystem)
				+ getDeploymentUserOrGroupName(remoteSystem)
				+ getClientUIDAsString();		
	}

	public AbstractDataDeployer(DeploymentRequest request) {
		this.request = request;
	}

	/**
	 * Example: a workflow deployer, no import, active request gives "workflow_deploy_active@@@"; a
	 * module deployer with import and inactive request gives
	 * "module_importwithdeploy_deactive@@@", with no underscore between "importwith" and "deploy".
	 */
	String getDeploymentOperationName(RemoteSystem remoteSystem) {
		StringBuilder builder = new StringBuilder();
		appendDeploymentOperationSourceType(builder);
		builder.append("_");
		appendDeploymentOperationSourceTypeImportWithDeployment(builder,remoteSystem);
		builder.append("deploy");
		builder.append("_");
		appendDeploymentOperationSourceTypeActivation(builder);
		builder.append("@@@");


		return builder.toString();
	}

	private void appendDeploymentOperationSourceTypeImportWithDeployment(
			StringBuilder builder, RemoteSystem remoteSystem) {
		if ( isImportWithDeployment(remoteSystem)) {
			builder.append("importwith");
		}
	}

	private void appendDeploymentOperationSourceTypeActivation(StringBuilder builder) {
		if ( getRequest().isActiveComponentDeployment()) {
			builder.append("active");
		} else {			
			builder.append("deactive");
		}
	}

	protected abstract void appendDeploymentOperationSourceType(StringBuilder builder);

	/**
	 * The system name is kept when the selector is "user" or there is no remote client. Otherwise
	 * the name starts as the login and is then replaced either by a valid additional group or by
	 * an entry from the administrable group list.
	 */
	private String getDeploymentUserOrGroupName (RemoteSystem remoteSystem) throws VelnonexException {
		String selectedUserOrGroup = remoteSystem.getUserOrGroup();
		
		// selectedUserOrGroup is NOT "user" ==> a user or group was selected
		// OR
		// remoteSystem or remoteClient is NULL ==> local system was selected

		String userOrGroupName = remoteSystem.getName();
		I_IBISClientInterface remoteClient = getRemoteClient(remoteSystem);
		if (!(selectedUserOrGroup.equalsIgnoreCase(USER_DEPLOY)) && remoteClient !=null) {
			boolean selectedUserGroupIsValidAdditionalUserGroup = false;
			// check only, if an additional user group was selected
			if (!(selectedUserOrGroup.equalsIgnoreCase(GROUP_DEPLOY)) &&
					!(selectedUserOrGroup.equalsIgnoreCase(SUPER_GROUP_DEPLOY)) ) {
				// get the additional user groups from the user entity
				IBISUserEntity remoteUser = getRemoteUser(remoteClient, remoteSystem);
				if ( remoteUser != null ) {
					List<String> additionalUserGroups = remoteUser.getAdditionalUserGroups();
					// check, if the selected group is in list, because the groups can be changed in the repository
					// so we want to be sure about this
					if ( additionalUserGroups.contains(selectedUserOrGroup) ) {
						// the selected group is in the list of additional groups --> use this group for filling the flag "userOrGroup" ...
						// ... otherwise use the group from "groups_for_user_to_admin"
						selectedUserGroupIsValidAdditionalUserGroup = true;
					}
				}
			} 
			
			userOrGroupName = remoteSystem.getLogin();
			if (!selectedUserGroupIsValidAdditionalUserGroup) {
				
				// selectedUserOrGroup IS "group" --> the first group is taken
				// selectedUserOrGroup IS "superGroup" --> the second group is taken
				// otherwise --> the last group found is taken

				// this call gives back the groups the login user may administrate
				String objectType = "groups_for_user_to_admin";
				String objectName = "";				
				// An empty group list leaves userOrGroupName as the login set just above.
				Vector <String> groups = remoteClient.getObjectList(remoteSystem.getLogin(), objectName, objectType);

				// check list of groups
				for ( int i = 0; i < groups.size(); i++){
					userOrGroupName =  groups.get(i);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getDeploymentUserOrGroupName(): "+i+".) found userGroup="+userOrGroupName);
					}					
					if (selectedUserOrGroup.equalsIgnoreCase(GROUP_DEPLOY)) {
						break;
					}
					if ((i == 1) && (selectedUserOrGroup.equalsIgnoreCase(SUPER_GROUP_DEPLOY))) {
						break;
					} 
					// in all other cases, proceed...
				}
			} else {
				// use now the selected "useradditional" group for filling the flag "userOrGroup"
				userOrGroupName = selectedUserOrGroup;
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("getDeploymentUserOrGroupName(): set userGroup to selected additional userGroup="+userOrGroupName);
				}					
			}			
		}
		return userOrGroupName;
	}

	/**
	 * Returns null when the remote returns no XML as judged by StringUtil.isSet, so the caller
	 * checks for null before reading additional groups.
	 */
	private IBISUserEntity getRemoteUser(I_IBISClientInterface remoteClient, RemoteSystem remoteSystem)
			throws VelnonexException {
		// load the user entity of the remote login
		IBISUserEntity remoteUser = null;

		String xmlString = "";				
		String objectType = "getUserOrUserGroup";				
		xmlString = remoteClient.getObject(remoteSystem.getLogin(), remoteSystem.getLogin(), objectType );
		if ( StringUtil.isSet(xmlString)) {
			remoteUser = new IBISUserEntity();
			remoteUser.fromXMLString(xmlString);
		}
		return remoteUser;
	}

	private String getClientUIDAsString() {
		return getRequest().getClientUID().getUID();
	}

	private String getDeploymentFileName() {
		if ( isModuleDeployment()) {
			return "module.zip";
		} else {
			return "workflow.zip";
		}
	}


	/**
	 * Substitutes an IBISLocalClient whenever getRemoteClient returns null, so this method never
	 * returns null.
	 */
	private I_IBISClientInterface getClient(RemoteSystem system) throws VelnonexException {
		I_IBISClientInterface client = getRemoteClient(system);
		if(client == null) {
			client = new IBISLocalClient();					
		}
		return client;
	}
	
	/**
	 * A SOAP client, using the deploy truststore, is created only when the URL equals
	 * WORKFLOW_IMPORT_WITH_DEPLOYMENT ignoring case; every other URL gives null, which callers
	 * treat as a local target.
	 */
	private I_IBISClientInterface getRemoteClient(RemoteSystem system) throws VelnonexException {
		I_IBISClientInterface client = null;
		String remoteSystemURL = system.getUrl();
		if (remoteSystemURL.equalsIgnoreCase(WORKFLOW_IMPORT_WITH_DEPLOYMENT)) {
		    client = new IBISSoapClient(remoteSystemURL, getTrustStoreFile());
		} 
		
		return client;
	}
	
	/**
	 * Looks for conf/ibis_deploy_truststore under the root directory and returns its absolute path
	 * only if the file exists, otherwise an empty path.
	 */
	private String getTrustStoreFile() {
		
		File trustStoreFile = new File(IBISController.getIBISRootDirectory(), "conf" + File.separator + IBIS_DEPLOY_TRUSTSTORE);		
		if (trustStoreFile.exists()) {
			return trustStoreFile.getAbsolutePath();
		} else
			return "";		
	}

	private String getUserName(RemoteSystem remoteSystem) throws VelnonexException {
		if (getClient(remoteSystem) != null) {
			getRequest().getRemoteUserName();
		}
		
		// this is the default = current user
		return getRequest().getUserName();
	}

	protected boolean isModuleDeployment() {
		boolean isModuleDeployment = getRequest().isModuleDeployment();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Module deployment is active="+isModuleDeployment);
		}		
		return  isModuleDeployment;
	}

	/**
	 * Tests the system name, not its URL.
	 */
	protected boolean isImportWithDeployment(RemoteSystem remoteSystem) {
		return remoteSystem.getName().equalsIgnoreCase(AbstractDataDeployer.WORKFLOW_IMPORT_WITH_DEPLOYMENT);
	}

	protected DeploymentRequest getRequest() {
		return request;
	}

}
