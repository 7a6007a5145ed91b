/*
 * Serves lookup table downloads and lookup module test runs for a fixed set of six request IDs.
 * canHandleRequest matches the request ID against that set, parseFileNameContent keeps the file
 * name the table-file branches read, and handleDownload dispatches on the ID. Four IDs read a file
 * under the configuration's tables tree through LookupTableUtil. The two test IDs decompress a
 * parameter document carried in the request and return the converter output. Every path ends in a
 * response wrapping bytes or a VelnonexException.
 */
package com.velnonex.ibis.server.data.lookup;

import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.dom4j.Document;

/**
 * 
 * {@link LookupTableDownloadServiceRequestHandler} Handles {@link DownloadServiceRequest}s
 * by downloading lookup table content or lookup module test results
 *
 */
public class LookupTableDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {

	private static final String DOWNLOAD_XML_TABLE_FILES = "lookup_tables_files_xml_download";
	private static final String DOWNLOAD_DB_TABLE_FILES = "lookup_tables_files_db_download";
	private static final String DOWNLOAD_TEMPORARY_DB_TABLE_FILES = "lookup_tables_files_db_tmp_download";
	private static final String DOWNLOAD_DB_METADATA = "lookup_db_metadata_download";
	private static final String TEST_COMPLEX_LOOKUP_MODULE = "ComplexLookupTest";
	private static final String TEST_LOOKUP_MODULE = "LookupTableTest";
	
	/**
	 * canHandleRequest accepts exactly these six IDs, and handleDownload has one branch per entry,
	 * so adding an ID needs both an entry here and a branch there.
	 */
	private static final String[] LOOKUP_TABLE_SERVICES = {DOWNLOAD_XML_TABLE_FILES, 
			DOWNLOAD_DB_TABLE_FILES, DOWNLOAD_TEMPORARY_DB_TABLE_FILES, DOWNLOAD_DB_METADATA,  
			TEST_COMPLEX_LOOKUP_MODULE, TEST_LOOKUP_MODULE};
	
	/**
	 * Stays null, or keeps its earlier value, when parseFileNameContent receives an unset string;
	 * the three table-file branches pass it on as the name to read.
	 */
	private String downloadFileName;

	public LookupTableDownloadServiceRequestHandler(DownloadServiceRequest request) throws VelnonexException {
		super(request);
	}

	@Override
	protected void parseFileNameContent(String fileNameContent) throws VelnonexException {
		if(StringUtil.isSet(fileNameContent)){
			downloadFileName = fileNameContent;
		}
	}

	@Override
	public boolean canHandleRequest() {
		final String requestID = getRequestID();
		return StringUtil.isOneOf(requestID, LOOKUP_TABLE_SERVICES);
	}

	@Override
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
		try {
			final String requestID = getRequestID();
			if(requestID.equals(DOWNLOAD_XML_TABLE_FILES)){
				final byte[] content = LookupTableUtil.getTableXMLContent(downloadFileName);
				return new UploadDownloadServiceResponse(content);
			}
			else if(requestID.equals(DOWNLOAD_DB_TABLE_FILES)){
				final byte[] content = LookupTableUtil.getTableDBContent(downloadFileName);
				return new UploadDownloadServiceResponse(content);
			}
			else if(requestID.equals(DOWNLOAD_TEMPORARY_DB_TABLE_FILES)){
				final byte[] content = LookupTableUtil.getTemporatoryTableDBContent(downloadFileName);
				return new UploadDownloadServiceResponse(content);
			}
			else if(requestID.equals(DOWNLOAD_DB_METADATA)){
				// The metadata branch takes the request's own file name rather than
				// downloadFileName.
				final byte[] content = LookupTableUtil.getDBMetadataContent(getRequest().getFileName());
				return new UploadDownloadServiceResponse(content);
			}
			else if(requestID.equals(TEST_COMPLEX_LOOKUP_MODULE)){
				// For module tests the file type field carries the compressed XML parameter
				// document; XmlUtil.decompressXML turns it back into a dom4j Document for
				// LookupTableUtil.
				String fileType = getRequest().getFileType();
				if (StringUtil.isSet(fileType)) {
					Document parameterDocument = XmlUtil
							.decompressXML(fileType);
					final byte[] content = LookupTableUtil.getComplexTestResultContent(parameterDocument, getRequest().getUserName());
					return new UploadDownloadServiceResponse(content);
				}
				else{
					throw new VelnonexException("Parameter document missing for complex lookup table module test!");
				}
			}
			else if(requestID.equals(TEST_LOOKUP_MODULE)){
				String fileType = getRequest().getFileType();
				if (StringUtil.isSet(fileType)) {
					Document parameterDocument = XmlUtil
							.decompressXML(fileType);
					final byte[] content = LookupTableUtil.getLookupTestResultContent(parameterDocument, getRequest().getUserName());
					return new UploadDownloadServiceResponse(content);
				}
			}
		} catch (FileNotFoundException e) {
			throw new VelnonexException("FileWasNotFound",e);
		} catch (IOException e) {
			throw new VelnonexException("Could not read file!",e);
		}
		// Reached for an ID that matches no branch and for a plain lookup test without a parameter
		// document.
		throw new VelnonexException("Unknown request ["+getRequest()+"]!");
	}

}
