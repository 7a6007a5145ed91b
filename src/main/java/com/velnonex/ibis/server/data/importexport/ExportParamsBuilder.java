/*
 * Turns the raw file name, file type and requesting user of an export download into the parameter
 * object for a workflow export or a module export. The file type is a string of tokens joined by
 * @@@. Flags such as EXPORT_REPOSITORY are found by substring search, and the export kind,
 * optional export user and tag come from the remaining tokens. The file name may carry a client
 * UID, an operation after its last @ and a deploy path after its last $. Both getters read only
 * the three fields set by the constructor and never change them.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.utils.workflow.export.ExportWorkflowRequest;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class ExportParamsBuilder {

    private static final IBISTracer Tracer = IBISTracer.getTracer( ExportParamsBuilder.class);
    /**
     * Marks a tag token in getTagName and also serves as a length: EXPORT_TAG.length() + 1 is 11,
     * exactly the length of the EXPORT_TAG_ prefix that preProcessTagName cuts off.
     */
    private static final String EXPORT_TAG = "EXPORT_TAG";

    private final String fileNameWithClientUID;
    private final String fileType;
    private final String userName;

    /**
     * Stores the values unchecked. fileType must be non-null for either getter, and
     * fileNameWithClientUID must be non-null for the workflow getter, because that getter calls
     * contains on both.
     */
    public ExportParamsBuilder(String fileNameWithClientUID, String fileType, String userName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ExportParamsBuilder: fileNameWithClientUID='" + fileNameWithClientUID   + "', fileType='"  +
                    fileType + "', userName='" + userName + "'");
        }
        this.fileNameWithClientUID = fileNameWithClientUID;
        this.fileType = fileType;
        this.userName = userName;
    }

    public ExportWorkflowDataParams getExportWorkflowDataParams() {
        String fileTypeToUse = fileType;
        ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(fileNameWithClientUID);
        final String workflowName = ClientUID.removeToolsetClientUID(fileNameWithClientUID);
        // Flags are read from the full type before the tokens are stripped. Input and output
        // messages are included by default and are dropped only when EXCLUDE_INPUT_OUTPUT_MESSAGE
        // appears.
        boolean includeRepository = fileTypeToUse.contains("EXPORT_REPOSITORY");
        boolean includeRepositoryUnitTests = fileTypeToUse.contains("EXPORT_UNITTESTS_REPOSITORY");
        boolean includeVersionHistory = fileTypeToUse.contains("EXPORT_VERSION_HISTORY");
        boolean includeInputOutputMessage = !fileTypeToUse.contains("EXCLUDE_INPUT_OUTPUT_MESSAGE");

        // Each flag is removed together with its leading @@@ so ExportWorkflowRequest sees only
        // the remaining fields; for example
        // workflow_export@@@EXPORT_REPOSITORY@@@EXPORT_VERSION_HISTORY becomes workflow_export.
        fileTypeToUse = StringUtil.replace(fileTypeToUse, "@@@EXPORT_REPOSITORY", "");
        fileTypeToUse = StringUtil.replace(fileTypeToUse, "@@@EXPORT_UNITTESTS_REPOSITORY", "");
        fileTypeToUse = StringUtil.replace(fileTypeToUse, "@@@EXPORT_VERSION_HISTORY", "");
        fileTypeToUse = StringUtil.replace(fileTypeToUse, "@@@EXCLUDE_INPUT_OUTPUT_MESSAGE", "");

        final ExportWorkflowRequest request = new ExportWorkflowRequest(fileTypeToUse);

        String exportUserName = request.getUserName();
        String workflowType = request.getWorkflowType();
        String exportLinkedWFsAndWFConnectorWFsType = request.getLinkedWFsAndWFConnectorWFsType();
        String deployPath = null;
        String fNameWithClientUID;
        // an optional deploy path follows the last '$'
        if (fileNameWithClientUID.contains("$")) {
            // Example: the file name x@deploy_pre_processing$/target gives deployPath /target and
            // operation deploy_pre_processing. Without any @, lastIndexOf returns -1 and the
            // operation starts at index 0.
            deployPath = fileNameWithClientUID.substring(fileNameWithClientUID.lastIndexOf("$") + 1);
            fNameWithClientUID = fileNameWithClientUID.substring(fileNameWithClientUID.lastIndexOf("@") + 1, fileNameWithClientUID.lastIndexOf("$"));
        } else {
            fNameWithClientUID = fileNameWithClientUID.substring(fileNameWithClientUID.lastIndexOf("@") + 1);
        }
        boolean isDeploy = checkIfDeploy(fNameWithClientUID);

        String tagName = request.getTagName();
        // When the request has no tag, a linked-workflow value starting with EXPORT_TAG_ is taken
        // as the tag instead. That value then matches none of the three linked types below, so
        // both linked flags stay false.
        if (tagName == null && 
          (exportLinkedWFsAndWFConnectorWFsType != null && exportLinkedWFsAndWFConnectorWFsType.startsWith("EXPORT_TAG_"))) {
            tagName = exportLinkedWFsAndWFConnectorWFsType;
        }
        tagName = preProcessTagName(tagName);

        boolean exportLinkedWFs = false;
        boolean exportWFConnectorWFs = false;
        if (exportLinkedWFsAndWFConnectorWFsType != null) {
            if (exportLinkedWFsAndWFConnectorWFsType.equalsIgnoreCase("EXPORT_LINK_AND_WFC_WFS")) {
                exportLinkedWFs = true;
                exportWFConnectorWFs = true;
            }
            else if (exportLinkedWFsAndWFConnectorWFsType.equalsIgnoreCase("EXPORT_LINK_WFS")) {
                exportLinkedWFs = true;
            }
            else if (exportLinkedWFsAndWFConnectorWFsType.equalsIgnoreCase("EXPORT_WFC_WFS")) {
                exportWFConnectorWFs = true;
            }
        }

        // Both user-export flags test the same prefix and split on whether exportUserName is a
        // known user. A known user gives completeUserExport, and any other name counts as a user
        // group, so at most one of the two is true.
        final boolean completeUserExport = fileTypeToUse.startsWith("workflow_user_export")
          && IBISUserEngine.getInstance().isUser(exportUserName);

        final boolean completeUserGroupExport = fileTypeToUse.startsWith("workflow_user_export")
            && !IBISUserEngine.getInstance().isUser(exportUserName);

        final boolean workflowGroupExport = fileTypeToUse.startsWith("workflow_group_export");

        final boolean workflowTypeExport = fileTypeToUse.startsWith("workflow_type_export");

        ModelChangeContext context = new ModelChangeContext(userName, clientUID);
        final ExportWorkflowDataParams exportDataParams = new ExportWorkflowDataParams(context, workflowName,
          workflowType, exportUserName, completeUserExport, completeUserGroupExport, workflowGroupExport,
          exportLinkedWFs, exportWFConnectorWFs, isDeploy, includeRepository, workflowTypeExport, tagName,
           includeRepositoryUnitTests, includeVersionHistory, deployPath, includeInputOutputMessage);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getExportWorkflowDataParams: " + exportDataParams);
        }
        return exportDataParams;
    }

    /**
     * Returns true only for the four deploy operation names, compared ignoring case; any other
     * operation gives false.
     */
    private boolean checkIfDeploy(String operation) {
        boolean result = false;
        if (operation.equalsIgnoreCase("deploy_pre_processing")
                || operation.equalsIgnoreCase("deploy_active_processing")
                ||operation.equalsIgnoreCase("deploy_deactive_processing")
                || operation.equalsIgnoreCase("deploy_same_state_processing")){

            result = true;
        }
        return result;
    }

    public ExportModuleDataParams getExportModuleDataParams() {
        ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(fileNameWithClientUID);
        final String moduleGroupName = ClientUID.removeToolsetClientUID(fileNameWithClientUID);

        // Part 0 is the export type, part 1 is an optional user name, and the first part
        // containing EXPORT_TAG is the tag. The flag checks below still use the unsplit fileType.
        List<String> parts = StringUtil.explodeWithTrim("@@@", fileType);

        String exportType = getExportType(parts);
        String exportUserName = getExportUserName(parts, userName);
        // getTagName already strips the prefix, so this second pass changes the result only when
        // what remains again starts with EXPORT_TAG_ or equals NO_EXPORT_TAG.
        String tagName = preProcessTagName(getTagName(parts));
        String moduleNameList = getModuleNameList(moduleGroupName, exportType, exportUserName);
        boolean includeRepository = fileType.contains("EXPORT_REPOSITORY");
        boolean includeRepositoryUnitTests = fileType.contains("EXPORT_UNITTESTS_REPOSITORY");
        boolean includeVersionHistory = fileType.contains("EXPORT_VERSION_HISTORY");

        ModelChangeContext context = new ModelChangeContext(userName, clientUID);
        final ExportModuleDataParams exportDataParams = new ExportModuleDataParams(context,
          moduleNameList, includeRepository, tagName, includeRepositoryUnitTests, includeVersionHistory);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getExportModuleDataParams: " + exportDataParams);
        }
        return exportDataParams;
    }

    /**
     * Example: EXPORT_TAG_release1 becomes release1, NO_EXPORT_TAG in any case becomes null, and
     * anything else, including null, is returned unchanged. The prefix test is case-sensitive,
     * while the NO_EXPORT_TAG test is not.
     */
    private String preProcessTagName(String tagName) {
        if (tagName != null && tagName.startsWith("EXPORT_TAG_")) {
            return tagName.substring(EXPORT_TAG.length() + 1, tagName.length());
        }
        else if (tagName != null && tagName.equalsIgnoreCase("NO_EXPORT_TAG")) {
            return null;
        }
        return tagName;
    }

    /**
     * The empty string for no parts lets getModuleNameList call startsWith and fall through to the
     * per-plugin query.
     */
    private String getExportType(List<String> parts) {
        if (!parts.isEmpty()) {
            return parts.get(0);
        }
        return "";
    }

    private String getExportUserName(List<String> parts, String userName) {
        if (!parts.isEmpty() && parts.size() > 1) {
            String part = parts.get(1);
            if (StringUtil.isSet(part)) {
                return part;
            }
        }
        return userName;
    }

    private String getTagName(List<String> parts) {
        if (!parts.isEmpty()) {
            for (String part : parts) {
                // The first matching part wins. NO_EXPORT_TAG also contains EXPORT_TAG, so it is
                // picked up here and turned into null.
                if (part.contains(EXPORT_TAG)) {
                    return preProcessTagName(part);
                }
            }
        }
        return null;
    }

    /**
     * Picks the engine query by export-type prefix. Plugin-group and user exports have their own
     * queries, and every other type, including module_export and module_group_export, uses the
     * per-plugin query. A null answer falls back to the group name itself as the list.
     */
    private static String getModuleNameList(String moduleGroupName,
                                            String exportType,
                                            String exportUserName) {
        final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
        String moduleNameList;
        if (exportType.startsWith("module_plugingroup_export")) {
            moduleNameList = workflowEngine.getModulesForPluginGroupAsString(moduleGroupName, exportUserName);
        }
        else if (exportType.startsWith("module_user_export")) {
            moduleNameList = workflowEngine.getModulesForUserAsString(exportUserName);
        }
        else {
            moduleNameList = workflowEngine.getModulesForPluginAsString(moduleGroupName, exportUserName);
        }
        if (moduleNameList == null) {
            moduleNameList = moduleGroupName;
        }
        return moduleNameList;
    }
}
