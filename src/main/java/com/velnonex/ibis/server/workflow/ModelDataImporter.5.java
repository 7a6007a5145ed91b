package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.plugins.xls.XLSXMLandFOPropertyConverter;
import com.velnonex.ibis.plugins.xslt.XSLTPropertyConverter;
import com.velnonex.ibis.server.IBISVersionEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.importexport.ImportDataPOJO;
import com.velnonex.ibis.server.data.importexport.ImportDataParams;
import com.velnonex.ibis.server.data.importexport.ImportDataParamsBytes;
import com.velnonex.ibis.server.migration.IBISVersionMigration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the import of workflows and modules into the ibis server.
 */
public class ModelDataImporter {
    /**
     * Resolved once per instance from the registry, so the registry must hold a workflow engine
     * before an importer is created.
     */
    private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

    private static final IBISTracer Tracer = IBISTracer.getTracer(ModelDataImporter.class);
    /**
     * Static, so it is shared by all importer instances and is read only through the callable
     * below.
     */
    private static final HashMap<String, String> lastImportedObjectPerUser = new HashMap<String, String>();

    private static String secretKey;

    /**
     * Tries to find the workflow name which contains a specific module.
     * 
     * @param moduleName
     *            Name of the module
     * @param oldModuleName
     *            Old real name of the module (File system)
     * @param workflowsToCheck
     *            Workflow which should be checked
     * @return the workflow name which contains the module if found, an empty
     *         string otherwise
     */
    private String getWorkflowForModule(String moduleName, String oldModuleName, Collection<WorkflowData> workflowsToCheck) {
        // The old file-system name takes precedence, and moduleName is used only when it is null.
        String searchModuleName = oldModuleName;
        if (searchModuleName == null) {
            searchModuleName = moduleName;
        }
        // check which workflow uses this module

        for (WorkflowData importWorkflowData : workflowsToCheck) {
           
            Vector<WorkflowModuleData> wfModuleList = importWorkflowData.getModuleList();
            for (int x = 0; x < wfModuleList.size(); x++) {
                WorkflowModuleData wfModuleData = wfModuleList.elementAt(x);
                // The match ignores case, and the first workflow found in iteration order wins.
                if (wfModuleData.getModuleName().equalsIgnoreCase(searchModuleName)) {
                    return importWorkflowData.getWorkflowName();
                }
            }
        }
        // No match gives an empty string, never null.
        return "";
    }

    private IBISVersionEngine getVersionEngine() {
        return workflowEngine.getVersionEngine();
    }

    /**
     * The only overload that forwards a ClientUID. The others pass null, so the UID is then
     * derived from the object name.
     */
    public static ImportDataParams parseObjectTypeAndGetImportDataParams(String suParentUserName, String userName,
            byte[] uploadMessageContent, String objectType, boolean onlyModuleImport, boolean completeUserImport,
            boolean completeUserGroupImport,
            boolean deactivate, boolean deployment, String checkinComment, boolean importWithDeployment, boolean activateAll,
            boolean deactivateAll, boolean importViaConfigPlugin, ClientUID clientUID) {
        return parseObjectTypeAndGetImportDataParamsInternal(suParentUserName, userName, uploadMessageContent, objectType,
                onlyModuleImport, completeUserImport, completeUserGroupImport, deactivate, deployment, checkinComment,
                importWithDeployment, activateAll, deactivateAll, importViaConfigPlugin, clientUID, false);
    }

    public static ImportDataParams parseObjectTypeAndGetImportDataParams(String suParentUserName, String userName,
            byte[] uploadMessageContent, String objectType, boolean onlyModuleImport, boolean completeUserImport,
            boolean completeUserGroupImport, boolean deactivate, boolean deployment, String checkinComment,
            boolean importWithDeployment, boolean activateAll, boolean deactivateAll, boolean importViaConfigPlugin) {
        return parseObjectTypeAndGetImportDataParamsInternal(suParentUserName, userName, uploadMessageContent, objectType,
                onlyModuleImport, completeUserImport, completeUserGroupImport, deactivate, deployment, checkinComment,
                importWithDeployment, activateAll, deactivateAll, importViaConfigPlugin, null, false);
    }

    /**
     * The only overload that forwards retainStatus. The others pass false.
     */
    public static ImportDataParams parseObjectTypeAndGetImportDataParams(String suParentUserName, String userName,
            byte[] uploadMessageContent, String objectType, boolean onlyModuleImport, boolean completeUserImport,
            boolean completeUserGroupImport, boolean deactivate, boolean deployment, String checkinComment,
            boolean importWithDeployment, boolean activateAll, boolean deactivateAll, boolean importViaConfigPlugin,
            boolean retainStatus) {
        return parseObjectTypeAndGetImportDataParamsInternal(suParentUserName, userName, uploadMessageContent, objectType,
                onlyModuleImport, completeUserImport, completeUserGroupImport, deactivate, deployment, checkinComment,
                importWithDeployment, activateAll, deactivateAll, importViaConfigPlugin, null, retainStatus);
    }

    private static ImportDataParams parseObjectTypeAndGetImportDataParamsInternal(String suParentUserName, String userName,
            byte[] uploadMessageContent, String objectType, boolean onlyModuleImport, boolean completeUserImport,
            boolean completeUserGroupImport, boolean deactivate, boolean deployment, String checkinComment,
            boolean importWithDeployment, boolean activateAll, boolean deactivateAll, boolean importViaConfigPlugin,
            ClientUID clientUID, boolean retainStatus) {
        ImportDataPOJO importDataPOJO = new ImportDataPOJO();
        // Options arrive as "###<name>true" markers inside objectType, and a marker counts when
        // the substring is present anywhere. A null objectType throws here.
        boolean importModulesToSameGroup = objectType.contains("###importModuleToSameGrouptrue");
        boolean unlockDiagramAndModules = objectType.contains("###unlockDiagramAndModulestrue");
        boolean retainSourceStatus = objectType.contains("###sourceStatusWorkflowDuringImporttrue");

        // The activate and deactivate markers in objectType are read only when activateAll was not
        // passed as true. A passed deactivateAll is never cleared, only widened by the marker.
        if (!activateAll) {
            deactivateAll = deactivateAll || objectType.contains("###deactivateWorkflowDuringImporttrue");
            activateAll = objectType.contains("###activateWorkflowDuringImporttrue");
            //In deactivate + Deployment + sourceStatus is false scenario, all deployment related parameters should be set to false
            if( !deactivateAll && !activateAll && !deployment && !retainSourceStatus ){
                deployment = false;
                importWithDeployment = false;
            }
        }
        
        // The deploy path is everything after the last "$" anywhere in objectType, or null when
        // there is no "$". For example, "WF$/target/dir" gives "/target/dir". The "$$$" that
        // closes the tag markers also counts, so an objectType ending in "$$$" yields an empty
        // path.
        String deployPath = objectType.contains("$") ? objectType.substring(objectType.lastIndexOf("$") + 1) : null;
        // substringBetween gives null when either delimiter is missing, so comments and tags stay
        // null when their markers are absent.
        String userComments = StringUtils.substringBetween(objectType, "###user_import_comments", "@@@");
        importDataPOJO.setTagNames(StringUtils.substringBetween(objectType, "###import_tags", "$$$"));
        importDataPOJO.setTagComments(StringUtils.substringBetween(objectType, "###import_tag_comments", "$$$"));
        boolean renameCreateModuleForNonSysConn = objectType.contains("###renameCreateModuleForNonSysConntrue");

        // Only these three flags are stripped before the "@@@" part is parsed. All other "###"
        // markers stay in objectTypeToUse.
        List<String> flagsToBeRemoved = Arrays.asList("###importModuleToSameGrouptrue", "###unlockDiagramAndModulestrue",
                "###renameCreateModuleForNonSysConntrue");

        String objectTypeToUse = flagsToBeRemoved.stream()
                .reduce(objectType, (tempObjectType, flag) -> tempObjectType.replaceAll(flag, ""));

        String importUserOrGroupNameWithOptionalFlags = null;
        if (objectTypeToUse != null && objectTypeToUse.contains("@@@")) {
            // Takes everything after the first "@@@", including trailing role markers. For
            // example, "WF@@@alice@@@OverwriteUserRoles" gives "alice@@@OverwriteUserRoles", which
            // the checks below reduce to "alice" with overwriteUserRoles set. A
            // "###user_import_comments...@@@" section also supplies an "@@@", and the first one
            // found is used.
            importUserOrGroupNameWithOptionalFlags = objectTypeToUse.substring(objectTypeToUse.indexOf("@@@") + 3,
                    objectTypeToUse.length());
        }
        boolean overwriteUserRoles = false;
        boolean ignoreUserRoles = false;
        if (importUserOrGroupNameWithOptionalFlags != null) {
            // Overwrite is checked first and cuts the name before its marker. If
            // "@@@IgnoreUserRoles" comes after "@@@OverwriteUserRoles", it is cut away and not
            // detected. Both flags are set only when Ignore comes first.
            int indexOverwriteUserRoles = importUserOrGroupNameWithOptionalFlags.indexOf("@@@OverwriteUserRoles");
            if (indexOverwriteUserRoles != -1) {
                overwriteUserRoles = true;
                importUserOrGroupNameWithOptionalFlags = importUserOrGroupNameWithOptionalFlags.substring(0,
                        indexOverwriteUserRoles);
            }

            int indexIgnoreUserRoles = importUserOrGroupNameWithOptionalFlags.indexOf("@@@IgnoreUserRoles");
            if (indexIgnoreUserRoles != -1) {
                ignoreUserRoles = true;
                importUserOrGroupNameWithOptionalFlags = importUserOrGroupNameWithOptionalFlags.substring(0,
                        indexIgnoreUserRoles);
            }
        }
        //Remove clientUID flag if exists.
        ClientUID clientUIDToUse;
        // An explicit clientUID wins, and in that case the toolset client UID is not stripped from
        // the user or group name. Otherwise the UID is parsed from the name and then removed from
        // it.
        if (clientUID != null) {
            clientUIDToUse = clientUID;
        } else {
            clientUIDToUse = ClientUID.clientUIDFromObjectNameOrType(importUserOrGroupNameWithOptionalFlags);
            if (importUserOrGroupNameWithOptionalFlags != null)
                importUserOrGroupNameWithOptionalFlags = ClientUID.removeToolsetClientUID(importUserOrGroupNameWithOptionalFlags);
        }
        ModelChangeContext context = new ModelChangeContext(userName, clientUIDToUse);

        return new ImportDataParamsBytes(suParentUserName, context, uploadMessageContent, onlyModuleImport, completeUserImport,
                completeUserGroupImport, deactivate, deployment, checkinComment, importWithDeployment, importModulesToSameGroup,
                importUserOrGroupNameWithOptionalFlags, activateAll, deactivateAll, renameCreateModuleForNonSysConn,
                importViaConfigPlugin, overwriteUserRoles, ignoreUserRoles, unlockDiagramAndModules, retainStatus, userComments,
                deployPath, retainSourceStatus, importDataPOJO);
    }

    private static class GetLastImportedObjectPerUserCallable implements CacheCallable<String> {

        private final String user;

        public GetLastImportedObjectPerUserCallable(String user) {
            this.user = user;
        }

        @Override
        public String call(CacheManager cm) throws Exception {
            // remove, not get: reading the last imported object also clears it, so a second call
            // for the same user returns null.
            return lastImportedObjectPerUser.remove(user);
        }

    }

    /**
     * Takes over the active flag of an already existing workflow for the imported workflow.
     */
    private void checkandUpdateWorkflowStatus(String workflowNameLC, WorkflowData importWorkflowData) {
       
            // Status inheritance: an existing workflow passes its active flag on to the imported one
            WorkflowData existsWorkflowData = workflowEngine.getWorkflowData(workflowNameLC);
            // With no existing workflow, the imported active flag is left as it came in.
            if (existsWorkflowData == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Deactivate new workflow");
                }
               
            } else {
                // workflow already exists.
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Set active flag by using existing workflow");
                }
                // An existing workflow keeps its current state across the import.
                importWorkflowData.setIsActive(existsWorkflowData.getIsActive());
                
            }

    }
    
    /**
     * The opposite direction: the imported active flag is written onto the existing workflow
     * object. Nothing happens when none exists.
     */
    private void checkandUpdateSourceWorkflowStatus(String workflowNameLC, WorkflowData importWorkflowData) {
        WorkflowData existsWorkflowData = workflowEngine.getWorkflowData(workflowNameLC);
        if (null != existsWorkflowData) {
            Tracer.debug("Retaining the target workflow status");
            existsWorkflowData.setIsActive(importWorkflowData.getIsActive());
        }
    }    

    /**
     * Takes over the active flag of an already existing module for the imported module.
     */
    private void checkAndUpdateModuleStatus(String moduleName, GlobalModuleData importModuleData) {
       
            // Status inheritance: an existing module passes its active flag on to the imported one
            GlobalModuleData existsModuleData = workflowEngine.getModuleData(moduleName);
            // With no existing module, the imported active flag is left unchanged.
            if (existsModuleData == null) {
                // not existing yet
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Deactivate new module");
                }
                
            } else {
                // already exists!
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Set active flag by using existing module");
                }
                
                importModuleData.setIsActive(existsModuleData.getIsActive());
                
            }

    }
    
    private void checkAndUpdateSourceModuleStatus(String moduleName, GlobalModuleData importModuleData) {
        GlobalModuleData existsModuleData = workflowEngine.getModuleData(moduleName);
        // This trace is written even when no module with that name exists.
        Tracer.debugf("Retaining the source module status");
        if (null != existsModuleData) {
            existsModuleData.setIsActive(importModuleData.getIsActive());

        }
    }    

    public static void convertOldProperty(File workDirFile, Map<String, GlobalModuleData> moduleDataParsedFromModuleXML,
            IBISVersionMigration migrationVersion) {
        // Only regular files ending in ".xml" directly inside workDirFile are visited. listFiles
        // returns null when the directory is missing or unreadable, and nothing is converted then.
        File[] xmlFiles = workDirFile.listFiles(pathName -> pathName.isFile() && pathName.getName().endsWith(".xml"));

        if (xmlFiles != null && xmlFiles.length > 0) {
            for (File xmlFile : xmlFiles) {

                String tmpModuleName = getModuleNameFromFileName(xmlFile.getName());
                GlobalModuleData moduleData = moduleDataParsedFromModuleXML.get(tmpModuleName);

                // Init poi processor converter
                // check old version IBIS LOWER THAN 8.0.0
                if (moduleData != null
                        && migrationVersion.isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_80)
                        && ("XLS-XML Adapter".equals(moduleData.getPluginName()) || "XML-XLS Adapter"
                                        .equals(moduleData.getPluginName()))) {

                    // convert old property to new property key
                    XLSXMLandFOPropertyConverter.convertOldPOIProcessorProperty(xmlFile.getAbsolutePath());
                    createXmlFileforVersions(xmlFile, tmpModuleName, moduleData.getPluginName());

                }

                // Init formatting object converter
                // check old version IBIS LOWER THAN 7.4.0
                if (moduleData != null
                        && migrationVersion.isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_74)
                        && ("FO Converter".equals(moduleData
                        .getPluginName()))) {

                    // convert old property to new property key
                    XLSXMLandFOPropertyConverter.convertOldFOProcessorProperty(xmlFile.getAbsolutePath());
                    createXmlFileforVersions(xmlFile, tmpModuleName, "FO Converter");

                }

                // check old version IBIS LOWER THAN 8.0.0
                if (moduleData != null
                        && migrationVersion.isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_80)) {
                    if ("XSLT Converter".equals(moduleData.getPluginName())) {
                        // convert old property to new property key
                        XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                                xmlFile.getAbsolutePath(), "xslt.stylesheet");
                        createXmlFileforVersions(xmlFile, tmpModuleName, moduleData.getPluginName());
                    } else if ("Task Generator".equals(moduleData.getPluginName())) {
                        // Task Generator has two stylesheet properties, and both must be
                        // converted.
                        XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                                xmlFile.getAbsolutePath(), "xsl.input");
                        XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                                xmlFile.getAbsolutePath(), "xsl.output");

                        createXmlFileforVersions(xmlFile, tmpModuleName, moduleData.getPluginName());
                    }
                }

            }

        }
    }

    private static void createXmlFileforVersions(File xmlFile, String tmpModuleName, String pluginName) {
        // convert versions xml files
        String xmlFileName = tmpModuleName + ".xml";
        // Versioned copies live in a directory named like the module file without its extension,
        // next to that file.
        String pathWithoutFileExtension = getFilePathWithoutDotXmlOrXsl(xmlFile.getAbsolutePath());
        File versionDirectory = new File(pathWithoutFileExtension);
        if (versionDirectory.isDirectory()) {
            // listFiles returns null if the directory cannot be read, which would throw here.
            for (File versionDirXslFile : versionDirectory.listFiles(getFilenameStartsWithFilter(xmlFileName))) {
                // Relies on every accepted file name starting with xmlFileName. The rest of the
                // name becomes the version suffix. For module "Foo", the directory ".../Foo"
                // holding "Foo.xml.3" gives suffix ".3" and path ".../Foo/Foo.xml.3".
                String versionSuffix = versionDirXslFile.getName().substring(xmlFileName.length());
                String versionDirXmlFilePath = pathWithoutFileExtension + File.separator + tmpModuleName + ".xml"
                        + versionSuffix;
                File versionDirModulePropertiesFile = new File(versionDirXmlFilePath);

                if ("XLS-XML Adapter".equals(pluginName) || "XML-XLS Adapter".equals(pluginName)) {

                    // convert old property to new property key
                    XLSXMLandFOPropertyConverter.convertOldPOIProcessorProperty(versionDirModulePropertiesFile
                            .getAbsolutePath());
                } else if ("FO Converter".equals(pluginName)) {

                    // convert old property to new property key
                    XLSXMLandFOPropertyConverter.convertOldFOProcessorProperty(versionDirModulePropertiesFile
                            .getAbsolutePath());

                } else if ("XSLT Converter".equals(pluginName)) {
                    // convert old property to new property key
                    XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                            versionDirModulePropertiesFile.getAbsolutePath(), "xslt.stylesheet");
                } else if ("Task Generator".equals(pluginName)) {
                    XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                            versionDirModulePropertiesFile.getAbsolutePath(), "xsl.input");
                    XSLTPropertyConverter.convertOldXsltStylesheetPropertyWithJavaCallsAndUpdateXsltTransformerProperty(
                            versionDirModulePropertiesFile.getAbsolutePath(), "xsl.output");
                }
            }
        }
    }

    private List<String> getTagNames(String importTagName) {
        // Splits on ";" and trims each entry. Null gives an empty list.
        return null != importTagName ? StringUtil.explodeWithTrim(";", importTagName.trim()) : Collections.emptyList();
    }

    /**
     * Both present gives "import;user", only one gives that one, and neither gives null.
     */
    private String concatTagNames(String importTagName, String importUserTagNames) {
        if (null != importTagName && null != importUserTagNames) {
            importTagName = importTagName.concat(";").concat(importUserTagNames);
        }
        if (null == importTagName && null != importUserTagNames) {
            importTagName = importUserTagNames;
        }
        return importTagName;
    }

    /**
     * Static: one value for the whole JVM, null until setSecretKey is called.
     */
    public static String getSecretKey() {
        return secretKey;
    }

    public static void setSecretKey(String secretKey) {
        ModelDataImporter.secretKey = secretKey;
    }

}
