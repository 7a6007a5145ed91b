package com.velnonex.ibis.server;
import com.google.re2j.Pattern;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.vr.execution.dataobject.Rule;
import com.velnonex.ibis.plugins.vr.execution.rulequery.RuleQueryServerSide;
import com.velnonex.ibis.server.bom.CycloneDXBomCombiner;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.RequestDispatcher;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.applicationprofiles.ApplicationProfilesUtil;
import com.velnonex.ibis.server.user.LDAPHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.JAXBUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Controller for the velnonex IBIS
 *
 */
public class IBISController implements Serializable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

    private String shared = "shared";

    public static final String myServerVersion = IBISVersion.getActualVersion().toString();
	public static String myServerBuildBranch = null;
	public static String myServerBuildTime = null;
	private final String myHostAddress = IBISUtilsHandler.getHostAddressOrDefault("127.0.0.1");
    private ServerComponentRegistry registry;
    private RequestDispatcher requestDispatcher;

    public Vector<String> getObjectList(String suParentUserName, String user, String objectName, String objectType) throws VelnonexException{
        if (objectType != null && !objectType.startsWith("deploy_pre_processing")) {
            Tracer.log("getObjectList(user=" + user + ", objectName=" + objectName + ", objectType=" + objectType + ")");
        } else {
            Tracer.log("getObjectList(user=" + user + ", objectName=... objectType=" + objectType + ")");
        }
        Vector<String> returnVector = new Vector<String>();

        String tagName = objectType.indexOf("@TagName:") > 0 ? objectType.substring(objectType.indexOf("@TagName:") + 9) : null;
        boolean hasCompleteTag = objectType.indexOf("@Complete:") > 0;
        boolean isComplete = hasCompleteTag ? Boolean.parseBoolean(objectType.substring(objectType.indexOf("@Complete:") + 10)) : false;
        if (objectType.indexOf("@TagName:") > 0) {
            objectType = objectType.substring(0, objectType.indexOf("@TagName:"));
        }
        if (hasCompleteTag) {
            objectType = objectType.substring(0, objectType.indexOf("@Complete:"));
        }

        String switchUserGroup = extractAndCheckSwitchUserGroup(user, objectName);
        objectName = stripSwitchUserGroupFromObjectName(objectName);

        try {
            // Start building result accordingly to request
            if (objectType.equals("toolset_init")) {
                registry.getEventManager().setSubscribedClient(objectName);

                IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserWithCheck(user);
                returnVector.add(userEntity.toXMLString());

                String userGroup = userEntity.getUserGroup();

                if (switchUserGroup != null) {
                    userGroup = switchUserGroup;
                }

                IBISUserEntity userGroupEntity =
                        IBISUserEngine.getInstance().getUserGroup(userGroup);
                returnVector.add(userGroupEntity.toXMLString());
				returnVector.add(registry.getPluginEngine().getPluginsAsXMLString(isServerRunTimeMode()));
                returnVector.add(registry.getProfileEngine().getProfilesAsXMLString());
                returnVector.add(myServerVersion);
                returnVector.add(myHostAddress);
                returnVector.add(getClientServerMode());
                returnVector.add(myServerBuildBranch);
                returnVector.add(myServerBuildTime);
                if (null != getIBISTempDirectory()) {
                    returnVector.add(new File(getIBISTempDirectory()).getAbsolutePath());
                }
                returnVector.add(String.valueOf(IBISUserEngine.getInstance().isExternalIdentityProvider()));

                return returnVector;
            } else if (objectType.startsWith("events@@@")) {
                returnVector = registry.getEventManager().getObjectList(user, objectName,
                        objectType.substring(9, objectType.length()));
                return returnVector;
            } else if (objectType.equals("module_list")) {
                addModuleObjectList(returnVector, user, tagName, objectName, switchUserGroup, isComplete);
                return returnVector;
            } else if (objectType.equals("module_group_list")) {
                addModuleObjectListFromUserToAdmin(returnVector, user, tagName, objectName, switchUserGroup);
                return returnVector;
            } else if(objectType.equals("getModule")) {
                addModuleObjectListForPluginType(returnVector, user, objectName);
                return returnVector;
            } else if (objectType.equals("module_list_configPlugin")) {
                String userGroupToFetchModulesFor = objectName;
                addModuleObjectListConfigPlugin(returnVector, user, userGroupToFetchModulesFor, tagName, isComplete);
                return returnVector;
            } else if (objectType.equals("module_properties")) {
                objectName = ClientUID.removeToolsetClientUID(objectName);
                addModulePropertiesObjectList(returnVector, objectName);
                return returnVector;
            } else if (objectType.equals("workflow_list")) {
                addWorkflowObjectList(returnVector, user, tagName, objectName, switchUserGroup, isComplete);
                return returnVector;
            } else if (objectType.equals("workflow_group_list")) {
                addWorkflowObjectListFromUserToAdmin(returnVector, user, tagName, objectName, switchUserGroup);
                return returnVector;
            } else if (objectType.equals("workflow_list_configPlugin")) {
                String userGroupToFetchWorkflowsFor = objectName;
                addWorkflowObjectListConfigPlugin(returnVector, user, userGroupToFetchWorkflowsFor, tagName, isComplete);
                return returnVector;
            } else if (objectType.startsWith("module_data") || objectType.startsWith("module_data_configPlugin")) {
                String moduleNameString;
                if (objectName.contains("@##@")) {
                    String[] splitString = objectName.split("@##@");
                    moduleNameString = splitString[1];
                } else {
                    moduleNameString = objectName;
                }
                returnVector.add(getModuleXMLStringForUser(user, moduleNameString,tagName));
                return returnVector;
            } else if (objectType.equals("workflow_data") || objectType.equals("workflow_data_configPlugin")) {
                String workflowNameString;
                if (objectName.contains("@##@")) {
                    String[] splitString = objectName.split("@##@");
                    workflowNameString = splitString[1];
                } else {
                    workflowNameString = objectName;
                }
                returnVector.add(getWorkflowXMLStringForUser(user, workflowNameString,tagName));
                return returnVector;
            } else if (objectType.equals("workflow_portal_list")) {
                getWorkflowEngine().addWorkflowPortalObjectList(null, returnVector, objectName, null);
                return returnVector;
            } else if (objectType.equals("reports_portal_list")) {
                getWorkflowEngine().addReportsForPortalObjectList(null, returnVector, objectName, null);
                return returnVector;
            } else if (objectType.equals("reports_label_export_list")) {
                List<String> ids = new ArrayList<String>();
                String[] tokens = objectName.split("@@@");
                Collections.addAll(ids, tokens);
                getWorkflowEngine().addReportsForLabelExportObjectList(returnVector, ids);

                return returnVector;
            } else if (objectType.equals("error")) {
                returnVector = convertFileEntityToStringList(getErrorFileList(user, objectName));
                return returnVector;
            } else if (objectType.equals("workflows_per_user")) {
                returnVector = getWorkflowsAndConnectorsPerUser(user);
                return returnVector;
            } else if (objectType.equals("application_profile_files")) {
                List<String> profileNames = ApplicationProfilesUtil.getApplicationProfileNames();
                if(Tracer.isDebugEnabled()){
                    Tracer.debug("Number of found application profile files = " + profileNames.size());
                }
                if (profileNames instanceof Vector) {
                    returnVector = (Vector<String>)profileNames;
                } else {
                    returnVector.clear();
                    for(String profileName : profileNames) {
                        returnVector.add(profileName);
                    }
                }
                return returnVector;
            } else if(objectType.equals("edi_messages")) {
                List<String> lstEDIMessages = new ArrayList<String>();
                Map<CacheKey, byte[]> allIds = registry.getDataFacade().getEDIDataFacade().getIdMap();
                for (CacheKey key : allIds.keySet()) {
                    byte[] ediMessages = registry.getDataFacade().getEDIDataFacade().getIdMap().get(key);
                    if (ediMessages != null && ediMessages.length > 0) {
                        Document doc = XmlW3CUtil.getDocument(new String(ediMessages));
                        NodeList nodes = doc.getElementsByTagName("MSGS").item(0).getChildNodes();
                        for (int sCnt = 0; sCnt < nodes.getLength(); sCnt++) {
                            Node node = nodes.item(sCnt);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                if (!key.getName().equals(".")) {
                                    String splitEdiFile = Pattern.quote(System.getProperty("file.separator")) + "ListOfGeneratedEDIIds.xml";
                                    String[] splitEdiFileKeys = key.getName().split(splitEdiFile);
                                    if (splitEdiFileKeys.length > 0) {
                                        lstEDIMessages.add(splitEdiFileKeys[0] + XmlW3CUtil.convertToString(node));
                                    } else {
                                        lstEDIMessages.add(XmlW3CUtil.convertToString(node));
                                    }
                                } else {
                                    lstEDIMessages.add("/" + XmlW3CUtil.convertToString(node));
                                }
                            }
                        }
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Number of found Edi messages = " + lstEDIMessages.size());
                        }
                        if (lstEDIMessages instanceof Vector) {
                            returnVector = (Vector<String>) lstEDIMessages;
                        } else {
                            returnVector.clear();
                            for (String lstEDIMessage : lstEDIMessages) {
                                returnVector.add(lstEDIMessage);
                            }
                        }
                    }
                }
                return returnVector;
            } else if(objectType.equals("edi_config_files")) {
                Set<String> ruleNames = registry.getDataFacade().getEDIDataFacade().getRuleNames();
                for(String ruleName : ruleNames){
                    returnVector.add(ruleName);
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getObjectList(): Number of found edi config files = " + returnVector.size());
                }
                return returnVector;
            } else if(objectType.equals("edi_config_files_details")) {
                Set<String> ruleNames = registry.getDataFacade().getEDIDataFacade().getRuleNames();
                for (String ruleName : ruleNames) {
                	try {
	                    org.dom4j.Document messageDocument = XmlUtil.getDocument(registry.getDataFacade().getEDIDataFacade().getRule(ruleName));
	                    if (messageDocument != null) {
	                        Element messageElement = messageDocument.getRootElement();
	
	                        String fileName = ruleName;
	                        Tracer.debug("getObjectList(): fileName=" + fileName);
	                        String standard = messageElement.attributeValue("standard");
	                        Tracer.debug("getObjectList(): standard=" + standard);
	                        String type = messageElement.attributeValue("type");
	                        Tracer.debug("getObjectList(): type=" + type);
	                        String agency = messageElement.attributeValue("agency");
	                        Tracer.debug("getObjectList(): agency=" + agency);
	                        String release = messageElement.attributeValue("release");
	                        Tracer.debug("getObjectList(): release=" + release);
	                        String version = messageElement.attributeValue("version");
	                        Tracer.debug("getObjectList(): version=" + version);
	                        String comment = messageElement.attributeValue("name");
	                        Tracer.debug("getObjectList(): comment=" + comment);
	                        String qualifier = String.valueOf(registry.getDataFacade().getEDIDataFacade().existsQualifier(ruleName));
	                        Tracer.debug("getObjectList(): qualifier=" + qualifier);
	                        String schema = String.valueOf(isSchemaExistsForRuleName(ruleName));
	                        Tracer.debug("getObjectList(): schema=" + schema);
	                        String associationAssigned = messageElement.attributeValue("assoc_assigned");
	                        Tracer.debug("getObjectList(): associationAssigned=" + associationAssigned);
	                        String modifiedBy = extractMetaDataForRuleName(ruleName).getEdiUserData().getUserName();
	                        Tracer.debug("getObjectList(): userName=" + modifiedBy);
	                        String modifiedTime = extractMetaDataForRuleName(ruleName).getModifiedDateTime();
	                        Tracer.debug("getObjectList(): modifiedTime=" + modifiedTime);
	                        String entry = StringUtil.implode(
	                                "@@@",
	                                new String[] { fileName, standard, type, agency, release, version, comment, qualifier, schema, associationAssigned, modifiedBy, modifiedTime });
	                        returnVector.add(entry);
	                    }
                	} catch (Exception ex) {
                		Tracer.error("getObjectList(): Could not parse edi rule config file [" + ruleName + "]");
                	}
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getObjectList(): Number of found edi config files = " + returnVector.size());
                }
                return returnVector;
            } else if(objectType.equals("log_tables_names")){
                getInstance().getLoggerInstance().logsDAO.updateLogsTableNameInDBCache();
                returnVector = getInstance().getLoggerInstance().logsDAO.getTableNames(false);
                Tracer.debug("Number of log tables = " + returnVector.size());
                return returnVector;
            } else if(objectType.startsWith("log_tables_names_schema")){
                String[]schemaName=objectType.split(",");
                getInstance().getLoggerInstance().logsDAO.updateLogsTableNameInDBCache(schemaName[1]);
                returnVector = getInstance().getLoggerInstance().logsDAO.getTableNames(schemaName[1]);
                Tracer.debug("Number of log tables = " + returnVector.size());
                return returnVector;
            } else if(objectType.equals("log_tables_names_include_AS4")){
                // this request type includes also AS4 message log tables
                getInstance().getLoggerInstance().logsDAO.updateLogsTableNameInDBCache();
                returnVector = getInstance().getLoggerInstance().logsDAO.getTableNames(true);
                Tracer.debug("Number of log tables including AS4 = " + returnVector.size());
                return returnVector;
            } else if(objectType.equals("log_table_column_names")){
                returnVector = getInstance().getLoggerInstance().logsDAO.getColumnNames(objectName);
                Tracer.debug("Number of columns in the table (" + objectName + ") = " + returnVector.size());
                return returnVector;
            } else if(objectType.equals("ldap_user_values")){

                Tracer.log("objectType=ldap_user_values, objectName=" + objectName);

                LDAPHandler ldapHandler = null;
                try {
                    IBISPropertyHandler p = new IBISPropertyHandler(new StringReader(objectName));
                    ldapHandler = new LDAPHandler(p.toMapProperty());
                    ldapHandler.initializeLdapContext();
                    returnVector = ldapHandler.getUser(((StringListProperty)p.get("UserDNs")).toArray());
                } catch (VelnonexException ex) {
                    Tracer.error("Error doing LDAP connection test", ex);
                    throw new VelnonexException("LDAPConnectionTestFailed", ex);
                } finally {
                    if (ldapHandler != null) {
                        ldapHandler.close();
                    }
                }
                return returnVector;
            }
            else if(objectType.startsWith("edi_rule_properties")){
                String ruleName = objectType.substring(objectType.indexOf("@") + 1);
                if (registry.getDataFacade().getEDIDataFacade().existsRule(ruleName)) {
                    org.dom4j.Document ruleDoc = XmlUtil.getDocument(registry.getDataFacade().getEDIDataFacade().getRule(ruleName));
                    if (ruleDoc != null) {
                        String standard = "standard@" + ruleDoc.getRootElement().attributeValue("standard");
                        returnVector.add(standard);
                        String layout = "layout@" + ruleDoc.getRootElement().attributeValue("layout");
                        returnVector.add(layout);
                    }
                }
                Tracer.debug("Number of found edi config files = " + returnVector.size());
                return returnVector;
            }else if(objectType.equals("groups_for_user_to_admin")) {
                if(objectName.equals("")) {
                    returnVector = IBISUserEngine.getInstance().getGroupsForUserToAdmin(user);
                }else {
                    returnVector = IBISUserEngine.getInstance().getGroupsForUserGroupToAdmin(objectName);
                }
                return returnVector;
            } else if(objectType.startsWith("deploy_pre_processing")){
                returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflowPreProcessing(user, objectName, objectType);
                return returnVector;
            } else if(objectType.startsWith("deploy_active_processing")){
                returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "active_WFsAndModules");
                return returnVector;
            } else if(objectType.startsWith("deploy_deactive_processing")){
                returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "deactive_WFsAndModules");
                return returnVector;
            } else if(objectType.startsWith("deploy_same_state_processing")){
                if(objectType.contains("sourceStatusWorkflowDuringImporttrue")) {
                    returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "sourceStatus_WFsAndModules");
                }else if(objectType.contains("deactivateWorkflowDuringImporttrue")) {
                    returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "deactive_WFsAndModules");
                }else if(objectType.contains("activateWorkflowDuringImporttrue")) {
                    returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "active_WFsAndModules");
                }else {
                    returnVector = getInstance().getWorkflowEngine().getHelper2().deployWorkflow(user, objectName, objectType, "sameStatus_WFsAndModules");
                }
                return returnVector;
            } else if(objectType.equals("reflection_class_path")){
                returnVector = ReflectionServerUtil.getServerClassPath();
                return returnVector;
            } else if(objectType.equals("reflection_class_list")){
                returnVector = ReflectionServerUtil.getServerClassFileList(objectName);
                return returnVector;
            } else if(objectType.startsWith("deploy_cancel_processing")){
                getInstance().getWorkflowEngine().getHelper2().deployWorkflowCancel(user, objectType);
                return returnVector;
            } else if(objectType.equalsIgnoreCase("jarsFromDeployDirectory")){
                returnVector = registry.getConnectionController().getFilesFromDeployDir();
                return returnVector;
            } else if(objectType.equals("vr_rule_service")){
                IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(objectName));
                RuleQueryServerSide ruleQueryServerSide = RuleQueryServerSide.createFromProperties(propertyHandler);
                returnVector = new Vector<String>(ruleQueryServerSide.queryRuleServices());
                return returnVector;
            } else if(objectType.equals("vr_rule_service_versions")){
                IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(objectName));
                RuleQueryServerSide ruleQueryServerSide = RuleQueryServerSide.createFromProperties(propertyHandler);
                String ruleServiceName = propertyHandler.getProperty("VRRuleModelName");
                returnVector = new Vector<String>(ruleQueryServerSide.queryVersionsOfRuleService(ruleServiceName));
                return returnVector;
            } else if(objectType.equals("vr_rules")){
                IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(objectName));
                RuleQueryServerSide ruleQueryServerSide = RuleQueryServerSide.createFromProperties(propertyHandler);
                String ruleServiceName = propertyHandler.getProperty("VRRuleModelName");
                String ruleServiceVersion = propertyHandler.getProperty("VRRuleModelVersion");
                List<Rule> rules = ruleQueryServerSide.queryRules(ruleServiceName, ruleServiceVersion);
                returnVector = new Vector<String>();
                for (Rule rule : rules) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    JAXBUtil.marshal(rule, bos);
                    returnVector.add(new String(bos.toByteArray(), "UTF-8"));
                }
                return returnVector;
            }
            else if(objectType.startsWith("alias")){
                Collection<PasswordManagerData> aliasList;
                aliasList = IBISUserEngine.getInstance().getAliases();
                for (PasswordManagerData pwdManagerData : aliasList) {
                    returnVector.add(pwdManagerData.toXMLString());
                }
                return returnVector;
            }
            else if(objectType.startsWith("Tracelog_Files")){

                File[] listFiles = new File(getIBISLogDirectory()).listFiles();

                returnVector = Arrays.stream(Objects.requireNonNull(listFiles)).filter(file -> file.getName().startsWith("trace")).sorted(Comparator.comparingLong(File::lastModified).reversed()).map(file -> (file.getName() + " " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ").format(new File(file.getPath()).lastModified()) + "(" +file.length() / 1024 + " KB" +")")).collect(Collectors.toCollection(Vector::new));
                return returnVector;

            }
            else if(objectType.startsWith("Webservicelog_Files")){

                File[] listFiles = new File(getIBISLogDirectory()).listFiles();
                returnVector=(Arrays.stream(Objects.requireNonNull(listFiles)).filter(file -> file.getName().startsWith("webservice")).sorted(Comparator.comparingLong(File::lastModified).reversed()).map(file -> (file.getName() + " " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ").format(new File(file.getPath()).lastModified()))+ "(" +file.length() / 1024 + " KB" +")").collect(Collectors.toCollection(Vector::new)));
                return returnVector;
            }

            else if(objectType.equals("files_inside_deploy_plugins")){
                String[] fileNames = new File(getIBISRootDirectory() + File.separator + "conf" + File.separator + "deploy" + File.separator + "plugins").list();
                if (fileNames != null && fileNames.length > 0) {
                    returnVector = new Vector<String>(Arrays.asList(fileNames));
                    return returnVector;
                }
                return new Vector<String>(0);
            }
            else if(objectType.equals("ThirdPartyLibraries")){
                List<String> aggregatedBom = new CycloneDXBomCombiner(List.of("sbom.json", "META-INF/bom.json")).getAggregatedBom();
                return new Vector<String>(aggregatedBom);
            }
            else if(objectType.equals("files_inside_deploy_shared")){
                String[] fileNames = new File(getIBISRootDirectory() + File.separator + "conf" + File.separator + "deploy" + File.separator + shared).list();
                assert fileNames != null;
                returnVector = new Vector<>(Arrays.asList(fileNames));
                return returnVector;
            }
            // ... else hand the request to the request dispatcher
            else {
                IbisResourceRequest ibisResourceRequest = new IbisResourceRequest(
                        suParentUserName,
                        user,
                        objectType,
                        objectName);

                returnVector = requestDispatcher.dispatchGetList(ibisResourceRequest);
                return returnVector;
            }
        } catch (Exception ex) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getObjectList: rethrow caught exception ... ", ex);
            }
            throw new VelnonexException("IError", ex);
        }
    }
}
