/*
 * Download request extended with the uploaded bytes, which default to an empty array and are set
 * after construction.
 */
package com.velnonex.ibis.server.services;

public class UploadServiceRequest extends DownloadServiceRequest {

	private byte[] messageContent = new byte[0];
	/**
	 * @param fileName
	 * @param fileType
	 */
	public UploadServiceRequest(String fileName, String fileType) {
		super(fileName, fileType);
	}
	
	/**
	 * @return the messageContent
	 */
	public byte[] getMessageContent() {
		return this.messageContent;
	}

	/**
	 * @param messageContent the messageContent to set
	 */
	public void setMessageContent(byte[] messageContent) {
		this.messageContent = messageContent;
	}
	
	@Override
	public String toString() {
		// setMessageContent accepts null, so the length is printed only when present, for example
		// " [msg=1024]".
		if(this.messageContent == null) {
			return super.toString() + " [msg=null]";
		} else {
			return super.toString() + " [msg=" + this.messageContent.length + "]";
		}
	}

}
