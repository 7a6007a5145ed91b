/*
 * Handles the submitTask operation by taking the htmlRequestAsXML child of the operation content,
 * moving its first child element into a new document, and serializing that document to bytes. The
 * bytes are run through the server's task generator, and the parsed reply document is added to the
 * response. The generator also receives the FormName text and a file type built from UnitName and
 * UnitType, all read from child elements of the operation content. When canLoginWithIBISClient is
 * true, doProcess first calls throwRemoteFunctionNotSupported.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISTaskGenerator;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Processor for the operation submitTask.
 *
 */
public class SubmitTaskProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_SUBMIT_TASK = "submitTask";

	@Override
	protected void doProcess() throws Exception {
		if(canLoginWithIBISClient()) {
			throwRemoteFunctionNotSupported();
		}

		Element htmlRequestAsXML = getHtmlRequestAsXml();
		// A missing htmlRequestAsXML element is not an error: doProcess then adds nothing to the
		// response.
		if (htmlRequestAsXML != null) {
			Document taskSubmitResponse = submitTask(htmlRequestAsXML);
			getResponse().addResponseContent(taskSubmitResponse);
		}
	}

	@Override
	protected String getOperationName() {
		return OPERATION_SUBMIT_TASK;
	}

	private Document submitTask(Element htmlRequestAsXML) throws VelnonexException {
		String formName = getFormName();
		String fileType = getSubmitTaskFileType();
		// Both flags are fixed here rather than read from the request, so every submit runs in
		// synchronous mode and never saves user input.
		boolean synchronousMode = true;
		boolean saveUserInput = false;
		byte[] uploadMessage = getUploadMessage(htmlRequestAsXML);

		IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
		// The fixed user string, the form name, the file type and the serialized message are
		// passed positionally, so their order must match the generator's parameter list.
		byte[] taskSubmitResponse = taskGenerator.executeTaskResponse(
				"velnonexISPortalUser@@@intern", formName, fileType, uploadMessage, null, null, synchronousMode, saveUserInput, null);

		return XmlUtil.getDocument(taskSubmitResponse);
	}

	/**
	 * Moves the first element of parameter htmlRequestAsXML into a new document.
	 *
	 * @param htmlRequestAsXML containing a valid InETSOAP document
	 */
	private byte[] getUploadMessage(Element htmlRequestAsXML) {
		// remove and return the first child element of task (that's the InETSOAP document)
		Element element = htmlRequestAsXML.elements().get(0);
		// detach removes the element from the request tree so it can become the root of the new
		// document, because dom4j refuses to add an element that still has a parent;
		// elements().get(0) throws IndexOutOfBoundsException if the request has no child element.
		Element requestElement = (Element) element.detach();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlUtil.documentToOutputStream(DocumentHelper.createDocument(requestElement), baos);
		return baos.toByteArray();
	}

	/**
	 * FileType e.g.: "form@@@ausdruck@@@Web"
	 */
	String getSubmitTaskFileType() {
		String unitName = getUnitName();
		String unitType = getUnitType();

		return "form@@@" + unitName + "@@@" + unitType;
	}

	Element getHtmlRequestAsXml() {
		// Returns null when the operation content has no htmlRequestAsXML child, which is the case
		// doProcess skips.
		return getOperationContent().element("htmlRequestAsXML");
	}

	String getFormName() {
		return getTextFromChildElement("FormName");
	}

	String getUnitName() {
		return getTextFromChildElement("UnitName");
	}

	String getUnitType() {
		return getTextFromChildElement("UnitType");
	}

}
