package com.velnonex.ibis.server;
import com.velnonex.ibis.plugins.bsias4.I_IBIS_Security_PluginInterface;
import com.velnonex.ibis.plugins.hsm.cache.HsmCertificateCache;
import com.velnonex.ibis.plugins.hsm.cache.HsmKeyStoreCache;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleNameWithVersion;
import com.velnonex.ibis.server.repository.IBISRequestProcessor;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class IBISController implements Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

	private ServerComponentRegistry registry;



    private void performRefreshCertificateCacheActionInBsiAs4() {
        Optional<HsmCertificateCache> hsmCertificateCacheObject = ServerComponentRegistry.getInstance().getHsmCertificateCacheObject();
        // check if the HSM certificate cache is available
        if (hsmCertificateCacheObject.isPresent()) {
            hsmCertificateCacheObject.get().invalidateCache();
        } else {
            Tracer.error("HSM Certificate Cache object is not present.");
        }
    }
    private void performClearCrlCacheAction(){
        Optional<I_IBIS_Security_PluginInterface> bsiPluginObject = ServerComponentRegistry.getInstance().getBSIAS4PluginObject();
        if(bsiPluginObject.isPresent()){
            try {
                bsiPluginObject.get().clearCache(I_IBIS_Security_PluginInterface.CacheType.CRL);
            } catch (VelnonexException e){
                Tracer.error("Exception during CRL cache clearance.", e);
            }
        }
    }
    /**
     * invalidates the HSM key store cache, if it is available
     */
    public void performRefreshCertificateCacheActionInVelnonex() {
        Optional<HsmKeyStoreCache> hsmCacheObject = ServerComponentRegistry.getInstance().getHsmKeyStoreCacheObject();
        // check if the HSM key store cache is available
        if (hsmCacheObject.isPresent()) {
            hsmCacheObject.get().invalidateCache();
        } else {
            Tracer.error("HSM Cache object is not present.");
        }
    }

	/**
	 * processes the repository request given as XML in objectType with a temporary workspace login
	 * @return the serialized result document
	 */
	private String getRepositoryElement(String suParentUserName, String user, String objectType, ClientUID clientUID,
			String switchUserGroup) throws VelnonexException {
		IBISWorkspaceHandler wsh = null;
		try {
			Element requestElement = XmlUtil.getDocument(new StringReader(objectType)).getRootElement();
			wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName, clientUID, switchUserGroup);
			Element res = new IBISRequestProcessor(wsh).processRequest(requestElement);
			return XmlUtil.serialize(DocumentHelper.createDocument(res));
		} catch (VelnonexException ex) {
			Tracer.error("Repository:", ex);
			throw ex;
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
	}
	
	private long computeAdler32Checksum(String filePath) throws IOException{
		File file = new File(filePath);
		byte[] fileContent = Files.readAllBytes(file.toPath());
		Checksum checksum = new Adler32();
		checksum.update(fileContent, 0, fileContent.length);
		return checksum.getValue();
	}
	
	private String getUnencryptedModulePropertyString(ModuleName moduleName){
		IBISPropertyHandler props = IBISCore.getAACModelDataFacade().getModuleProperties(moduleName);
		if(props == null){
			Tracer.error("getModulePropertyString: Unable to get module properties for module '"+moduleName.getName()+"'");
			return null;
		}
		return props.getDocument().asXML();
	}
	
	/**
	 * extracts a number from the objectType String, which is split at "@@@";
	 * the value after the first "@@@" is parsed as long.
	 * @param objectType the string to scan for the number
	 * @param paramName if objectType equals this name, no number is extracted
	 * @return the extracted number, or 0 if none could be extracted
	 */
	protected long extractNumberParameter(String objectType, String paramName){
		long startTime = 0;
		if(!objectType.equals(paramName)){
			if(objectType.indexOf("@@@")>0){
				String[] tokens = objectType.split("@@@");
				try{
					if(tokens.length > 1){
						startTime = Long.parseLong(tokens[1]);
					}
				}catch(Exception e){
					Tracer.warn("Cannot extract start time from string "+StringUtil.quoted(objectType), e);
				}
			}
		}
		return startTime;
	}
	 /** remove suffix .xml from object name.
	  * @param objectName eg. "DefaultPresentation.xml"
	  * or version-hash rev "DefaultPresentationV1.0.xml.@@@.DefaultPresentation.xml.fc2896b14f8df0cb"
	  * @return object name used in module properties table or version graph table eg. "DefaultPresentation" or "DefaultPresentation.@@@.DefaultPresentation.fc2896b14f8df0cb"
	  */
	 protected static String removeXMLSuffixFromModulePropertiesObjectName(String objectName) {
		 if (objectName.endsWith(".xml")) {
			 return StringUtils.removeEnd(objectName, ".xml");
		 }
		 // e.g. "MyModule.xml.@@@.MyModule.xml.@@@.MyModule": drop the ".xml" before each separator
		 else {
			 return StringUtils.replace(objectName, ".xml.@@@.", ".@@@.");
		 }
	 }
	
	/**
	 * Returns module properties from cache with given name
	 * 
	 * @param context
	 * @param moduleNameWithOptionalVersion - module tag or name||tag
	 * @param userOrUserGroupName - we want to fetch models for tag with this username
	 * @return module properties as XML string, empty ("") if module not found
	 */
	protected String getModulePropertiesFromCache(ModelChangeContext context,
			String moduleNameWithOptionalVersion, String userOrUserGroupName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getModulePropertiesFromCache("+context+", moduleNameWithOptionalVersion="+moduleNameWithOptionalVersion+
					",  userOrUserGroupName="+userOrUserGroupName+")");
		}
		ModuleNameWithVersion moduleNameWithVersion = new ModuleNameWithVersion(moduleNameWithOptionalVersion);
		IBISPropertyHandler moduleProperties;
		if (moduleNameWithVersion.isHead()) {
			moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(moduleNameWithVersion.getModuleNameObject());
		} else {
			boolean alsoDeleted = true;
			moduleProperties = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion(moduleNameWithVersion.getModuleNameObject(), moduleNameWithVersion.getVersion(),
			alsoDeleted);
		}
		if (moduleProperties == null) {
			Tracer.warn("getModulePropertiesFromCache: moduleProperties not found for module "+moduleNameWithVersion);
			return "";
		}
		return moduleProperties.saveToString();
	}

	/** Tries to get module properties for
	 * - tag or 
	 * - active or head module, if tag version not found
	 * @param userName user name to check for module visibility rights, is allowed to be null
	 * @param tagName may be null
	 * @throws VelnonexException with i18n key MissingModuleConfiguration, if module was not found
	 */
	public IBISPropertyHandler getPropertyHandlerForModule(String moduleName, String userName, String tagName) throws VelnonexException {
		Tracer.debugf("getPropertyHandlerForModule: moduleName=%s, username=%s, tagName=%s", moduleName, userName,
				tagName);

		GlobalModuleData moduleData = null;

		if (tagName != null) {
			// try find tag version
			moduleData = getWorkflowEngine().getVersionEngine().getModuleDataForTagOnly(moduleName, tagName);
		}
		if (moduleData != null) {
			Tracer.debug("getPropertyHandlerForModule: found tagged module data");
		} else {
			moduleData = getWorkflowEngine().getActiveOrHeadModuleData(moduleName);
		}
		if (moduleData != null && userName != null) {
			Set<String> allowedUserAndUserGroupList = IBISUserEngine.getInstance().getUserAndUserGroupAndSuperUserGroup(
					userName);
			String moduleUserName = moduleData.getUser();

			if ((moduleUserName != null) && (!moduleUserName.equals("")) && !allowedUserAndUserGroupList.contains(moduleUserName)) {
				Tracer.debugf("getPropertyHandlerForModule: access denied to module %s for moduleUser %s",
						moduleName, moduleUserName);
				moduleData = null;
			}
		}
		IBISPropertyHandler propertyHandler = null;
		if (moduleData != null) {
			propertyHandler = IBISCore.getAACModelDataFacade()
					.getModulePropertiesForVersion(moduleData);
		}
		if (propertyHandler == null) {
			Tracer.debugf("getPropertyHandlerForModule: module properties not found for moduleName=%s", moduleName);
			throw new VelnonexException("MissingModuleConfiguration", moduleName);
		}
		return propertyHandler;
	}

	
	private void addModuleObjectListConfigPlugin(Vector<String> returnVector, String user,
			String userGroupToFetchModulesFor, String optionalTagName, boolean optionalComplete) {
		
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		
		if(IBISUserEngine.getInstance().isUser(userGroupToFetchModulesFor)){
			returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			return;
		}
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroupToFetchModulesFor);
		
		if (userGroupEntity == null) {
			//user group does not exist
			//return an empty list
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addModuleObjectListConfigPlugin: userGroupName " + userGroupToFetchModulesFor + " not found, return empty list");
			}
			returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			return;
		}
		boolean isVisibleForLoggedInUser = user.equals(userGroupToFetchModulesFor) ||
				IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroupOrAddUserGroup(user, userGroupToFetchModulesFor);
		if(!isVisibleForLoggedInUser) {
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addModuleObjectListConfigPlugin: user " + user + " does not have visibility/rights to view diagram of userOrGroupName " + userGroupToFetchModulesFor);
			}
			returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			return;
		}
		String superUserGroup = userGroupEntity.getUserGroup();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addModuleObjectListConfigPlugin: userGroupToFetchModulesFor=" +
					userGroupToFetchModulesFor + "superUserGroup = " + superUserGroup + ", optionalTagName=" + optionalTagName);
		}
		
		if (optionalComplete && userEntity!=null && "System Administrator".equalsIgnoreCase(userEntity.getRole())) {
			addAllModulesOfVelnonexInstance(returnVector, user, optionalTagName);
		}
		else {
			returnVector.add(getModulesForUserAsXMLString(userGroupToFetchModulesFor, optionalTagName));
		}
	}
	
	/**this is a method for adding the WorkflowObjectList of all Modules the user is allowed to see to the Vector returnVector
	 * - at first his "private" or groupdirectory
	 *- afterwards the super_user_group of his user-group (the velnonex-System-Administrators directory if he is a member of a group which was created on system level)
	 *
	 * @param user - the user who logged on (can be user or user_group)
	 * @param optionalTagName - can be given if a certain tag will be returned only - relevant for versioning model
	 * @param objectName - IBIS-Object-Type, e.g. module_properties_list, module_list
	 * @param switchUserGroup - for switching groups; used instead of the user's own group if set
	 */
	private void addModuleObjectList(Vector<String> returnVector, String user, String optionalTagName,
		String objectName, String switchUserGroup, boolean optionalComplete) {

		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);

		if (userEntity == null) {
			//user does not exist
			//return an empty list
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addModuleObjectList: user " + user + " not found, return empty list");
			}
			return;
		}
		String userGroup = switchUserGroup != null ? switchUserGroup : userEntity.getUserGroup();
		String userRole = userEntity.getRole();
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
		String superUserGroup = userGroupEntity.getUserGroup();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addModuleObjectList: userRole=" + userRole + ", userGroup=" + userGroup + ", superUserGroup="
				+ superUserGroup + ", optionalTagName=" + optionalTagName + ", switchUserGroup=" + switchUserGroup
				+ ", optionalComplete=" + optionalComplete);
		}
		if (objectName == null || objectName.equalsIgnoreCase("module_list")) {

		} else {
			registry.getEventManager().setSubscribedClient(objectName);
		}

		// add modules for optionalComplete-object, if we have a system
		// administrator
		// or the system-administrators group
		if (optionalComplete && userRole != null && "System Administrator".equalsIgnoreCase(userRole)) {
			addAllModulesOfVelnonexInstance(returnVector, user, optionalTagName);
		}

		else {
			// add modules of user
			returnVector.add(getModulesForUserAsXMLString(user, optionalTagName));

			if (!registry.getProfileEngine().existsUseRight(userRole, "edit_modules_in_groupdirectory")
				&& !registry.getProfileEngine().existsUseRight(userRole, "view_modules_in_groupdirectory")
				&& !registry.getProfileEngine().existsUseRight(userRole, "create_modules_in_groupdirectory")
				&& !registry.getProfileEngine().existsUseRight(userRole, "delete_modules_in_groupdirectory")) {
				returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			} else {
				returnVector.add(getModulesForUserAsXMLString(userGroup, optionalTagName));
			}
			if (userGroup.equals(superUserGroup)
				|| (!registry.getProfileEngine().existsUseRight(userRole, "edit_modules_in_supergroupdirectory")
					&& !registry.getProfileEngine().existsUseRight(userRole, "view_modules_in_supergroupdirectory")
					&& !registry.getProfileEngine().existsUseRight(userRole, "create_modules_in_supergroupdirectory")
					&& !registry.getProfileEngine().existsUseRight(userRole, "delete_modules_in_supergroupdirectory")
					)) {
				returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			} else {
				returnVector.add(getModulesForUserAsXMLString(superUserGroup, optionalTagName));
			}
		}
	}

	/**
	 * add modules of all users up to sysadmin to get all users modules for
	 * special user to admin this user
	 */
	private void addModuleObjectListFromUserToAdmin(Vector<String> returnVector, String user,
		String optionalTagName, String objectName, String switchUserGroup) {

		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		
		if (userEntity == null) {
			//user does not exist
			//return an empty list
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addModuleObjectList: user " + user + " not found, return empty list");
			}
			return;
		}
		String userGroup = switchUserGroup != null ? switchUserGroup : userEntity.getUserGroup();
		String userRole = userEntity.getRole();
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
		String superUserGroup = userGroupEntity.getUserGroup();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addModuleObjectList: userRole=" + userRole + ", userGroup=" + userGroup + ", superUserGroup="
				+ superUserGroup + ", optionalTagName=" + optionalTagName + ", switchUserGroup=" + switchUserGroup);
		}
		if (objectName == null || objectName.equalsIgnoreCase("module_group_list")) {

		} else {
			registry.getEventManager().setSubscribedClient(objectName);
		}
		// add modules of all users up to sysadmin to get all users modules for
		// special user to admin this user
		Vector<String> groupList = IBISUserEngine.getInstance().getGroupsForUserToAdmin(userGroup);
		Collections.reverse(groupList);
		groupList.add(userGroup);
		for (String group : groupList) {
			if (!registry.getProfileEngine().existsUseRight(userRole, "edit_modules_in_groupdirectory")
				&& !registry.getProfileEngine().existsUseRight(userRole, "view_modules_in_groupdirectory")) {
				returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			} else {
				returnVector.add(getModulesForUserAsXMLString(group, optionalTagName));
			}
		}

	}

	private String getModulesForUserAsXMLString(String user, String optionalTagName) {
		if (isNotHead(optionalTagName)) {
			return generateModuleXMLForTag(user, optionalTagName);
		} else {
			Set<GlobalModuleData> modulesForSuperUserGroup = registry.getDataFacade().getModelDataFacade().getModulesForUser(user);
			return StringUtil.createStringUTF8(new IBISModuleXMLWriter().writeModulesAsXMLByteArray(modulesForSuperUserGroup));
		}
	}

	/**
	 * for complete sysadmin add each modules for each user and each group and super group to returnVector
	 */
	private void addAllModulesOfVelnonexInstance(Vector<String> returnVector, String user,String optionalTagName) {
		int size = IBISUserEngine.getInstance().getUsersList().size();
		ArrayList<IBISUserEntity> usersList = new ArrayList<IBISUserEntity>();
		usersList.addAll(IBISUserEngine.getInstance().getUsersList());
		for (int i = 0; i < size; i++) {
			user = String.valueOf(usersList.get(i));
			if (!"velnonexISPortalUser@@@intern".equalsIgnoreCase(user) && StringUtil.isSet(user)) {
				returnVector.add(getModulesForUserAsXMLString(user, optionalTagName));
			}
		}

		int sizeOfGroup = IBISUserEngine.getInstance().getUserGroupsList().size();
		ArrayList<IBISUserEntity> userGroupList = new ArrayList<IBISUserEntity>();
		userGroupList.addAll(IBISUserEngine.getInstance().getUserGroupsList());
		for (int j = 0; j < sizeOfGroup; j++) {
			String userGroup = String.valueOf(userGroupList.get(j));
			returnVector.add(getModulesForUserAsXMLString(userGroup, optionalTagName));
		}
	}

	private String getModuleXMLStringForUser(String user, String moduleNameString, String optionalTagName) {
		Tracer.debugf("getModuleXMLStringForUser: module=%s, user=%s, optionalTagName=%s", moduleNameString, user,
				optionalTagName);
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		if (userEntity == null) {
			//user does not exist
			//return an empty string
			Tracer.debugf("getModuleXMLStringForUser: user %s not found, return empty string", user);
			return "";
		}
		
		GlobalModuleData moduleData = registry.getDataFacade().getModelDataFacade().getModuleData(new ModuleName(moduleNameString));
		if (moduleData == null) {
			Tracer.debugf("getModuleXMLStringForUser: Module %s not found", moduleNameString);
			return "";
		}

		String moduleOwner = moduleData.getUser();
		boolean isVisibleForUser = user.equals(moduleOwner) ||
				IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroup(user, moduleOwner) ||
				IBISUserEngine.getInstance().hasUserAdditionalUserGroupWithoutUserCheck(user, moduleOwner);
		
		if (!isVisibleForUser ) {
			Tracer.debugf("getModuleXMLStringForUser: User %s does not have rights to view module %s", user, moduleNameString);
			return "";
		}
		String moduleXMLString;
		if (!StringUtil.isSet(optionalTagName) || optionalTagName.equalsIgnoreCase("head")) {
			IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
			Document modulesXmlDocument = ibisModuleXMLWriter.writeWithSingleModule(moduleData);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IBISFileHandler.writeDefaultXMLUTF8(modulesXmlDocument, baos, true);
			byte[] modulesXmlDocAsByteArray = baos.toByteArray();
			moduleXMLString = StringUtil.createStringUTF8(modulesXmlDocAsByteArray);
		} else {
			moduleXMLString = generateModuleXMLForTag_ForGivenModule(moduleNameString, optionalTagName);
		}
		return moduleXMLString;
	}

	private boolean isNotHead(String optionalTagName) {
		return optionalTagName!=null && !optionalTagName.equals("") && !optionalTagName.equalsIgnoreCase("head");
	}

	private void addModulePropertiesObjectList(Vector<String> returnVector, String concatenatedObjectNamesAndTypes){
		List<String> objectWorkarounds = StringUtil.explode("###", concatenatedObjectNamesAndTypes);
		for (String objectWorkaround : objectWorkarounds) {
			String[] objects = StringUtil.tokenize(objectWorkaround, "===");
			String objectName = objects[0];
			String objectType = objects[1];
			
			if(objectType.equals("user_format") ||
					objectType.contains("user_format_group_")){
				String moduleNameWithVersionSuffix = removeXMLSuffixFromModulePropertiesObjectName(objectName);
				ModuleNameWithVersion moduleNameWithVersion = new ModuleNameWithVersion(moduleNameWithVersionSuffix);
				IBISPropertyHandler moduleProperties;
				if (moduleNameWithVersion.isHead()) {
					moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(moduleNameWithVersion.getModuleNameObject());
				} else {
					boolean checkAtticIfNotFound = false;
					moduleProperties = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion(
							moduleNameWithVersion.getModuleNameObject(), moduleNameWithVersion.getVersion(), checkAtticIfNotFound);
				}
				String modulePropertiesString;
				if (moduleProperties != null) {
					modulePropertiesString = moduleProperties.saveToString();
				}
				else {
					Tracer.error("Not found: module properties for module " + moduleNameWithVersionSuffix);
					modulePropertiesString = "";
				}
				returnVector.add(modulePropertiesString);
			}
		}
	}

	

}
