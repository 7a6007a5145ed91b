/*
 * Wraps download content given as a string, bytes, a stream or a dom4j Document, and converts it
 * to bytes on demand. Each constructor sets one source, and getContentAsByteArray checks them in
 * the fixed order bytes, stream, document.
 */
package com.velnonex.ibis.server.services;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;

public class UploadDownloadServiceResponse {
	
	private final IBISTracer Tracer = IBISTracer.getTracer(UploadDownloadServiceResponse.class);
	
	private byte[] messageContent = null;
	private InputStream inputStream = null;
	private Document document = null;

	public UploadDownloadServiceResponse(String messageContent) {
		// getBytes() uses the platform default charset, so non-ASCII text depends on the JVM's
		// encoding, and a null string throws NullPointerException here.
		this.messageContent = messageContent.getBytes();
	}
	
	public UploadDownloadServiceResponse(byte[] messageContent) {
		this.messageContent = messageContent;
	}
	
	public UploadDownloadServiceResponse(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	public UploadDownloadServiceResponse(Document document) {
		this.document = document;
	}
	
	public byte[] getContentAsByteArray() throws VelnonexException {
		if(this.messageContent != null) {
			return this.messageContent;
		} else if (this.inputStream != null) {
			try {
				return IBISUtilsHandler.readStream(this.inputStream).toByteArray();
			} catch (IOException e) {
				Tracer.warn("getFileContentAsByteArray()", e);
				// Any IOException while reading is logged and rethrown under the "FileWasNotFound"
				// key, whatever its actual cause.
				throw new VelnonexException("FileWasNotFound", e);
			}
		} else if(this.document != null) {
			return XmlUtil.documentToByteArray(this.document);
		} else {
			// A response built from a null byte array, stream or document ends up here and yields
			// an empty array.
			return new byte[0];
		}
	}
}
