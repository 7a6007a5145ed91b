/*
 * Claims the two lookup table upload request IDs and records the file-name part of a request as
 * the table name; handleUpload answers every upload, whatever its ID or content, with a
 * VelnonexException naming the request.
 */
package com.velnonex.ibis.server.data.lookup;

import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * 
 * {@link LookupTableUploadServiceRequestHandler} Handles {@link UploadServiceRequest}s
 * for lookup table uploads
 *
 */
public class LookupTableUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {
	
	private static final String UPLOAD_TABLE_XML_FILES = "lookup_tables_files_xml_upload";
	private static final String UPLOAD_TABLE_DB_FILES  = "lookup_tables_files_db_upload";
	
	/**
	 * canHandleRequest matches the request ID only against these two strings.
	 */
	private static final String[] LOOKUP_UPLOAD_SERVICES = {UPLOAD_TABLE_XML_FILES, UPLOAD_TABLE_DB_FILES};

	private String tableName;
	
	public LookupTableUploadServiceRequestHandler(UploadServiceRequest request) throws VelnonexException {
		super(request);
	}

	@Override
	protected void parseFileNameContent(String fileNameContent) throws VelnonexException {
		// Stored exactly as received, including null or empty values.
		tableName = fileNameContent;
	}

	@Override
	public boolean canHandleRequest() {
		final String requestID = getRequestID();
		return StringUtil.isOneOf(requestID, LOOKUP_UPLOAD_SERVICES);
	}

	@Override
	public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
		throw new VelnonexException("Unsupported request ["+ getRequest()+"]!");
	}
	
}
