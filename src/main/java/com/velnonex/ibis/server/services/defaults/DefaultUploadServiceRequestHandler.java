/*
 * Routes an uploaded byte payload to a server operation chosen by substrings of the request's file
 * type: storing module properties, updating or deleting modules or workflows, registering or
 * deleting plugins, or importing profiles. handleUpload reads the file name, type, user and parent
 * user name from the request and picks a branch. Group names and version-deletion details are
 * parsed out of the file type string by the two parsing helpers. Engines and facades are fetched
 * from the ServerComponentRegistry singleton on every use rather than kept in fields. After every
 * branch except the early-returning group-properties one, listeners are pushed to each cached
 * IGUASU websocket session URL.
 */
package com.velnonex.ibis.server.services.defaults;

import com.velnonex.ibis.plugins.iguasu.handler.FlowFilePackageHandler;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUListenerHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.importexport.ImportServiceRequestHandler;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISClassPathManager;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;

/**
 * Default implementation of an upload request handler
 */
public class DefaultUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultUploadServiceRequestHandler.class);

	private static final String UPLOAD_PROFILE = "profile";

	private static final String UPLOAD_USER_MODULE_PROPERTIES_WAS_USER_FORMAT = "user_format";
	
	/**
	 * Contains the text of UPLOAD_USER_MODULE_PROPERTIES_WAS_USER_FORMAT, so "user_format_group"
	 * would also pass the startsWith check; handleUpload therefore tests this marker first.
	 */
	private static final String UPLOAD_GROUP_MODULE_PROPERTIES_WAS_USER_FORMAT_GROUP = "user_format_group";

    /**
     * Contains "module", so such uploads reach uploadModule, which then reads the group name from
     * the type.
     */
    private static final String UPLOAD_USER_MODULE_GROUP = "user_module_group";

	private static final String UPLOAD_MODULE = "module";

	private static final String UPLOAD_PLUGIN_DATA = "plugin";

	private static final String UPLOAD_WORKFLOW = "workflow";
	
	/**
	 * Contains "workflow", so such uploads reach uploadWorkflow, which then reads the group name
	 * from the type.
	 */
	private static final String UPLOAD_USER_WORKFLOW_GROUP = "user_workflow_group_";
	
	/**
	 * Contains FILE_TYPE_PART_GROUP, which is why getUserGroupNameFromFileType must test this
	 * longer marker first.
	 */
	private static final String FILE_TYPE_PART_GROUP_WITH_MODULES = "_group_withModules_";
	
	private static final String FILE_TYPE_PART_GROUP = "_group_";
	
	private static final String FILE_TYPE_PART_WITH_MODULES = "_withModules_";
	    
	private static final String FILE_TYPE_PART_WITH_VERISONS = "_versions_";
	    
	private static final String FILE_TYPE_PART_WITH_VERISONS_DELETION_KEY = "versionDeletionKey";
	    
	private static final String FILE_TYPE_PART_WITH_VERISONS_DELETION_VALUE = "versionDeletionValue";
	    
	private static final String DELETE_WITH_MODULES_FLAG = "deleteWithModulesFlag";
	
	private static final String CHECKIN_COMMENT_SEPARATOR = "###CheckinComment###";

	private static final String FILE_TYPE_PART_DELETE = "delete_";

	private static final String WEB_SERVICES_CONNECTOR = "Web Services Connector";

	/**
	 * Property key under which uploadModuleProperties stores the reserialized WSDL that the module
	 * held before the upload.
	 */
	public static final String VALID_WSDL_DATA = "ValidWsdlData";
	public static final String WSDL_DATA = "WsdlData";

	public DefaultUploadServiceRequestHandler(UploadServiceRequest request) throws VelnonexException {
		super(request);
	}

	/**
	 * Accepts every request; unsupported file types are rejected later in handleUpload by an
	 * exception.
	 */
	@Override
	public boolean canHandleRequest() {
		return true;
	}

	@Override
	public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
		if(Tracer.isDebugEnabled())
			Tracer.debug("handleUpload("+getRequestID()+"): "+getRequest());
		String fileNameWithClientUID = getRequest().getRawFileName();
		String fileType = getRequest().getFileType();
		String userName = getRequest().getUserName();
		// The stripped name is only used by the two module-properties branches; the other branches
		// re-read the raw name for their ClientUID.
		String fileName = ClientUID.removeToolsetClientUID(fileNameWithClientUID);

		// Checked before any other marker and returns early, so group property uploads never push
		// IGUASU listeners.
		if (fileType.contains(UPLOAD_GROUP_MODULE_PROPERTIES_WAS_USER_FORMAT_GROUP)) {
		    uploadModuleProperties(uploadMessageContent, fileName);
			return;
		}
		// The delete marker may appear anywhere in the type; the profile and module-properties
		// branches ignore it.
		boolean deleteFlag = fileType.contains(FILE_TYPE_PART_DELETE);
		
		String suParentUserName = getRequest().getSUParentUserName();

		// Branch order matters: a type containing both "module" and "workflow" goes to
		// uploadModule. The case-sensitive match does not see "Modules" in "_withModules_", so
		// workflow-with-modules types still reach the workflow branch.
		if (fileType.contains(UPLOAD_MODULE)){
			uploadModule(uploadMessageContent, fileType, userName, deleteFlag, suParentUserName);
		} else if (fileType.contains(UPLOAD_WORKFLOW)) {
			uploadWorkflow(uploadMessageContent, fileType, userName, deleteFlag,
					suParentUserName);
		} else if (fileType.contains(UPLOAD_PLUGIN_DATA)) {
			// Plugin payloads are decoded as UTF-8 text before being passed to the plugin engine.
			String message = StringUtil.createStringUTF8(uploadMessageContent);
			if (deleteFlag){
				deletePlugin(message, userName, suParentUserName);
			} else {
				registerPlugin(message, userName, suParentUserName);
			}
		} else if (fileType.contains(UPLOAD_PROFILE)) {
			uploadProfile(uploadMessageContent, fileType);
		} else if (fileType.startsWith(UPLOAD_USER_MODULE_PROPERTIES_WAS_USER_FORMAT)) {
		    uploadModuleProperties(uploadMessageContent, fileName);
		} else {
			// Throwing here also skips the listener push below.
			Tracer.error("handleUpload: Unsupported server call! request=["
					+ getRequest() + "]");
			throw new VelnonexException(
					"Unsupported server call!");
		}
		// After a successful save the new listeners need to be pushed to the connected clients
		this.sendListenersForIGUASUConnections();
	}

	/**
	 * Handles the push of the new listeners for an IGUASU connection.
	 */
	private void sendListenersForIGUASUConnections() {
		// A fresh handler is built for each upload; if no session URLs are cached, nothing is
		// pushed.
		IGUASUListenerHandler iguasuListenerHandler = new IGUASUListenerHandler(new FlowFilePackageHandler());
		Set<String> iguasuUrls = WebSocketSessionCache.getAllSessionUrls();
		for (String url : iguasuUrls) {
			iguasuListenerHandler.pushListeners(url);
		}
	}

	private void uploadProfile(byte[] uploadMessageContent, String fileType) throws VelnonexException {
		// The payload is read as a profile stream, with the file type passed through, and the
		// profiles are then written out by writeProfiles.
		getProfileEngine().setProfilesFromInputStream(
				new ByteArrayInputStream(uploadMessageContent), true, true, fileType);
		getProfileEngine().writeProfiles();
	}

	private void uploadWorkflow(byte[] uploadMessageContent, String fileType, String loginUser,
			boolean deleteFlag, String suParentUserName) throws VelnonexException {
		// The target defaults to the login user; a group name is only parsed when the type carries
		// the user-workflow-group marker.
		String userOrGroupName = loginUser;
		if (fileType.contains(UPLOAD_USER_WORKFLOW_GROUP)) {
			userOrGroupName = getUserGroupNameFromFileType(fileType, loginUser);
        }
		boolean deleteWithModulesFlag = fileType.contains(FILE_TYPE_PART_WITH_MODULES);
		boolean versionDeleteFlag = fileType.contains(FILE_TYPE_PART_WITH_VERISONS);
		
		// get client and request ID (if existing)
		String clientUIDWithAddedFlags = getRequest().getRawFileName();
				
		// check for onlyMinorModifications flag
		boolean onlyMinorModifications = false;
		ClientUID clientUID;
		// For a raw name of "onlyminormodifications@@@abc", the flag becomes true and "abc" is
		// handed to ClientUID; without the prefix, the whole raw name is used.
		if(clientUIDWithAddedFlags != null && clientUIDWithAddedFlags.startsWith("onlyminormodifications@@@")){ // Since onlyMinorModifications is always a prefix we know here that we have it
			onlyMinorModifications = true;
			String tmpClientUID = clientUIDWithAddedFlags.substring("onlyminormodifications@@@".length(), clientUIDWithAddedFlags.length());
			clientUID = ClientUID.clientUIDFromObjectNameOrType(tmpClientUID);
		}else{
			clientUID = ClientUID.clientUIDFromObjectNameOrType(clientUIDWithAddedFlags);
		}
		
		// The context always carries the login user, even when the change targets a group.
		ModelChangeContext context = new ModelChangeContext(loginUser, clientUID);
		if (deleteFlag){
		    if (versionDeleteFlag){
		        
		        // Holds the deletion key and value, or nothing if the type lacks a valid four-part
		        // detail tail, plus the with-modules flag as the string "true" or "false".
		        Map<String,String> parameters = new HashMap<String, String>();
		        parameters.putAll(getVersionDeletionKeyValueFromFileType(fileType));
		        parameters.put(DELETE_WITH_MODULES_FLAG, String.valueOf(deleteWithModulesFlag));
		    
				//delete all required workflow versions
				ServerComponentRegistry.getInstance().getModelChangeFacade().deleteWorkflowVersions(suParentUserName, userOrGroupName, uploadMessageContent,
						true, context, true, parameters);
                
            } else {
				ServerComponentRegistry.getInstance().getModelChangeFacade().deleteWorkflows(suParentUserName, userOrGroupName, uploadMessageContent,
						true, deleteWithModulesFlag, context, true);
            }
		} else{
			// Only the update path uses onlyMinorModifications; the delete paths ignore it.
			ServerComponentRegistry.getInstance().getModelChangeFacade().updateWorkflows(suParentUserName, userOrGroupName, uploadMessageContent, true, true, true,
					context, true, null, onlyMinorModifications);
		}
	}

	private void uploadModule(byte[] uploadMessageContent, String fileType, String loginUser,
			boolean deleteFlag, String suParentUserName) throws VelnonexException {
		String userName = loginUser;
		// Same group rule as workflows, keyed on the user-module-group marker.
		if (fileType.contains(UPLOAD_USER_MODULE_GROUP)) {
			userName = getUserGroupNameFromFileType(fileType, loginUser);
        }
		boolean versionDeleteFlag = fileType.contains(FILE_TYPE_PART_WITH_VERISONS);
		
		// get client and request ID (if existing)
		ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(getRequest().getRawFileName());
				
		// Both the update and the delete paths need the resolved user or group entity.
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(userName);
		ModelChangeContext context = new ModelChangeContext(loginUser, clientUID);
        if (deleteFlag) {
        	// For deletion, the payload is deserialized only to collect the module names to
        	// remove.
        	Hashtable<String, GlobalModuleData> updateModuleTable = ServerComponentRegistry.getInstance()
        			.getWorkflowEngine().deserializeModuleDataObjects(userEntity, uploadMessageContent, context);
        	// The set drops duplicate module names before the delete call.
        	Set<ModuleName> modulesToDelete = new HashSet<ModuleName>(updateModuleTable.size());
        	for (GlobalModuleData moduleData : updateModuleTable.values()) {
               modulesToDelete.add(moduleData.getModuleNameObject());
        	}
            if (versionDeleteFlag){
                //delete versions
            	getModelChangeFacade().deleteModuleVersions(suParentUserName, userEntity,
            			modulesToDelete, true, context, true, getVersionDeletionKeyValueFromFileType(fileType));
            } else {
            	getModelChangeFacade().deleteModules(suParentUserName, userEntity,modulesToDelete,
            			true, true, true, context, true, false);
            }
        } else {
        	getModelChangeFacade().updateModules(suParentUserName, userEntity,
        			uploadMessageContent, true, true, true, context, true);
        }
	}
	
    private ModelChangeFacade getModelChangeFacade() {
        return ServerComponentRegistry.getInstance().getModelChangeFacade();
    }

    /**
     * For "MyMod.xml###CheckinComment###fixed", the comment is taken after the separator, the name
     * is cut at the first "###" to "MyMod.xml", and the module name becomes "MyMod".
     */
    private void uploadModuleProperties(byte[] uploadMessageContent, String fileNameWithExtension)
				throws VelnonexException {
    	String checkInComment = "";
    	if ( fileNameWithExtension.contains(CHECKIN_COMMENT_SEPARATOR) ) {
    		checkInComment = ImportServiceRequestHandler.getStringAfterSeparatorOrNull(fileNameWithExtension, CHECKIN_COMMENT_SEPARATOR);
            fileNameWithExtension = fileNameWithExtension.substring(0, fileNameWithExtension.indexOf("###"));
		}

        ModuleName moduleName = new ModuleName(getFileNameWithoutExtension(fileNameWithExtension));

		IBISPropertyHandler handler = new IBISPropertyHandler(new ByteArrayInputStream(uploadMessageContent));
        // Only modules whose plugin name matches "Web Services Connector", ignoring case, get the
        // WSDL carry-over; modules with no data skip it.
        if(null != getModelDataFacade().getModuleData(moduleName) &&
           getModelDataFacade().getModuleData(moduleName).getPluginName().equalsIgnoreCase(WEB_SERVICES_CONNECTOR)) {
            // The properties held before the upload must be read here, before setModuleProperties
            // replaces them, or the old WsdlData would be lost.
            IBISPropertyHandler initialCacheEntry = getModelDataFacade().getModuleProperties(moduleName);
            if(null != initialCacheEntry && null != initialCacheEntry.getProperty(WSDL_DATA)) {
                // The old WsdlData string is parsed into an XML document and serialized again
                // before it is stored under ValidWsdlData on the new handler.
                Document validWsdl = XmlUtil.getDocument(new StringReader(initialCacheEntry.getProperty(WSDL_DATA)));
                handler.setProperty(VALID_WSDL_DATA, XmlUtil.serialize(validWsdl));
            }
        }

		getModelDataFacade().setModuleProperties(moduleName, handler);

        // The check-in comment is applied after the new properties are stored and is skipped when
        // it is empty or unset.
        if (StringUtil.isSet(checkInComment)) {
        	getModelDataFacade().getModuleData(moduleName).setCheckinComment(checkInComment);
		}
	}

	private void registerPlugin(String message, String userName, String suParentUserName) throws VelnonexException {
		getPluginEngine().registerPlugins(suParentUserName, message, userName);
		updateProfilesAndClasspath();
	}

	private void deletePlugin(String message, String userName, String suParentUserName)throws VelnonexException {
		getPluginEngine().deletePlugins(suParentUserName, message, userName);
		updateProfilesAndClasspath();
	}

	/**
	 * Shared by plugin registration and deletion: profiles are written and then the plugin class
	 * loader is refreshed.
	 */
	private void updateProfilesAndClasspath() throws VelnonexException {
		getProfileEngine().writeProfiles();
		getClassPathManager().updatePluginClassLoader();
	}

    /**
     * Returns the default when the type is unset or no marker matches. Examples:
     * "user_workflow_group_withModules_Sales" gives "Sales", and "user_workflow_group_Sales" gives
     * "Sales".
     */
    String getUserGroupNameFromFileType(String fileType, String defaultUserGroupName) {
        String groupName = defaultUserGroupName;
        if(StringUtil.isSet(fileType)){
         // case group with modules
            if(fileType.contains(FILE_TYPE_PART_GROUP_WITH_MODULES)){
                groupName = extractGroupName(fileType, FILE_TYPE_PART_GROUP_WITH_MODULES);
            }
         // case version
            else if(fileType.contains(FILE_TYPE_PART_WITH_VERISONS)){
                // look if it is version with modules 
                String tmpFileType;
                if(fileType.contains(FILE_TYPE_PART_WITH_MODULES)){
                    tmpFileType = extractGroupName(fileType,
                            FILE_TYPE_PART_WITH_MODULES);
                }else{
                    //simple version
                    tmpFileType = extractGroupName(fileType,
                            FILE_TYPE_PART_WITH_VERISONS);
                }
                
                String fileTypeParts [] = tmpFileType.split("_");
                // A tail made only of underscores splits into an empty array, and the default name
                // is kept.
                if(fileTypeParts.length > 0){
                    groupName = fileTypeParts[0];
                }
            }
            // case group only
            else if(fileType.contains(FILE_TYPE_PART_GROUP)){
                groupName = extractGroupName(fileType, FILE_TYPE_PART_GROUP);
            }
        }
        return groupName;
    }
    
    /**
     * Returns everything after the first occurrence of the marker; callers test contains first, so
     * the index is never negative.
     */
    private String extractGroupName(String fileType, String partMarker){
        int index = fileType.indexOf(partMarker);
        return fileType.substring(index + partMarker.length());
    }

    /**
     * Gets version deletion key and value from file type. If they are not valid, the returned map stays empty.
     */
    private Map getVersionDeletionKeyValueFromFileType(String fileType) {
        Map versionDeletionDetails = new HashMap();
        if(StringUtil.isSet(fileType)){
            // The tail from the key marker must split on "_" into exactly four parts. For example,
            // "versionDeletionKey_k_versionDeletionValue_v" yields key "k" and value "v"; any
            // other count leaves the map empty.
            int index = fileType.indexOf(FILE_TYPE_PART_WITH_VERISONS_DELETION_KEY);
            if (index >= 0) {
                String tmpDetails = fileType.substring(index);
                String tmpDeletionDetails [] = tmpDetails.split("_");
                if (tmpDeletionDetails.length == 4) {
                    versionDeletionDetails.put(FILE_TYPE_PART_WITH_VERISONS_DELETION_KEY, tmpDeletionDetails[1]);
                    versionDeletionDetails.put(FILE_TYPE_PART_WITH_VERISONS_DELETION_VALUE, tmpDeletionDetails[3]);
                }
            }
        }
        return versionDeletionDetails;
    }
	
	private IBISProfileEngine getProfileEngine() {
		return ServerComponentRegistry.getInstance().getProfileEngine();
	}

	private IBISPluginEngine getPluginEngine() {
		return ServerComponentRegistry.getInstance().getPluginEngine();
	}

	private ModelDataFacade getModelDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
	}

	private IBISClassPathManager getClassPathManager() {
		return ServerComponentRegistry.getInstance().getClassPathManager();
	}
	
	/**
	 * Strips only the last extension, so "MyMod.xml" becomes "MyMod"; it is protected so
	 * subclasses can change how module names are derived.
	 */
	protected String getFileNameWithoutExtension(String fileNameWithExtension) {
		return FilenameUtils.removeExtension(fileNameWithExtension);
	}

}
