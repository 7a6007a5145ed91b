/*
 * Static helpers for a web service caller that work on workflow and module property handlers. The
 * main one, extractXmimeBase64BinaryData, walks a SOAP body depth-first. Each element carrying an
 * xmlmime contentType attribute becomes a set of numbered WSAttachment properties (content type,
 * element name and decoded data), and its content is stripped from the message. The total count is
 * stored as WSAttachmentNumber. The other helpers save workflow system properties without a hidden
 * entry, read the ServerName module property, and test an HTTP status against a configurable list.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebServiceCallerUtil
{
	public static final IBISTracer TRACER = IBISTracer.getTracer(WebServiceCallerUtil.class);

	private WebServiceCallerUtil()
	{
		// no further action
	}

	/**
	 * Nothing happens if either argument is null. The removal changes the handler itself, so the
	 * hidden property is gone after the call as well, not only in the saved output.
	 */
	public static void saveWorkflowSystemPropertiesWithCleanup(IBISPropertyHandler workflowSystemProperties, OutputStream propertyOutputStream)
	{
		if (workflowSystemProperties != null && propertyOutputStream != null)
		{
			// remove hidden property before saving
			workflowSystemProperties.removeProperty("_hidden.WSRelatedPluginName"); //$NON-NLS-1$

			workflowSystemProperties.save(propertyOutputStream);
		}
	}

	/**
	 * The attachments map is passed down but never read. Numbering starts at 0, so the properties
	 * are indexed 0 to WSAttachmentNumber-1. If the SOAP body cannot be obtained, the error is
	 * logged and WSAttachmentNumber is not set at all.
	 */
	public static void extractXmimeBase64BinaryData(SOAPMessage soapMessage,
			@SuppressWarnings("unused") Map<String, DataHandler> attachments,
			IBISPropertyHandler workflowSystemProperties)
	{
		TRACER.debug("extractXmimeBase64BinaryData:"); //$NON-NLS-1$

		SOAPBody soapBody;
		try
		{
			soapBody = soapMessage.getSOAPBody();
		}
		catch (SOAPException e1)
		{
			TRACER.error("extractXmimeBase64BinaryData: error getting soapBody", e1); //$NON-NLS-1$
			return;
		}

		int attachmentCounter = extractXmimeBase64BinaryDataInternal(soapBody, attachments, workflowSystemProperties, 0);

		workflowSystemProperties.setProperty("WSAttachmentNumber", attachmentCounter); //$NON-NLS-1$
	}

	/**
	 * Returns the counter after this subtree. For example, called with 2 on an element holding two
	 * marked children, it returns 4, and their properties use indices 2 and 3. A marked element is
	 * not searched further, so marked elements nested inside it are not counted.
	 */
	private static int extractXmimeBase64BinaryDataInternal(Element element,
			@SuppressWarnings("unused") Map<String, DataHandler> attachments,
			IBISPropertyHandler workflowSystemProperties, int attachmentCounter)
	{
		int newAttachmentCounter = attachmentCounter;

		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node childNode = childNodes.item(i);

			if (childNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Element childElement = (Element) childNode;

				// search here for elements with additional attribute xmlmime 'contentType'
				if (childElement.hasAttributeNS("http://www.w3.org/2005/05/xmlmime", "contentType")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					// found element with additional xmlmime attribute -> store as attachment

					String contentType = childElement.getAttributeNS("http://www.w3.org/2005/05/xmlmime", "contentType"); //$NON-NLS-1$ //$NON-NLS-2$

					TRACER.debug("extractXmimeBase64BinaryData: found element with 'xmime:contentType' attribute; " //$NON-NLS-1$
							+ "elementName: '" + childElement.getLocalName() //$NON-NLS-1$
							+ "'; contentType: '" + contentType + "'"); //$NON-NLS-1$ //$NON-NLS-2$

					// write attachment content-type and name
					TRACER.debug("extractXmimeBase64BinaryData: writing attachment variables with index " + newAttachmentCounter); //$NON-NLS-1$

					workflowSystemProperties.setProperty("WSAttachmentContent-Type." //$NON-NLS-1$
							+ newAttachmentCounter, contentType);
					workflowSystemProperties.setProperty("WSAttachmentName." //$NON-NLS-1$
							+ newAttachmentCounter, childElement.getLocalName());

					// text content is base64 encoded, decode
					byte[] decodedValueBytes = Encoder.decode(childElement.getTextContent().getBytes());
					// When decoding gives null, only an error is logged. The counter is still
					// advanced below, so that index has a content type and a name but no
					// WSAttachment data.
					if (decodedValueBytes != null)
					{
						InputStream inputStream = new ByteArrayInputStream(decodedValueBytes);
						IBISProperty dataProperty = new InternalDocumentProperty("WSAttachment." //$NON-NLS-1$
								+ newAttachmentCounter);
						dataProperty.setValue(inputStream);
						workflowSystemProperties.setProperty(dataProperty);

						// remove textContent and other child element but let the element xml tag maintain
						childElement.setTextContent(null);
						NodeList subNodes = childElement.getChildNodes();

						for (int j = 0; j < subNodes.getLength(); j++)
						{
							if (subNodes.item(j).getNodeType() != Node.ATTRIBUTE_NODE)
							{
								childElement.removeChild(subNodes.item(j));
							}
						}
					}
					else
					{
						// log the problem only
						TRACER.error("extractXmimeBase64BinaryData: Illegal value encountered for element " + childElement.getLocalName()); //$NON-NLS-1$
					}

					newAttachmentCounter++;
				}
				else
				{
					// no xmime attachment, search within child element
					newAttachmentCounter = extractXmimeBase64BinaryDataInternal(childElement, attachments, workflowSystemProperties,
							newAttachmentCounter);
				}
			}
		}

		return newAttachmentCounter;
	}

	/**
	 * Returns the ServerName module property as stored, with no further processing.
	 */
	public static String getServerAddress(ModulePropertyHandler handler) throws VelnonexException
	{
		TRACER.debug("getServerAddress:"); //$NON-NLS-1$

		return handler.getProperty("ServerName");
	}

	public static boolean isStatusCodeOk(int httpResponseCode, IBISPropertyHandler workflowProperties)
	{
		// Matching is by substring on the configured string, not by parsing the list. With the
		// default "200,202", codes 200 and 202 match and 404 does not, and so does any code whose
		// digits occur inside the string, such as 20.
		String okStatusCodes = workflowProperties.getProperty("ISHttpStatusCodesOk", //$NON-NLS-1$
				"200,202"); //$NON-NLS-1$
		TRACER.debug("execute: okStatusCodes = " + okStatusCodes);

		return okStatusCodes.contains(String.valueOf(httpResponseCode));
	}

}
