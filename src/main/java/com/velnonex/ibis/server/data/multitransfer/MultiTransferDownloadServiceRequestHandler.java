/*
 * Serves one part of a multipart download per call. The service request's file type carries a
 * marshalled MultipartDownloadRequest. handleDownload unmarshals it, stamps it with the calling
 * user and super-user parent, and checks any additional user group. getDownloadHandler then
 * matches the request's download type against the ordered prefixes in keys and builds only the
 * handler that createDownloadHandlerMap registers for the first match. The data facade's multipart
 * transfer manager runs that handler, and its bytes become the response. Cluster and cache
 * downloads also unmarshal the raw file name into their own request and need a cluster-capable
 * data facade; cache downloads further require the root user.
 */
package com.velnonex.ibis.server.data.multitransfer;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.CacheDownloadHandler;
import com.velnonex.ibis.server.cluster.ClusterAccess;
import com.velnonex.ibis.server.cluster.ClusterDownloadHandler;
import com.velnonex.ibis.server.cluster.data.ClusterDownloadRequest;
import com.velnonex.ibis.server.cluster.data.GetCacheEntryRequest;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.metadata.MetadataDownloadHandler;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.server.utils.multilanguage.ReportLabelExportHandler;
import com.velnonex.ibis.server.utils.multilanguage.WorkflowLabelExportHandler;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.export.TaskTextExportHandler;
import com.velnonex.ibis.server.utils.multipart.DeployDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.DownloadTimeoutException;
import com.velnonex.ibis.server.utils.multipart.InputOutputLoggingDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadRequest;
import com.velnonex.ibis.server.utils.multipart.PluginJarDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.ProcessingDataDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.QueueManagerDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.RepositoryBackupDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.RepositoryDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.RepositoryExportDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.TestResultDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.UserExportDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.UserGroupExportDownloadHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class MultiTransferDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {

	private static final IBISTracer TRACER = IBISTracer.getTracer(MultiTransferDownloadServiceRequestHandler.class);

	/**
	 * These values are matched as prefixes of the download type, not as whole names.
	 */
	private static final String MULTI_TRANSFER_DEPLOY = "deploy";
	private static final String MULTI_TRANSFER_PLUGINS = "deploy_plugin";
	private static final String MULTI_TRANSFER_PLUGIN_JAR_DOWNLOAD = "jarLibrary";
	private static final String MULTI_TRANSFER_CLUSTER_DOWNLOAD = "ClusterDownload";
	private static final String MULTI_TRANSFER_CACHE_DOWNLOAD = "CacheDownload";
	private static final String MULTI_TRANSFER_REPOSITORY_EXPORT = "RepositoryExport";
	private static final String MULTI_TRANSFER_REPOSITORY_BACKUP = "RepositoryBackup";
	private static final String MULTI_TRANSFER_REPOSITORY = "Repository";
	private static final String MULTI_TRANSFER_USER_EXPORT = "user_export";
	private static final String MULTI_TRANSFER_METADATA = "Metadata";
	private static final String MULTI_TRANSFER_USERGROUP_EXPORT = "user_group_export";
    private static final String MULTI_TRANSFER_TASK_LABEL_EXPORT = "task_label_export";
    private static final String MULTI_TRANSFER_DIAGRAM_LABEL_EXPORT = "diagram_label_export";
    private static final String MULTI_TRANSFER_REPORT_LABEL_EXPORT = "report_label_export";
    private static final String MULTI_TRANSFER_TEST_RESULT = "TestResult";
	private static final String MULTI_TRANSFER_PROCESSING_DATA = "ProcessingData";
	private static final String MULTI_TRANSFER_INPUT_OUTPUT_LOGGING = "InputOutputLogging";
	private static final String MULTI_TRANSFER_QUEUE_MANAGER = "queue_manager@@@";
	private static final String MULTI_TRANSFER_SHARED = "deploy_shared";
	/**
	 * This is the order in which download types are matched, and the first key that is a prefix of
	 * the type wins. A longer key must therefore come before any shorter key it starts with, as
	 * RepositoryExport and RepositoryBackup come before Repository. Every key also needs an entry
	 * in createDownloadHandlerMap; otherwise map::get yields null and the request ends in the
	 * unsupported-request error.
	 */
	private final List<String> keys;

	public MultiTransferDownloadServiceRequestHandler(final DownloadServiceRequest request) throws VelnonexException {
		super(request);
		// deploy comes before deploy_plugin and deploy_shared, so types with those prefixes
		// resolve through the deploy entry. All three entries build a DeployDownloadHandler with
		// the same arguments, so the handler produced is the same.
		keys = List.of(MULTI_TRANSFER_DEPLOY, MULTI_TRANSFER_PLUGINS, MULTI_TRANSFER_PLUGIN_JAR_DOWNLOAD,
				MULTI_TRANSFER_CLUSTER_DOWNLOAD, MULTI_TRANSFER_CACHE_DOWNLOAD, MULTI_TRANSFER_REPOSITORY_EXPORT,
				MULTI_TRANSFER_REPOSITORY_BACKUP, MULTI_TRANSFER_REPOSITORY, MULTI_TRANSFER_USER_EXPORT,
				MULTI_TRANSFER_METADATA, MULTI_TRANSFER_USERGROUP_EXPORT, MULTI_TRANSFER_TASK_LABEL_EXPORT,
				MULTI_TRANSFER_DIAGRAM_LABEL_EXPORT, MULTI_TRANSFER_REPORT_LABEL_EXPORT, MULTI_TRANSFER_TEST_RESULT,
				MULTI_TRANSFER_PROCESSING_DATA,
				MULTI_TRANSFER_INPUT_OUTPUT_LOGGING,
				MULTI_TRANSFER_QUEUE_MANAGER,MULTI_TRANSFER_SHARED);
	}


	@Override
	public boolean canHandleRequest() {
		final String fileType = getRequest().getFileType();
		// Because the file type holds the whole marshalled request, this only checks that it opens
		// with the MultipartDownloadRequest element; the download type that selects a handler is
		// read later from inside it.
		return fileType.startsWith("<MultipartDownloadRequest");
	}

	@Override
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
		try {
			//
			// Read multipart download request
			//
			final MultipartDownloadRequest downloadRequest = ClusterAccess
					.unmarshall(getRequest().getFileType(), MultipartDownloadRequest.class);
			// The user names come from the service request and overwrite whatever the marshalled
			// request carried, so the group check and the handlers act for the caller of this
			// request.
			downloadRequest.setSuParentUser(getRequest().getSUParentUserName());
			downloadRequest.setUser(getRequest().getUserName());

			//
			// Test additional user groups
			//
			final String additionalUserGroup = downloadRequest.getAdditionalUsergroup();
			// A null, empty or whitespace-only group skips the check. Otherwise the user engine
			// throws when the user lacks that group, and no handler is built.
			if (StringUtils.isNotBlank(additionalUserGroup)) {
				IBISUserEngine.getInstance().throwExceptionIfUserHasNotGivenAdditionalUserGroup(downloadRequest.getUser(), additionalUserGroup);
			}

			//
			// Build download handler and download requested file
			//
			MultipartDownloadHandler handler = getDownloadHandler(downloadRequest);
			TRACER.debug("handleDownload(): handler=" + handler.getClass().getCanonicalName());
			// downloadPart runs the chosen handler and returns the content of one part, which is
			// sent back unchanged as the response.
			byte[] content = ServerComponentRegistry.getInstance().getDataFacade().getMultipartTransferManager()
					.downloadPart(handler);

			return new UploadDownloadServiceResponse(content);
		} catch (DownloadTimeoutException e) {
			// A timed-out part is reported as a VelnonexException with the timeout as its cause;
			// other VelnonexExceptions pass through unchanged.
			throw new VelnonexException("Upload failed!", e);
		}


	}

	/**
	 * Resolves the handler by prefix of the download type. It builds only the matched handler, and
	 * all errors reach the caller as VelnonexException.
	 */
	MultipartDownloadHandler getDownloadHandler(MultipartDownloadRequest downloadRequest) throws VelnonexException {
		//
		// Constants for easier handling
		//
		final String fileName = getRequest().getRawFileName();
		// The download type selects the handler. The raw file name is given to most handlers as a
		// name, but cluster and cache downloads unmarshal it as their inner request.
		final String fileType = downloadRequest.getDownloadType();
		final String userName = getRequest().getUserName();

		// The map is rebuilt on each call so its lambdas can capture this request's file name,
		// type and user; building the map constructs no handler.
		final Map<String, Function<MultipartDownloadRequest, MultipartDownloadHandler>> map = createDownloadHandlerMap(fileName,
				fileType, userName);

		try {
			// Example: for a type RepositoryBackup_x, the keys are tested in order, and every key
			// before RepositoryBackup fails, so RepositoryBackupDownloadHandler is built and
			// Repository is never tried. A type that matches no key leaves the Optional empty, and
			// the checked VelnonexException from orElseThrow is not caught by the block below.
			return keys.stream().filter(fileType::startsWith)
					.findFirst().map(map::get)
					.map(f->f.apply(downloadRequest))
					.orElseThrow(() -> new VelnonexException("Unsupported request [" + getRequest() + "]!"));
		} catch (RuntimeException e) {
	        // Lambdas cannot throw checked exceptions, so the cluster and cache builders wrap
	        // their VelnonexException in a RuntimeException, and it is unwrapped here so the
	        // caller gets the original message. Any other runtime failure, such as a handler
	        // constructor throwing, is wrapped with a general message.
	        if (e.getCause() instanceof VelnonexException exception) {
                throw exception;
            }
			throw new VelnonexException("Download request failed.", e);
		}
	}

	/**
	 * Protected so a subclass can supply another controller to the repository, metadata, logging
	 * and queue manager handlers.
	 */
	protected IBISController getIBISController() {
		return IBISController.getInstance();
	}

	private boolean isAdminUser(String userName) {
		// Admin status means only the exact, case-sensitive name root; a null name is not admin.
		return ("root".equals(userName));
	}

	private Map<String, Function<MultipartDownloadRequest, MultipartDownloadHandler>> createDownloadHandlerMap(final String fileName,
			final String fileType, final String userName) {
		return Map.ofEntries(
				Map.entry(MULTI_TRANSFER_DEPLOY, multipartDownloadRequest -> new DeployDownloadHandler(multipartDownloadRequest, fileName, fileType)),
				Map.entry(MULTI_TRANSFER_PLUGINS, multipartDownloadRequest -> new DeployDownloadHandler(multipartDownloadRequest, fileName, fileType)),
				Map.entry(MULTI_TRANSFER_PLUGIN_JAR_DOWNLOAD, multipartDownloadRequest -> new PluginJarDownloadHandler(multipartDownloadRequest, fileName)),
				Map.entry(MULTI_TRANSFER_CLUSTER_DOWNLOAD, multipartDownloadRequest -> {
					try {
						return buildClusterDownloadHandler(fileName, multipartDownloadRequest);
					} catch (VelnonexException e) {
						throw new RuntimeException("Building cluster download handler failed.", e);
					}
				}),
				Map.entry(MULTI_TRANSFER_CACHE_DOWNLOAD, multipartDownloadRequest -> {
					try {
						return buildCacheDownloadHandler(fileName, userName, multipartDownloadRequest);
					} catch (VelnonexException e) {
						throw new RuntimeException("Building cache download handler failed.", e);
					}
				}),
				Map.entry(MULTI_TRANSFER_REPOSITORY_EXPORT, multipartDownloadRequest -> new RepositoryExportDownloadHandler(multipartDownloadRequest, fileName, getIBISController())),
				Map.entry(MULTI_TRANSFER_REPOSITORY_BACKUP, multipartDownloadRequest -> new RepositoryBackupDownloadHandler(multipartDownloadRequest, fileName, getIBISController())),
				Map.entry(MULTI_TRANSFER_REPOSITORY, multipartDownloadRequest -> new RepositoryDownloadHandler(multipartDownloadRequest, fileName, getIBISController())),
				Map.entry(MULTI_TRANSFER_USER_EXPORT, multipartDownloadRequest -> new UserExportDownloadHandler(multipartDownloadRequest, fileName)),
				Map.entry(MULTI_TRANSFER_USERGROUP_EXPORT, multipartDownloadRequest -> new UserGroupExportDownloadHandler(multipartDownloadRequest, fileName)),
				Map.entry(MULTI_TRANSFER_METADATA, multipartDownloadRequest -> new MetadataDownloadHandler(multipartDownloadRequest, fileName, getIBISController())),
				Map.entry(MULTI_TRANSFER_TASK_LABEL_EXPORT, multipartDownloadRequest -> new TaskTextExportHandler(userName, multipartDownloadRequest, fileName)),
				Map.entry(MULTI_TRANSFER_DIAGRAM_LABEL_EXPORT, multipartDownloadRequest -> new WorkflowLabelExportHandler(multipartDownloadRequest, fileName)),
				Map.entry(MULTI_TRANSFER_REPORT_LABEL_EXPORT, multipartDownloadRequest -> new ReportLabelExportHandler(multipartDownloadRequest, fileName)),
				Map.entry(MULTI_TRANSFER_TEST_RESULT, multipartDownloadRequest -> new TestResultDownloadHandler(multipartDownloadRequest, fileName)),
				Map.entry(MULTI_TRANSFER_PROCESSING_DATA, multipartDownloadRequest -> new ProcessingDataDownloadHandler(userName, multipartDownloadRequest, fileName)),
				Map.entry(MULTI_TRANSFER_INPUT_OUTPUT_LOGGING, multipartDownloadRequest -> new InputOutputLoggingDownloadHandler(multipartDownloadRequest, getIBISController(), fileName)),
				Map.entry(MULTI_TRANSFER_QUEUE_MANAGER, multipartDownloadRequest -> new QueueManagerDownloadHandler(multipartDownloadRequest, userName, getIBISController(), fileName)),
				Map.entry(MULTI_TRANSFER_SHARED, multipartDownloadRequest -> new DeployDownloadHandler(multipartDownloadRequest, fileName, fileType))
		);
	}

	private CacheDownloadHandler buildCacheDownloadHandler(String fileName, String userName,
			MultipartDownloadRequest multipartDownloadRequest) throws VelnonexException {
		// The admin check runs before the facade check, so a non-root user is refused even when
		// the server is not in cluster mode.
		if (!isAdminUser(userName)) {
			throw new VelnonexException("Cache download not allowed!");
		}
		DataFacade facade = ServerComponentRegistry.getInstance().getDataFacade();
		if (!(facade instanceof CacheBasedDataFacade)) {
			throw new VelnonexException("Server not in cluster mode.");
		}
		// Here the raw file name holds a marshalled GetCacheEntryRequest rather than a file name,
		// and it is unmarshalled only after both checks pass.
		GetCacheEntryRequest request = ClusterAccess.unmarshall(fileName,
				GetCacheEntryRequest.class);
		return new CacheDownloadHandler(multipartDownloadRequest, request, (CacheBasedDataFacade)facade);
	}

	private ClusterDownloadHandler buildClusterDownloadHandler(String fileName,
			MultipartDownloadRequest multipartDownloadRequest) throws VelnonexException {
		DataFacade facade = ServerComponentRegistry.getInstance().getDataFacade();
		// Cluster downloads require a CacheDataFacade, a different type from the
		// CacheBasedDataFacade that cache downloads check, and unlike cache downloads they need no
		// root user.
		if (!(facade instanceof CacheDataFacade)) {
			throw new VelnonexException("Server not in cluster mode.");
		}

		// As with cache downloads, the raw file name is read as a marshalled request, here a
		// ClusterDownloadRequest.
		ClusterDownloadRequest request = ClusterAccess.unmarshall(fileName,
				ClusterDownloadRequest.class);

		return new ClusterDownloadHandler(multipartDownloadRequest, request, (CacheDataFacade)facade);
	}

}
