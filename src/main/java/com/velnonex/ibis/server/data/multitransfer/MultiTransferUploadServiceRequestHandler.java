/*
 * Collects the parts of a multipart upload and, once the last part arrives, passes the upload to a
 * handler chosen by the prefix of the request's file type. Each call parses a MultipartUploadID
 * from the file type, gets the upload for that ID from the data facade's multipart transfer
 * manager, and adds this call's bytes to it. Only a call after which the upload reports finished
 * goes on to handleMultiPartUpload. That handler receives the user, super-user parent, upload and
 * raw file name of the final request. Cache uploads are limited to the root user, and a type that
 * matches no branch is rejected only when its upload finishes.
 */
package com.velnonex.ibis.server.data.multitransfer;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.CacheUploadHandler;
import com.velnonex.ibis.server.comm.ibissoap.runtimedata.RuntimeDataUploadServiceRequestHandler;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager.MultipartUpload;
import com.velnonex.ibis.server.metadata.MetadataServiceFactory;
import com.velnonex.ibis.server.metadata.MetadataUploadHandler;
import com.velnonex.ibis.server.repository.FileUploadHandler;
import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.server.utils.multilanguage.ReportLabelImportHandler;
import com.velnonex.ibis.server.utils.multilanguage.WorkflowLabelImportHandler;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.importer.TaskTextImportHandler;
import com.velnonex.ibis.server.utils.multipart.EDIRuleFilesUploadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadID;
import com.velnonex.ibis.server.utils.multipart.UserGroupImportUploadHandler;
import com.velnonex.ibis.server.utils.multipart.UserImportUploadHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class MultiTransferUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {

	private static final IBISTracer Tracer = IBISTracer.getTracer(MultiTransferUploadServiceRequestHandler.class);

	private static final String MULTI_TRANSFER_REPOSITORY = "Repository";
	private static final String MULTI_TRANSFER_CACHE = "Cache";
	private static final String MULTI_TRANSFER_METADATA = "Metadata";
	private static final String MULTI_TRANSFER_IMPORT_DIAGRAM_LABEL = "diagram_label_import";
	private static final String MULTI_TRANSFER_IMPORT_REPORT_LABEL = "report_label_import";
	private static final String MULTI_TRANSFER_IMPORT_TASK_LABEL = "task_label_import";
    private static final String MULTI_TRANSFER_IMPORT_USER = "user_import";
    private static final String MULTI_TRANSFER_IMPORT_USER_GROUP = "user_group_import";
	private static final String MULTI_TRANSFER_EDI_RULES ="edirulestransfer";

	/**
	 * These are the accepted file type prefixes used by canHandleRequest, and they should match
	 * the branches of getMultipartUploadHandler. A type accepted here but matched by no branch
	 * fails only after its last part has been received.
	 */
	public static final String[] MULTI_TRANSFER_SERVICES = new String[] {MULTI_TRANSFER_REPOSITORY, MULTI_TRANSFER_CACHE,
		MULTI_TRANSFER_METADATA, MULTI_TRANSFER_IMPORT_DIAGRAM_LABEL, MULTI_TRANSFER_IMPORT_REPORT_LABEL,
		MULTI_TRANSFER_IMPORT_TASK_LABEL, MULTI_TRANSFER_IMPORT_USER, MULTI_TRANSFER_IMPORT_USER_GROUP,
		"RuntimeDataArchive", MULTI_TRANSFER_EDI_RULES};

	public MultiTransferUploadServiceRequestHandler(final UploadServiceRequest request) throws VelnonexException {
		super(request);
	}

	@Override
	public boolean canHandleRequest() {
		return DispatcherUtils.canHandleByFileType(getRequest(), MULTI_TRANSFER_SERVICES);
	}

	@Override
	public void handleUpload(final byte[] uploadMessageContent) throws VelnonexException {
		combineMultiParts(uploadMessageContent);
	}

	/**
	 * Combines the parts of a multipart request.
	 *
	 * @param uploadMessageContent
	 * @throws VelnonexException
	 */
	private void combineMultiParts(final byte[] uploadMessageContent) throws VelnonexException {
		// If no controller has been created yet, the call returns without adding the part or
		// raising an error.
		if (IBISController.isControllerCreated()) {
			//
			// Part info
			//
			MultipartUploadID uploadID = MultipartUploadID.parse(getRequest().getFileType());

			//
			// Combine parts until file is complete
			//
			MultipartUpload upload = getMultipartTransferManager().uploadFile(uploadID);
			// Each call adds exactly one part, and isFinished then decides whether it was the
			// last.
			upload.uploadPart(uploadMessageContent);

			//
			// Handle upload
			//
			if (upload.isFinished()) {
				// Earlier parts end here, so the handler runs once per upload, on the request that
				// completes it.
				handleMultiPartUpload(uploadID, upload);
			}
		}
	}


	/**
	 * The manager is looked up on each call rather than cached, so the data facade registered at
	 * that moment is used.
	 */
	private MultipartTransferManager getMultipartTransferManager() {
		final ServerComponentRegistry component = ServerComponentRegistry.getInstance();
		final DataFacade facade = component.getDataFacade();
		return facade.getMultipartTransferManager();
	}

	private void handleMultiPartUpload(final MultipartUploadID uploadID, final MultipartUpload upload) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("handleMultiPartUpload()");
		}
		//
		// Constants for easier handling
		//
		final String fileName = getRequest().getRawFileName();
		// These values come from the request that carries the final part, not from the one that
		// started the upload.
		final String fileType = getRequest().getFileType();
		final String userName = getRequest().getUserName();
		final String suParentUserName = getRequest().getSUParentUserName();

		MultipartUploadHandler handler = getMultipartUploadHandler(uploadID, fileType, userName);
		handler.handleFileUpload(suParentUserName, userName, upload, fileName);
	}

	private MultipartUploadHandler getMultipartUploadHandler(MultipartUploadID uploadID, final String fileType, final String userName)
			throws VelnonexException {
		MultipartUploadHandler handler;
		//
		// TODO: check if we need to have else-if hierarchy here
		//
		if (fileType.startsWith(MULTI_TRANSFER_REPOSITORY)) {
			handler = new FileUploadHandler(
					ServerComponentRegistry.getInstance().getRepositoryHandler());
		} else if (fileType.startsWith(MULTI_TRANSFER_CACHE)) {
			// Only root may upload cache content, and anyone else gets an exception after the
			// whole upload has been received.
			if (isAdminUser(userName)) {
				handler = new CacheUploadHandler(
						ServerComponentRegistry.getInstance().getDataFacade());
			} else {
				throw new VelnonexException("Cache upload not allowed.");
			}
		} else if (fileType.startsWith(MULTI_TRANSFER_METADATA)) {
			MetadataServiceFactory metadataServiceFactory = ServerComponentRegistry
					.getInstance().getMetadataServiceFactory();
			// The metadata handler is the only handler given the upload ID.
			handler = new MetadataUploadHandler(uploadID, metadataServiceFactory);
		} else if (fileType.startsWith(MULTI_TRANSFER_IMPORT_DIAGRAM_LABEL)) {
			handler = new WorkflowLabelImportHandler();
        } else if (fileType.startsWith(MULTI_TRANSFER_IMPORT_REPORT_LABEL)) {
            handler = new ReportLabelImportHandler();
		} else if (fileType.startsWith(MULTI_TRANSFER_IMPORT_TASK_LABEL)) {
			handler = new TaskTextImportHandler(userName);
        } else if (fileType.startsWith(MULTI_TRANSFER_IMPORT_USER)) {
            handler = new UserImportUploadHandler(IBISController.getInstance().getWorkflowEngine());
        } else if (fileType.startsWith(MULTI_TRANSFER_IMPORT_USER_GROUP)) {
            handler = new UserGroupImportUploadHandler(IBISController.getInstance().getWorkflowEngine());
		} else if (fileType.startsWith("RuntimeDataArchive")) {
			handler = new RuntimeDataUploadServiceRequestHandler();
		} else if (fileType.startsWith(MULTI_TRANSFER_EDI_RULES)) {
			handler = new EDIRuleFilesUploadHandler();
		} else {
			// An unmatched type fails here, after all of its parts have arrived.
			throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
		}
		return handler;
	}

	private boolean isAdminUser(String userName) {
		// Admin status means only the exact, case-sensitive name root; a null name is not admin.
		return ("root".equals(userName));
	}

}
