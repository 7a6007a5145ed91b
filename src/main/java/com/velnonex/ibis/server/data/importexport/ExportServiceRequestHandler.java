/*
 * Serves export downloads. canHandleRequest accepts a request whose file type starts with one of
 * eleven known prefixes. handleDownload then routes by prefix to a workflow, module,
 * configuration-plugin user or configuration-plugin user-group export on the model change facade,
 * and wraps the returned bytes in a response. ExportParamsBuilder parses workflow and module
 * requests, while the two configuration-plugin kinds build fixed parameter objects from the user
 * name and file name.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class ExportServiceRequestHandler extends AbstractDownloadServiceRequestHandler {
	
	private static final String EXPORT_WORKFLOW = "workflow_export";
	static final String EXPORT_WORKFLOW_GROUP = "workflow_group_export";
	static final String EXPORT_WORKFLOW_TYPE = "workflow_type_export";
	static final String EXPORT_WORKFLOW_USER = "workflow_user_export";
	private static final String[] EXPORT_WORKFLOW_SERVICES = {
		EXPORT_WORKFLOW, EXPORT_WORKFLOW_GROUP, EXPORT_WORKFLOW_TYPE, EXPORT_WORKFLOW_USER
	};
	
	private static final String EXPORT_MODULE = "module_export";
	private static final String EXPORT_MODULE_GROUP = "module_group_export";
	private static final String EXPORT_MODULE_PLUGIN = "module_plugin_export";
	private static final String EXPORT_MODULE_PLUGINGROUP = "module_plugingroup_export";
	private static final String EXPORT_MODULE_USER = "module_user_export";
	private static final String[] EXPORT_MODULE_SERVICES = {
		EXPORT_MODULE, EXPORT_MODULE_GROUP, EXPORT_MODULE_PLUGIN, EXPORT_MODULE_PLUGINGROUP, EXPORT_MODULE_USER
	};
	
	private static final String EXPORT_USER_VIA_CONFIGURATIONPLUGIN = "configPlugin_user_export";
	private static final String EXPORT_USERGROUP_VIA_CONFIGURATIONPLUGIN = "configPlugin_user_group_export";

    /**
     * Must list every prefix that handleDownload branches on. A prefix missing here makes
     * canHandleRequest turn away a request that handleDownload could serve.
     */
    private static final String[] EXPORT_SERVICES = {
		EXPORT_WORKFLOW, EXPORT_WORKFLOW_GROUP, EXPORT_WORKFLOW_TYPE, EXPORT_WORKFLOW_USER, EXPORT_MODULE, EXPORT_MODULE_GROUP,
		EXPORT_MODULE_PLUGIN, EXPORT_MODULE_PLUGINGROUP, EXPORT_MODULE_USER,
                            EXPORT_USER_VIA_CONFIGURATIONPLUGIN, EXPORT_USERGROUP_VIA_CONFIGURATIONPLUGIN};
	
    public ExportServiceRequestHandler( DownloadServiceRequest request) throws VelnonexException {
        super( request);
    }

    @Override
    public boolean canHandleRequest() {
        final String fileType = getRequest().getFileType();
        return StringUtil.startsWithOneOf( fileType, EXPORT_SERVICES);
    }

    @Override
    public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
        final ModelChangeFacade modelChangeFacade = ServerComponentRegistry.getInstance().getModelChangeFacade();

        // The raw file name is passed on unparsed, so ExportParamsBuilder can read the client UID,
        // operation and deploy path it may carry.
        final String fileName = getRequest().getRawFileName();
        final String fileType = getRequest().getFileType();
        final String userName = getRequest().getUserName();

        // Workflow prefixes are tested first, then module prefixes, then the two
        // configuration-plugin prefixes. None of the eleven prefixes starts with another, so this
        // order never changes which branch is taken.
        if (StringUtil.startsWithOneOf(fileType, EXPORT_WORKFLOW_SERVICES)) {
        	ExportParamsBuilder exportParamsBuilder = new ExportParamsBuilder(fileName, fileType, userName);
			ExportWorkflowDataParams exportWorkflowDataParams = exportParamsBuilder.getExportWorkflowDataParams();
			byte[] content = modelChangeFacade.exportWorkflow(exportWorkflowDataParams);
			return new UploadDownloadServiceResponse(content);
		}
    	else if (StringUtil.startsWithOneOf(fileType, EXPORT_MODULE_SERVICES)) {
        	ExportParamsBuilder exportParamsBuilder = new ExportParamsBuilder(fileName, fileType, userName);
        	ExportModuleDataParams exportModuleDataParams = exportParamsBuilder.getExportModuleDataParams();
			byte[] content = modelChangeFacade.exportModule(exportModuleDataParams);
			return new UploadDownloadServiceResponse(content);
        }
        else if (fileType.startsWith(EXPORT_USER_VIA_CONFIGURATIONPLUGIN)){
        	// Here the file name goes straight into the parameter object, with no @ or $ parsing.
        	ExportDataParams exportDataParams = new ExportUserDataConfigPluginParams(userName, fileName);
        	byte[] content = modelChangeFacade.exportUserViaConfigurationPlugin(exportDataParams);
            return new UploadDownloadServiceResponse(content);
        }
        else if(fileType.startsWith(EXPORT_USERGROUP_VIA_CONFIGURATIONPLUGIN)){
        	ExportDataParams exportDataParams = new ExportUserGroupDataConfigPluginParams(userName, fileName);
        	byte[] content = modelChangeFacade.exportUserGroupViaConfigurationPlugin(exportDataParams);
        	return new UploadDownloadServiceResponse(content);
        }
        // Reached only when the file type matches none of the prefixes, for instance when
        // handleDownload is called for a request that canHandleRequest would reject.
        throw new VelnonexException( "Unknown request [" + getRequest() + "]!");
    }

}
