/*
 * Imports a finished multipart upload as a metadata registry, using a metadata service created for
 * the given user, parent user and this handler's client ID. Only file types starting with
 * "MetadataImport" are accepted, and any other type raises VelnonexException.
 */
package com.velnonex.ibis.server.metadata;

import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadID;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringReader;

public class MetadataUploadHandler implements MultipartUploadHandler {

	private static final IBISTracer Tracer = IBISTracer.getTracer(MetadataUploadHandler.class);
	private final MultipartUploadID uploadID;
	private final MetadataServiceFactory mdf;

	public MetadataUploadHandler(MultipartUploadID uploadID, MetadataServiceFactory mdf) {
		this.uploadID = uploadID;
		this.mdf = mdf;
	}

	@Override
	public void handleFileUpload(String suParentUserName, String user, MultipartTransferManager.MultipartUpload upload, String fileName) throws VelnonexException {
		// Nothing is imported until the upload reports finished; earlier calls return without
		// work.
		if (!upload.isFinished()) {
			return;
		}
		try {
			final MetadataService ms = this.mdf.createInstance(user, suParentUserName, this.uploadID.getClientID());
			// This local shadows the field: the client ID above comes from the handler's own ID,
			// but the file type is read from the upload's ID.
			final MultipartUploadID uploadID = upload.getUploadID();
			// The fileName argument is parsed as property text for the import, not opened as a
			// path.
			final IBISPropertyHandler uploadProperties = new IBISPropertyHandler(new StringReader(fileName));
			if (uploadID.getFileType().startsWith("MetadataImport")) {
				ms.importRegistry(upload.getInputStream(), uploadProperties);
			} else {
				throw new VelnonexException("Unknown file type: "+uploadID.getFileType());
			}
		} catch (final VelnonexException ex) {
			// Rethrown as is so that the catch below does not wrap it as "IError".
			throw ex;
		} catch (final Throwable t) {
			Tracer.log(t);
			throw new VelnonexException("IError", t);
		}
	}

}
