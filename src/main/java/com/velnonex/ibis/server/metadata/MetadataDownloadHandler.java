/*
 * Prepares the file for a metadata multipart download: init builds a MetadataService for the
 * request's user, parent user and client, asks it to export the registry, and hands the resulting
 * zip file to the download.
 */
package com.velnonex.ibis.server.metadata;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.utils.multipart.MultipartDownload;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadRequest;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.io.StringReader;

public class MetadataDownloadHandler implements MultipartDownloadHandler {

	private final static IBISTracer Tracer = IBISTracer.getTracer(MetadataDownloadHandler.class);
	private final String fileName;
	private final IBISController c;
	private final MultipartDownloadRequest id;
	
	/**
	 * fileName is not used as a path; init parses it as property text whose "Names" list selects
	 * the entries to export.
	 */
	public MetadataDownloadHandler(MultipartDownloadRequest id, String fileName, IBISController c) {
		this.fileName = fileName;
		this.c = c;
		this.id = id;
	}
	@Override
	public MultipartDownloadRequest getDownloadRequest() {
		return this.id;
	}

	@Override
	public void init(MultipartDownload dl) throws VelnonexException {
		try {
			MetadataService mh = ServerComponentRegistry.getInstance().getMetadataServiceFactory()
					.createInstance(this.id.getUser(), this.id.getSuParentUser(), this.id.getClientUID());
			// Only download types starting with MetadataExport are served; any other type fails
			// with that type in the message.
			if(this.id.getDownloadType().startsWith("MetadataExport")) {
				IBISPropertyHandler exportProperties = new IBISPropertyHandler(new StringReader(this.fileName));
				StringListProperty exportNames = (StringListProperty) exportProperties.get("Names");
				dl.setInputFile(mh.exportRegistry(exportNames));
			} else
				throw new VelnonexException("Unknown file type: " + this.id.getDownloadType());
		} catch (VelnonexException ex) {
			// A VelnonexException passes through unchanged; anything else is traced and wrapped,
			// so callers only ever see VelnonexException.
			throw ex;
		} catch (Exception ex) {
			Tracer.error("init()", ex);
			throw new VelnonexException("Unable to download", ex);
		}
	}

}
