/*
 * Decides whether an upload request is an import and carries it out according to the request's
 * file type. canHandleRequest accepts the exact type import or any type that starts with one of
 * the service prefixes. handleUpload, which needs a set file type, then walks a chain of prefix
 * tests in which the first match wins. Most branches turn the uploaded bytes into import
 * parameters through ModelDataImporter and pass them to a ModelChangeFacade import or deploy
 * method, while the bonapart type goes to its own importer. The plain import type instead writes
 * the bytes to a file in an upload import directory, after a canonical-path check, and can
 * register that file as an upload import.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.server.services.defaults.DefaultUploadDownloadUtil;
import com.velnonex.ibis.server.utils.bonapart.BonapartImporter;
import com.velnonex.ibis.server.workflow.ModelDataImporter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * Handles an import request. Imports contain objects like pipelines, excels, etc. that can be
 * imported from the manager.
 */
public class ImportServiceRequestHandler extends AbstractUploadServiceRequestHandler {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ImportServiceRequestHandler.class);

    /**
     * Matched only by equality, unlike the prefix constants below, which is why it is not part of
     * IMPORT_SERVICES.
     */
    private static final String UPLOAD_IMPORT = "import";
    private static final String IMPORT_BONAPART = "bonapart_import";
    private static final String IMPORT_MODULE = "module_import";
    private static final String DEPLOY_MODULE_WITH_ACTIVE_STATE = "module_deploy_active";
    private static final String DEPLOY_MODULE_WITH_DEACTIVE_STATE = "module_deploy_deactive";
    private static final String IMPORT_DEPLOY_MODULE_WITH_ACTIVE_STATE = "module_importwithdeploy_active";
    private static final String IMPORT_DEPLOY_MODULE_WITH_DEACTIVE_STATE = "module_importwithdeploy_deactive";
    private static final String IMPORT_WORKFLOW = "workflow_import";
    private static final String DEPLOY_WORKFLOW_WITH_ACTIVE_STATE = "workflow_deploy_active";
    private static final String DEPLOY_WORKFLOW_WITH_DEACTIVE_STATE = "workflow_deploy_deactive";
    private static final String IMPORT_DEPLOY_WORKFLOW_WITH_ACTIVE_STATE = "workflow_importwithdeploy_active";
    private static final String IMPORT_DEPLOY_WORKFLOW_WITH_DEACTIVE_STATE = "workflow_importwithdeploy_deactive";
    private static final String IMPORT_DEPLOY_MODULE_WITH_SAME_STATE = "workflow_importwithdeploy_samestate";
    /**
     * Not listed in IMPORT_SERVICES, but its value begins with workflow_import, which is listed,
     * so canHandleRequest still accepts it.
     */
    private static final String IMPORT_DEPLOY_MODULE_WITH_SOURCE_STATE = "workflow_importwithdeploy_sourcestate";

    private static final String IMPORT_USER_VIA_CONFIGURATIONPLUGIN = "configPlugin_user_import";
    private static final String IMPORT_USERGROUP_VIA_CONFIGURATIONPLUGIN = "configPlugin_user_group_import";

    /**
     * Prefixes accepted by canHandleRequest. A file type may carry a suffix, e.g.
     * workflow_import_activateAll matches workflow_import.
     */
    private static final String[] IMPORT_SERVICES = new String[]
            {
                    IMPORT_BONAPART,
                    IMPORT_MODULE,
                    DEPLOY_MODULE_WITH_ACTIVE_STATE,
                    DEPLOY_MODULE_WITH_DEACTIVE_STATE,
                    IMPORT_DEPLOY_MODULE_WITH_ACTIVE_STATE,
                    IMPORT_DEPLOY_MODULE_WITH_DEACTIVE_STATE,
                    IMPORT_WORKFLOW,
                    DEPLOY_WORKFLOW_WITH_ACTIVE_STATE,
                    DEPLOY_WORKFLOW_WITH_DEACTIVE_STATE,
                    IMPORT_DEPLOY_WORKFLOW_WITH_ACTIVE_STATE,
                    IMPORT_DEPLOY_WORKFLOW_WITH_DEACTIVE_STATE,
                    IMPORT_DEPLOY_MODULE_WITH_SAME_STATE,
                    IMPORT_USER_VIA_CONFIGURATIONPLUGIN,
                    IMPORT_USERGROUP_VIA_CONFIGURATIONPLUGIN

            };

    /**
     * Marker in the uploaded file name; the workflow import reads its check-in comment from the
     * text after it.
     */
    private static final String CHECKIN_COMMENT_SEPARATOR = "###CheckinComment###";

    /**
     * Constructor for ImportServiceRequestHandler.
     *
     * @throws VelnonexException
     */
    public ImportServiceRequestHandler(UploadServiceRequest request) throws VelnonexException {
        super(request);
    }

    /**
     * Checks whether import request can be handled or not.
     *
     * @return true: if import request can be handled.
     */
    public boolean canHandleRequest() {
        String fileType = getRequest().getFileType();

        // Rejects a missing file type here. handleUpload relies on this check because it calls
        // startsWith on the file type without testing it first.
        if (!StringUtil.isSet(fileType)) {
            return false;
        }

        if (fileType.equals(UPLOAD_IMPORT)) {
            return true;
        }

        // Prefix test, so a suffixed type such as configPlugin_user_import_activateAll is also
        // accepted.
        return StringUtil.startsWithOneOf(fileType, IMPORT_SERVICES);
    }

    /**
     * Handles import upload.
     *
     * @param uploadMessageContent byte[]
     * @throws VelnonexException
     */
    public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
        String fileName = getRequest().getRawFileName();
        String fileType = getRequest().getFileType();
        String userName = getRequest().getUserName();
        String suParentUserName = getRequest().getSUParentUserName(); // parent user

        // workflow is packed in an iconnector - create import directory
        String workflowName = getRequest().getWorkflowName();
        String connectorName = getRequest().getConnector();
        ModelChangeFacade modelChangeFacade = ServerComponentRegistry.getInstance().getModelChangeFacade();

        // The chain depends on its order, because the tests are prefix matches and the first hit
        // wins. For example, module_importwithdeploy_active also starts with module_import, so the
        // import-and-deploy module branches must stay ahead of the plain IMPORT_MODULE branch.
        // Likewise, the workflow_importwithdeploy branches must stay ahead of IMPORT_WORKFLOW.
        if (fileType.startsWith(IMPORT_BONAPART)) {
            BonapartImporter bonapartImporter = new BonapartImporter();
            bonapartImporter.importBonapart(uploadMessageContent, userName, fileType, suParentUserName);
        }
        else if (fileType.startsWith(IMPORT_DEPLOY_MODULE_WITH_ACTIVE_STATE)) {
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    true, false, false, false, true,
                    null, true, false, false, false);

            modelChangeFacade.importModule(importParams);
        }
        else if (fileType.startsWith(IMPORT_DEPLOY_MODULE_WITH_DEACTIVE_STATE)) {
            // Same arguments as the active-state branch above except the fourth flag, which is
            // true here. The workflow import branch fills that slot from its deactivate variable.
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    true, false, false, true, true,
                    null, true, false, false, false);

            modelChangeFacade.importModule(importParams);
        }
        else if (fileType.startsWith(IMPORT_MODULE)) {
            // Reached only when none of the longer module_importwithdeploy prefixes matched. A
            // type built by getImportModuleCommand, such as module_import@@@user1, lands here.
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    true, false, false, true, false,
                    null, false, false, false, false);

            modelChangeFacade.importModule(importParams);
        }
        else if (fileType.startsWith(DEPLOY_MODULE_WITH_ACTIVE_STATE)) {
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    true, false, false, false, true,
                    null, false, false, false, false);

            // Deploys instead of importing. The flags match the active import-and-deploy module
            // branch except the seventh, which is false here.
            modelChangeFacade.deployModule(importParams);
        }
        else if (fileType.startsWith(DEPLOY_MODULE_WITH_DEACTIVE_STATE)) {
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    true, false, false, true, true,
                    null, false, false, false, false);

            modelChangeFacade.deployModule(importParams);
        }
        else if (fileType.startsWith(DEPLOY_WORKFLOW_WITH_ACTIVE_STATE)) {
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    false, false, false, false, true,
                    null, false, false, false, false);

            modelChangeFacade.deployWorkflow(importParams);
        }
        else if (fileType.startsWith(IMPORT_DEPLOY_WORKFLOW_WITH_ACTIVE_STATE)) {
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    false, false, false, false, true,
                    null, true, false, false, false);

            modelChangeFacade.importWorkflow(importParams);
        }
        else if (fileType.startsWith(DEPLOY_WORKFLOW_WITH_DEACTIVE_STATE)) {
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    false, false, false, true, true,
                    null, false, false, false, false);

            modelChangeFacade.deployWorkflow(importParams);
        }
        else if (fileType.startsWith(IMPORT_DEPLOY_WORKFLOW_WITH_DEACTIVE_STATE)) {
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    false, false, false, true, true,
                    null, true, false, false, false);

            modelChangeFacade.deployWorkflow(importParams);
        }
        else if (fileType.startsWith(IMPORT_DEPLOY_MODULE_WITH_SAME_STATE)) {
            // Differs from the source-state branch below only in the extra trailing argument, true
            // here and false there, which calls the longer overload of the parameter builder.
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    false, false, false, true, true,
                    null, true, false, false, false,
                    true);

            modelChangeFacade.deployWorkflow(importParams);
        }
        else if (fileType.startsWith(IMPORT_DEPLOY_MODULE_WITH_SOURCE_STATE)) {
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    false, false, false, true, true,
                    null, true, false, false, false,
                    false);

            modelChangeFacade.deployWorkflow(importParams);
        }
        else if (fileType.startsWith(IMPORT_WORKFLOW)) {

            // Takes the text after the first marker in the file name, e.g.
            // flow.xml###CheckinComment###new layout gives new layout. Without the marker the
            // comment is null.
            String checkinComment = getStringAfterSeparatorOrNull(fileName, CHECKIN_COMMENT_SEPARATOR);
            boolean deactivate = true;
            // Suffixes pick the flags: workflow_import_activateAll sets activateAll,
            // workflow_import_deactivateAll sets deactivateAll, and a bare workflow_import sets
            // neither.
            boolean activateAll = fileType.startsWith("workflow_import_activateAll") ? true : false;
            boolean deactivateAll = fileType.startsWith("workflow_import_deactivateAll") ? true : false;

            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    false, false, false, deactivate, false,
                    checkinComment, false, activateAll, deactivateAll, false);

            modelChangeFacade.importWorkflow(importParams);
        }
        else if (fileType.startsWith(IMPORT_USER_VIA_CONFIGURATIONPLUGIN)) {

            boolean activateAll = fileType.startsWith("configPlugin_user_import_activateAll") ? true : false;

            // Unlike the earlier branches, the second flag is true here, and so is the tenth,
            // which only this branch and the user-group branch below set.
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    false, true, false, true, false,
                    null, false, activateAll, false, true);

            modelChangeFacade.importUserConfigPlugin(importParams);
        }
        else if (fileType.startsWith(IMPORT_USERGROUP_VIA_CONFIGURATIONPLUGIN)) {

            boolean activateAll = fileType.startsWith("configPlugin_user_group_import_activateAll") ? true : false;

            // Mirrors the user branch above, but sets the third flag instead of the second.
            ImportDataParams importParams = ModelDataImporter.parseObjectTypeAndGetImportDataParams(
                    suParentUserName, userName, uploadMessageContent, fileType,
                    false, false, true, true, false,
                    null, false, activateAll, false, true);

            modelChangeFacade.importUserGroupConfigPlugin(importParams);
        }

        else if (fileType.equals(UPLOAD_IMPORT)) {

            // generate a new processID
            String processId = IBISController.generateNewProcessId();

            // create a file for every upload, file name differs in processID and user
            String importUploadFileName = getUploadImportFileName(fileName, userName, workflowName, connectorName,
                    processId);

            // The guard keeps the string concatenation from running when debug output is off.
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("handleUpload(); import upload file name=" + importUploadFileName);
            }

            File uploadImportDirectory = getUploadImportDirectory(userName, workflowName);
            File uploadFile = new File(uploadImportDirectory, importUploadFileName);
            // Must run before the write, because the file name embeds the request's raw file name,
            // whose separators and .. parts could otherwise resolve outside the import directory.
            checkFileInDirectory(uploadImportDirectory, uploadFile);
            DefaultUploadDownloadUtil.setFileContent(uploadFile, uploadMessageContent);

            // if the workflow is packed in an iconnector, then convert the workflow into a service
            // and generate a service execute table entry
            if (StringUtil.isSet(workflowName) && StringUtil.isSet(connectorName)) {
                // set workflow request values
                // if the upload request comes from the manager, the request value 'workflowName' is null
                String fileSize = String.valueOf(uploadFile.length());
                // Runs only when both a workflow name and a connector name are set. The size
                // passed along is the length of the file just written, read after setFileContent.
                DefaultUploadDownloadUtil.uploadImport(importUploadFileName, workflowName, connectorName,
                        userName, fileName, fileSize, processId);
            }
        }
        else {
            // For a set file type, this is reached only when canHandleRequest would reject the
            // type, because every IMPORT_SERVICES prefix and the exact import type have a branch
            // above.
            throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
        }
    }

    /**
     * Returns the upload import directory for the given user and workflow.
     * <p/>
     * The upload import directory is located within the global or the local 'upload' directory.
     * <p/>
     * If the workflow is packed in an iconnector, then the workflow directory is used.
     * <p/>
     * The upload import directories are created lazily!
     *
     * @return File
     * @throws VelnonexException
     */
    private File getUploadImportDirectory(String userName, String workflowName) throws VelnonexException {
        // A workflow name only helps if the workflow engine knows the workflow under its
        // lower-cased name. Otherwise, or when no name is given, the user directory is used.
        if (StringUtil.isSet(workflowName)) {
            // Workflow is packed in an iConnector so use the module-directory
            WorkflowData wData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(
                    workflowName.toLowerCase());

            if (wData != null) {
                // Places the upload in an import subfolder of that workflow's own directory.
                return new File(new File(wData.getWorkflowDirectory()), UPLOAD_IMPORT);
            }
        }

        // upload directory is created lazily
        return new File(DefaultUploadDownloadUtil.getUserDirectory(userName, workflowName), UPLOAD_IMPORT);
    }

    /**
     * Returns the file name for a upload import file.
     *
     * @param fileName      name of the uploaded file
     * @param userName      user name
     * @param workflowName  workflow name
     * @param connectorName connector name
     * @param processId     process id
     * @return String
     */
    private String getUploadImportFileName(String fileName, String userName, String workflowName, String connectorName,
                                           String processId) {
        // Joins the raw file name and the process id with @ and a fixed trailing 1, e.g. data.csv
        // with process 42 gives @data.csv@42@1.
        String importFileNameSuffix = "@" + fileName + "@" + processId + "@" + "1";

        if (StringUtil.isSet(connectorName)) {
            return connectorName.toLowerCase() + importFileNameSuffix;
        } else {
            // Without a connector, the module mapped to the user names the file instead.
            return ServerComponentRegistry.getInstance().getWorkflowEngine().getSystemUserToModuleMap()
                    .getModuleForSystemUser(userName) + importFileNameSuffix;
        }
    }

    /**
     * Throws unless the file's canonical path lies inside the directory's canonical path.
     */
    private static void checkFileInDirectory(File directory, File file) throws VelnonexException {
        String directoryPath;
        String filePath;
        try {
            // Canonical paths resolve .. parts. For example, c@a/../../b@42@1 under /data/import
            // resolves to /data/b@42@1, which fails the prefix test below.
            directoryPath = directory.getCanonicalPath();
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new VelnonexException("Invalid import file name [" + file.getName() + "]: " + e.getMessage());
        }
        // Appending the separator stops a sibling such as /data/import2 from passing as a path
        // inside /data/import.
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath = directoryPath + File.separator;
        }
        if (!filePath.startsWith(directoryPath)) {
            throw new VelnonexException("Invalid import file name [" + file.getName() + "]!");
        }
    }

    /**
     * Returns the text after the first occurrence of the separator. The result is the empty string
     * if the separator ends the input, and null for an unset input or no match. For example, in
     * a###CheckinComment###b the marker is found at index 1, so the substring from 21 gives b.
     */
    public static String getStringAfterSeparatorOrNull(String stringToFindSeparatorIn, String separator) {
        if (StringUtil.isNotSet(stringToFindSeparatorIn)) {
            return null;
        }

        String stringAfterSeparator = null;
        int idx = stringToFindSeparatorIn.indexOf(separator);
        if (idx > -1) {
            stringAfterSeparator = stringToFindSeparatorIn.substring(idx + separator.length(),
                    stringToFindSeparatorIn.length());
        }

        return stringAfterSeparator;
    }

    public static String getImportModuleCommand(String user) {
        return IMPORT_MODULE + "@@@" + user;
    }

}
