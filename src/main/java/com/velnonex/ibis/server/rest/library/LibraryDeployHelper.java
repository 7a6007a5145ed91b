/*
 * Deploys one uploaded library jar from a parsed form document: deployLibrary reads the named
 * fields into the instance fields, checks the library type and content, and then calls
 * uploadLibraryContent. That method decodes the content, picks an audit identifier, uploads the
 * file through IBISController and writes the audit log. After a successful upload, every user with
 * the System Administrator role gets a notification message. resultMessage is set on every
 * outcome, including just before each exception, so the caller can read it after a success or a
 * failure. The state is per request, so each deployment needs a new instance.
 */
package com.velnonex.ibis.server.rest.library;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class LibraryDeployHelper {
	
	private static final IBISTracer tracer = IBISTracer.getTracer(LibraryDeployHelper.class);
	
	/**
	 * Filled from the form fields; they start empty so a missing field shows up as unset text
	 * rather than null.
	 */
	String fileName = "";
	
	String content = "";
	
	String fileType = "";
	
	/**
	 * deployLibrary looks for this prefix in resultMessage to decide whether administrators are
	 * notified.
	 */
	public static final String SUCCESS_MESSAGE = "Successfully deployed : ";
	
	private String resultMessage;
	
	String user;
	
	void deployLibrary(Document xmlDocument, String user) throws VelnonexException {
		this.user = user;
		Element rootElement = xmlDocument.getRootElement();

		for (Iterator iterator = rootElement.elementIterator(); iterator.hasNext();) {
			Element moduleNameElement = (Element) iterator.next();
			// Every child element must carry a name attribute, because its value decides which
			// field the element's text fills.
			String attribute = moduleNameElement.attribute("name").getValue();
			
			if ("libraryFile".equals(attribute)) {
				content = moduleNameElement.getText();
				// A file name can come from this attribute or from a separate libraryFileName
				// field, and whichever appears later in the document wins.
				if (moduleNameElement.attribute("libraryFileName") != null) {
					fileName = moduleNameElement.attribute("libraryFileName").getValue();
				}
			} 
			if ("libraryType".equals(attribute)) {
				String libraryType = moduleNameElement.getText();
				if (libraryType != null) {
					// The type is matched case-insensitively, so "driver" and "PLUGIN" are both
					// accepted; any other text leaves fileType as it was (empty by default), and
					// the check below then rejects it.
					if (libraryType.equalsIgnoreCase("Driver")) {
						fileType = LibraryType.DRIVER.getIbisResourceName();
					} else if (libraryType.equalsIgnoreCase("Plugin")) {
						fileType = LibraryType.PLUGIN.getIbisResourceName();
					}
				}
			}
			if("libraryFileName".equals(attribute)) {
				fileName = moduleNameElement.getText();
			}
		}
		if (!StringUtil.isOneOf(fileType, LibraryType.PLUGIN.getIbisResourceName(),
				LibraryType.DRIVER.getIbisResourceName())) {
			tracer.error("Wrong library type");
			resultMessage = "Wrong library type.";
			throw new VelnonexException();

		}
		// This check runs only after the type check, so a request with a bad type and no content
		// reports the type error.
		if (StringUtil.isNotSet(content)) {
			tracer.error("File content is not set.");
			resultMessage = "File content is not set.";
			throw new VelnonexException();
		}
		uploadLibraryContent(user);
		
		// uploadLibraryContent either sets the success text or throws, so reaching this line means
		// the upload finished.
		if (resultMessage.contains(SUCCESS_MESSAGE)) {
			notifySystemAdmins();
		}
	}
	
	private void uploadLibraryContent(String user) throws VelnonexException {
		// A null result from decode is treated as content that could not be decoded.
		byte[] decodedContent = Encoder.decode(content);
		if(decodedContent != null) {
			tracer.info("Upload decodedContent size " + decodedContent.length);
			try {
				// The identifier is chosen before uploadFile runs, so the create-or-edit choice
				// reflects whether the jar existed before this request.
				String auditLogIdentifier = getAuditLogIdentifier();
				IBISController.getInstance().uploadFile(null, this.user, null, null, fileName, fileType, decodedContent);
				tracer.info("Library deployed");
				resultMessage = SUCCESS_MESSAGE + fileName;
				RESTEndpointUtility.doAuditLogging(auditLogIdentifier, fileName, true, "", user);
			} catch (Exception e) {
				tracer.error("Exception in uploading library ", e);
				resultMessage = "Exception in uploading library";
				// The exception is thrown again after resultMessage is set, so the caller both
				// sees the failure and can read the message.
				throw e;
			}
		} else {
			tracer.error("Library content could not be decoded.");
			resultMessage = "Library content could not be decoded.";
			throw new VelnonexException();
		}
	}
	
	/**
	 * A single message object is reused, with its recipient reset for each administrator before it
	 * is serialized. A failed send is only logged, so the remaining administrators still get the
	 * message.
	 */
	private void notifySystemAdmins() {
		tracer.info("Send notification");
		ISMessage message = new ISMessage();
		message.setSubject(IBISUtilsHandler.getLangString("Library.Deployment.Subject"));
		message.setSender(user);
		String messageText = IBISUtilsHandler.getLangString("Library.Deployment.Message");
		message.setMessageText(messageText);
		for (IBISUserEntity ibisUserEntity : IBISUserEngine.getInstance().getUsersList()) {
			if ("System Administrator".equals(ibisUserEntity.getRole())) {
				message.setRecipient(ibisUserEntity.getUserName());
				try {
					IBISPropertyHandler ibisPropertyHandler = new IBISPropertyHandler(message.toMapProperty(false));
					IBISController.getInstance().createObject(null, user, "", "ISMessageUser", ibisPropertyHandler.saveToString());
				} catch (VelnonexException e) {
					tracer.warn("Sending notification failed. " +  e);
				}
			}
		}
	}
	
	/**
	 * Example: for a plugin named a.jar that existsLibExtJar does not find, the result is
	 * AuditLogCreatePluginLibrary; if it is found, the result is AuditLogEditPluginLibrary. Any
	 * other type returns an empty string.
	 */
	private String getAuditLogIdentifier() {
		ConfigurationDataFacade configurationDataFacade = ServerComponentRegistry.getInstance().getDataFacade()
				.getConfigurationDataFacade();
		String auditLogIdentifier = "";
		if (LibraryType.PLUGIN.getIbisResourceName().equalsIgnoreCase(fileType)) {
			auditLogIdentifier = "AuditLogEditPluginLibrary";
			if (!configurationDataFacade.existsLibExtJar(fileName)) {
				auditLogIdentifier = "AuditLogCreatePluginLibrary";
			}
		} else if (LibraryType.DRIVER.getIbisResourceName().equalsIgnoreCase(fileType)) {
			auditLogIdentifier = "AuditLogEditDriverLibrary";
			if (!configurationDataFacade.existsLibSystemJar(fileName)) {
				auditLogIdentifier = "AuditLogCreateDriverLibrary";
			}
		}
		return auditLogIdentifier;
	}

	public String getResultMessage() {
		return resultMessage;
	}
}
