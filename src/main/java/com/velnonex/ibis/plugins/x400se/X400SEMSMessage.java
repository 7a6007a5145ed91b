/*
 * Wraps a message-store message (MSMessage) as an X400SEMessage and adds a type tag, P22 by
 * default, and a status that starts as new. writeTo nests the base class output inside a Message
 * element and writes a Status element before it.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.IBISTracer;
import com.isode.x400api.MSMessage;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class X400SEMSMessage extends X400SEMessage {

	private final static IBISTracer Tracer = IBISTracer
			.getTracer(X400SEMSMessage.class);

	/**
	 * Status values; of these, only STATUS_NEW is assigned here, in the constructor.
	 */
	public static final String STATUS_NEW = "new";
	public static final String STATUS_LISTED = "listed";
	public static final String STATUS_FETCHED = "fetched";
	public static final String MESSAGE_TYPE_P22 = "P22";
	public static final String MESSAGE_TYPE_P2 = "P2";

	private MSMessage msMessage;
	private String msMessageType = MESSAGE_TYPE_P22;
	private String status;

	public X400SEMSMessage() {
		this.status = STATUS_NEW;
	}

	public MSMessage getMSMessage() {
		return this.msMessage;
	}

	public void setMSMessage(MSMessage msMessage) {
		this.msMessage = msMessage;
	}

	public final String getStatus() {
		return this.status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public String getMSMessageType() {
		return msMessageType;
	}

	public void setMSMessageType(String msMessageType) {
		this.msMessageType = msMessageType;
	}

	@Override
	public void writeTo(XMLStreamWriter writer, boolean base64Attachment)
			throws XMLStreamException {
		writer.writeStartElement("Message");
		writeElement(writer, "Status", this.getStatus());
		super.writeTo(writer, base64Attachment);
		writer.writeEndElement();
		// The writer is flushed after each Message element is closed.
		writer.flush();
	}

	@Override
	public String toString() {
		// Any Throwable from the base toString is traced and turns the result into an empty
		// string, so this method does not throw.
		try {
			return super.toString() + " Status:" + this.getStatus();
		} catch (Throwable ex) {
			Tracer.debug(ex);
			return "";
		}
	}
}
