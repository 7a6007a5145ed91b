/*
 * Serves database wizard actions through the download service. canHandleRequest accepts a request
 * when its file name starts with the action identifier. handleDownload then reads the request's
 * file-type field as a compressed XML action description. It decompresses that description and
 * runs it with DBWizardActionHandler into an in-memory buffer. The bytes from that buffer become
 * the response body.
 */
package com.velnonex.ibis.plugins.db.core.data;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.server.utils.DBWizardActionHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;

/**
 * DatabaseConnector-specific download service request handler.
 */
public class DBDownloadServiceRequestHandler extends
		AbstractDownloadServiceRequestHandler {

	private static final String DOWNLOAD_DB_METADATA = "db_wizard_action";
	/**
	 * The prefix check runs against every entry here, so adding a service only needs a new
	 * identifier in this array.
	 */
	private static final String[] DOWNLOAD_SERVICES = new String[] {
		DOWNLOAD_DB_METADATA,
	};
	
	public DBDownloadServiceRequestHandler(DownloadServiceRequest request)
			throws VelnonexException {
		super(request);
	}

	/**
	 * @see com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler#canHandleRequest()
	 */
	@Override
	public boolean canHandleRequest() {
		// A missing request is declined with false instead of raising an error.
		if( getRequest() != null ) {
			return StringUtil.startsWithOneOf(getRequest().getFileName(), DOWNLOAD_SERVICES);
		}
		return false;
	}

	/**
	 * @see com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler#handleDownload()
	 */
	@Override
	public UploadDownloadServiceResponse handleDownload()
			throws VelnonexException {
		String fileType = getRequest().getFileType();
		
		// canHandleRequest matched the file name by prefix only, while this line requires the
		// request ID to equal the identifier exactly. A null or empty file type also ends in the
		// exception below.
		if( getRequestID().equals(DOWNLOAD_DB_METADATA) && StringUtil.isSet(fileType) ) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				DBWizardActionHandler handler = new DBWizardActionHandler( XmlUtil.decompressXML(fileType) );
				handler.executeAction(baos);
				// The bytes are copied out before the finally block closes the buffer.
				byte[] content = baos.toByteArray();
				return new UploadDownloadServiceResponse(content);
			}
			finally {
				IBISPluginStreamUtils.close(baos);
			}
		}
		else {
			throw new VelnonexException("Unsupported request type [" + getRequestID() + "]!");			
		}
	}

}
