/*
 * Serves form content for download when the request's file type begins with "form@@@".
 * canHandleRequest checks that prefix. handleDownload checks it again and reduces the file name to
 * a form name with getFormularName. It then returns the bytes that FormsUtil.getFormularContent
 * reads for that name.
 */
package com.velnonex.ibis.server.data.forms;

import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;

public class FormDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {


	/**
	 * Prefix matched against the file type, not the file name.
	 */
	private static final String DOWNLOAD_FORMULAR = "form@@@";
	private static final String[] DOWNLOAD_SERVICES = {DOWNLOAD_FORMULAR};
	/**
	 * Prefix looked for in the file name. It is not a download service: a file type starting
	 * "webform@@@" does not start with DOWNLOAD_FORMULAR.
	 */
	private static final String WEBFORM = "webform@@@";


	public FormDownloadServiceRequestHandler (DownloadServiceRequest request) throws VelnonexException {
		super(request);
	}


	@Override
	public boolean canHandleRequest () {
		String fileType = getRequest().getFileType();
		// An unset file type answers false without reaching startsWithOneOf.
		if (StringUtil.isSet(fileType)) {
			return StringUtil.startsWithOneOf(fileType, DOWNLOAD_SERVICES);
		}

		return false;
	}


	@Override
	public UploadDownloadServiceResponse handleDownload () throws VelnonexException {
		String fileName = getRequest().getFileName();
		String fileType = getRequest().getFileType();
		// Repeats the prefix check, so a call made without canHandleRequest still rejects other
		// file types with an exception.
		if (fileType.startsWith(DOWNLOAD_FORMULAR)) {
			byte[] content = FormsUtil.getFormularContent(getFormularName(fileName));
			return new UploadDownloadServiceResponse(content);
		}

		throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
	}


	/**
	 * returns the specified formular name. Path information (if set) is removed
	 *
	 * @param fileName The file name
	 */
	private static String getFormularName (String fileName) {
		if (StringUtil.isSet(fileName)) {
			if (fileName.startsWith(WEBFORM)) {
				// Uses the platform separator. With "/" as separator, "webform@@@forms/order.html"
				// yields "order.html".
				int index = fileName.lastIndexOf(File.separator);
				if (index != -1) {
					return fileName.substring(index + 1, fileName.length());
				}
				else {
					// strip the webform@@@ prefix
					return fileName.substring(WEBFORM.length());
				}
			}
			else {
				// Names without the webform prefix pass through unchanged, path included.
				return fileName;
			}
		}

		// A null or unset name becomes the empty string.
		return "";
	}
}
