package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.BPDPatternModules;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.utils.xsd.impl.WsdlToSoapSchema;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.utils.DefaultAuthenticator;
import com.velnonex.ibis.server.websvc.SOAPUtil;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StreamDataSource;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.ssl.PropertyBasedSSLSocketFactoryProvider;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Static helpers for Web Services Connector modules. They find connector modules in a workflow,
 * regenerate validation schemas from the WSDL, download a WSDL, build SOAP attachments from
 * workflow variables, and convert HTTP headers to and from XML.
 */
public class WebServiceConnectorUtil {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WebServiceConnectorUtil.class);

    public static final QName XMLMIME_CONTENTTYPE = new QName("http://www.w3.org/2005/05/xmlmime", "contentType");

    public static final String XOP_NAMESPACEURI = "http://www.w3.org/2004/08/xop/include";

    /**
     * Request attribute read by deleteAttachmentFiles; it holds the list of attachment file paths
     * to delete.
     */
    public static final String SERVLET_REQ_PROP_ATTACHMENTFILES_TO_DELETE = "attachmentsFilesToDelete";


	/**
	 * create a Map that contains all WSConnector modules of the given workflow.
	 * @param drawSurface The DrawSurface to look for Web Services Connector plugin.
	 * @param workflow The workflow that contains the plugins.
	 * @param workflowIsReadOnly a boolean that indicates if the workflow is locked
	 * @return a Map that contains a WSConnectorProperties for each plugin usage.
	 */
	public static Map<TechnicalWorkflowDrawElementValue, WSConnectorProperties> getAllWSConnectorPropertiesMap(DrawSurface drawSurface, I_Workflow workflow, boolean workflowIsReadOnly) {
		Tracer.debug("getAllWSConnectors()");
		Map<TechnicalWorkflowDrawElementValue, WSConnectorProperties> wsConnectorPropertiesMap = new HashMap<TechnicalWorkflowDrawElementValue, WSConnectorProperties>();

		for (DrawElement drawElement : drawSurface.getModel().getDrawElements()) {
			DrawElementValue drawElementValue = drawElement.getDrawElementValue();
			if (drawElementValue instanceof TechnicalWorkflowDrawElementValue) {
				TechnicalWorkflowDrawElementValue tDrawElementValue = (TechnicalWorkflowDrawElementValue) drawElementValue;

				ModuleData moduleData = tDrawElementValue.getModuleData();
				// Elements without module data are skipped.
				if (moduleData == null) {
					continue;
				}

				if (moduleData.isPlugin("Web Services Connector", "Receive", "OnMessage", "Invoke")) {
					IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(tDrawElementValue);
					WSConnectorProperties wsConnectorProperties = new WSConnectorPropertiesImpl(moduleProperties, workflow, moduleData, drawElementValue.getProperties(), workflowIsReadOnly);
					wsConnectorPropertiesMap.put(tDrawElementValue, wsConnectorProperties);
					// The entry is kept even when the endpoint properties are null; this only logs
					// a warning.
					if (wsConnectorProperties.isEndpointPropertiesNull()) {
						Tracer.warn(" WSConnector " + moduleData.getModuleName() + ": EndpointProperties null");
					}
				}
			}
		}
		Tracer.debug("getAllWSConnectors(): DONE");
		return wsConnectorPropertiesMap;
	}


	/**
	 * create a Map that contains all WSConnector listener modules of the given workflow. Listeners to callback modules for request-response message will not be included.
	 * @param drawSurface The DrawSurface to look for Web Services Connector plugin.
	 * @param workflow The workflow that contains the plugins.
	 * @param workflowIsReadOnly a boolean that indicates if the workflow is locked
	 * @return a Map that contains a WSConnectorProperties for each plugin usage.
	 */
	public static Map<TechnicalWorkflowDrawElementValue, WSConnectorProperties> getAll_NonCallback_ListenerWSConnectorPropertiesMap(DrawSurface drawSurface, I_Workflow workflow, boolean workflowIsReadOnly) {
		Tracer.debug("getAllListenerWSConnectors()");
		Map<TechnicalWorkflowDrawElementValue, WSConnectorProperties> wsConnectorPropertiesMap = new HashMap<TechnicalWorkflowDrawElementValue, WSConnectorProperties>();

		for (DrawElement drawElement : drawSurface.getModel().getDrawElements()) {
			DrawElementValue drawElementValue = drawElement.getDrawElementValue();
			if (drawElementValue instanceof TechnicalWorkflowDrawElementValue) {
				TechnicalWorkflowDrawElementValue tDrawElementValue = (TechnicalWorkflowDrawElementValue) drawElementValue;

				ModuleData moduleData = tDrawElementValue.getModuleData();
				if (moduleData == null) {
					continue;
				}

				// Unlike getAllWSConnectorPropertiesMap, Invoke is not passed here. Each module
				// must also pass isWebServiceListener.
				if (moduleData.isPlugin("Web Services Connector", "Receive", "OnMessage")) {
					IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(tDrawElementValue);
					if (isWebServiceListener(moduleData.getPluginName(), moduleProperties)) {
						WSConnectorProperties wsConnectorProperties = new WSConnectorPropertiesImpl(moduleProperties, workflow, moduleData, drawElementValue.getProperties(), workflowIsReadOnly);
						// Modules with isReceiveOperationOutputMessages set are the callback
						// listeners and are left out of the map.
						if ( ! moduleProperties.getBoolProperty("isReceiveOperationOutputMessages", false) ) {
							wsConnectorPropertiesMap.put(tDrawElementValue, wsConnectorProperties);
							if (wsConnectorProperties.isEndpointPropertiesNull()) {
								Tracer.warn(" WSConnector " + moduleData.getModuleName() + ": EndpointProperties null");
							}
						}
					}
				}
			}
		}
		Tracer.debug("getAllListenerWSConnectors(): DONE");
		return wsConnectorPropertiesMap;
	}


	/**
	 * Get the names of all technical workflow modules from a workflow that use the Web Services Connector plugin.
	 *
	 * @param workflow      The Workflow that contains the Web Services Connector plugin.
	 * @return              The names of the Web Services Connector modules.
	 */
	public static List<String> getWebServiceConnectorModuleNames(I_Workflow workflow) {
		List<String> existingModules = new ArrayList<String>();
		// A null workflow yields an empty list.
		if (workflow == null) {
			return existingModules;
		}
		Iterator<I_WorkflowModule> iterator = workflow.getModules(ModuleSelectorFactory.onlyOfType("technical")).iterator();
		while (iterator.hasNext()) {
			I_WorkflowModule workflowModule = iterator.next();
			// look in LocalModules:
			ModuleData moduleData = LocalModules.getInstance().getModuleData(workflowModule);
			// look in ServerModules:
			if (moduleData == null) {
				moduleData = ServerModules.getInstance().getModuleData(workflowModule);
			}
			// look in BPDPatternModules:
			if (moduleData == null) {
				moduleData = BPDPatternModules.getInstance().getModuleData(workflowModule);
			}
			if (moduleData != null) {
				if (moduleData.isPlugin("Web Services Connector")) {
					existingModules.add(workflowModule.getName());
				}
			} else {
				Tracer.error("getWebServiceConnectorModuleNames: Could not retrieve moduleData for module " + workflowModule.getName());
			}
		}
		return existingModules;
	}


	/**
	 * Get the names of all used Web Services Connectors.
	 *
	 * @param drawSurface      The DrawSurface to look for Web Services Connector plugin.
	 * @return              The names of the Web Services Connector modules.
	 */
	public static List<String> getWebServiceConnectorModuleNames(DrawSurface drawSurface) {
		List<String> existingModules = new ArrayList<String>();

		for (DrawElement drawElement : drawSurface.getModel().getDrawElements()) {
			DrawElementValue drawElementValue = drawElement.getDrawElementValue();
			if (drawElementValue instanceof TechnicalWorkflowDrawElementValue) {
				TechnicalWorkflowDrawElementValue tDrawElementValue = (TechnicalWorkflowDrawElementValue) drawElementValue;

				ModuleData moduleData = tDrawElementValue.getModuleData();
				if (moduleData != null) {
					if (moduleData.isPlugin("Web Services Connector")) {
						existingModules.add(moduleData.getModuleName());
					}
				}
			}
		}

		return existingModules;
	}


	/**
	 * update the moduleProperties for schema validation: create/delete validation schema file and set/remove module property
	 *
	 * @param module the module the properties are updated for
	 * @param moduleProperties the properties that will be updated
	 * @return true if validation property has been updated, false otherwise
	 * @throws VelnonexException if creating schemas from WSDL or updating wsc properties fails
	 */
	public static boolean recreateValidationSchemaFileAndUpdatePropertiesIfNeeded(GlobalModuleData module, IBISPropertyHandler moduleProperties) throws VelnonexException {
		// Modules using a partner link are left untouched and always report false.
		if (WSConnectorPropertiesImpl.isUsePartnerLink(moduleProperties)) {
			return false;
		}
		Tracer.debugf("recreateValidationSchemaFileAndUpdatePropertiesIfNeeded: module=%s", module);
		boolean propertiesUpdated = false;

		try {
			//try to update the WSDL uri origin hosts
			propertiesUpdated = WebServiceDeploymentUtil.updateWsdlURIs(moduleProperties);
			// A schema is generated only when Metro is off and request or response validation is
			// on. Otherwise both schema properties are dropped, so no stale file reference or
			// error stays behind.
			if(!moduleProperties.getBoolProperty("useMetro", false) &&
				   (moduleProperties.getBoolProperty("ValidateResponse", false)
					|| moduleProperties.getBoolProperty("ValidateRequest", false))) {
				createValidationSchemaAndAddRefToPropertiesForAxis2WSC(module, moduleProperties);
				propertiesUpdated = true;
			} else  {
				if ((moduleProperties.containsProperty("SchemaFile")) || moduleProperties.containsProperty("SchemaFileGenerationError")) {
					moduleProperties.removeProperty("SchemaFile");
					moduleProperties.removeProperty("SchemaFileGenerationError");
					propertiesUpdated = true;  //remove the non usable file refs!
				}
			}
		} catch (Exception ex) {
			Tracer.errorf(ex, "updateGeneratedWSCModuleProperties: error updating properties of module=%s", module);
			// Any failure, including from the URI update, reaches the caller as VelnonexException
			// "IError".
			throw new VelnonexException("IError", ex);
		}
		return propertiesUpdated;
	}



	/**
	 * Comparisons ignore case. Web Services Connector counts here whatever its properties say.
	 */
	public static boolean isPluginUsedForWebServiceListeners(String pluginName) {
		return pluginName.equalsIgnoreCase("Web Services Connector")
			|| pluginName.equalsIgnoreCase("Receive")
			|| pluginName.equalsIgnoreCase("OnMessage")
			|| pluginName.equalsIgnoreCase("Security Token Service");
	}


	/**
	 * Web Services Connector counts as a listener only when ListenerConnector is true; the other
	 * three plugins always do.
	 */
	public static boolean isWebServiceListener(String pluginName, IBISPropertyHandler moduleProperties) {
		return pluginName.equalsIgnoreCase("Receive")
			|| pluginName.equalsIgnoreCase("OnMessage")
			|| pluginName.equalsIgnoreCase("Security Token Service")
			|| (pluginName.equalsIgnoreCase("Web Services Connector")
					&& moduleProperties.getBoolProperty("ListenerConnector", false));
	}


	/**
	 * Determine if a given related plug-in and its properties use Metro/JAXWS to send SOAP messages.
	 *
	 * @param pluginName       The name of the plugin.
	 * @param moduleProperties The properties of the plugin.
	 */
	public static boolean isUsingMetro(String pluginName, IBISPropertyHandler moduleProperties) {
		// Receive, Invoke, OnMessage and Security Token Service always use Metro. Other plugins
		// follow their useMetro property, and null properties give false.
		if (!pluginName.equalsIgnoreCase("Receive")
			&& !pluginName.equalsIgnoreCase("Invoke")
			&& !pluginName.equalsIgnoreCase("OnMessage")
			&& !pluginName.equalsIgnoreCase("Security Token Service")) {
			if (moduleProperties != null) {
				return moduleProperties.getBoolProperty("useMetro", false);
			}
		} else {
			return true;
		}
		return false;
	}


	/**
	 * Failures never propagate from here. Afterwards exactly one of SchemaFile and
	 * SchemaFileGenerationError is set, and the caller counts either outcome as an update.
	 */
	private static void createValidationSchemaAndAddRefToPropertiesForAxis2WSC(GlobalModuleData module, IBISPropertyHandler moduleProperties) {
		Tracer.debugf("createValidationSchemaAndAddRefToPropertiesForAxis2WSC: module=%s", module);
		try {
			String wsdlString = moduleProperties.getProperty("WsdlData");
			WsdlToSoapSchema wsdlToSoapSchema = createSchemaFromWSDL(wsdlString);
			String path = writeSchemasToModuleTmpDir(module, wsdlToSoapSchema);
			moduleProperties.setProperty("SchemaFile", path);
			moduleProperties.removeProperty("SchemaFileGenerationError");
		} catch (Exception e) {
			Tracer.errorf(e, "Error creating schema from wsdl for module '%s'", module);
			// An VelnonexException contributes its short message; any other exception contributes
			// getMessage(), which may be null.
			String errorMsg = e instanceof VelnonexException ?
					((VelnonexException)e).getShortMessage() : e.getMessage();
			moduleProperties.setProperty("SchemaFileGenerationError", errorMsg);
			moduleProperties.removeProperty("SchemaFile");
		}
	}


	private static WsdlToSoapSchema createSchemaFromWSDL(String wsdlString) throws VelnonexException {
		// The whole WSDL is traced, so the string is built only when debug is enabled.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("createSchemaFromWSDL: wsdl = " + wsdlString);
		}
		Document doc = XmlUtil.getDocument(new StringReader(wsdlString));
		return new WsdlToSoapSchema(doc);
	}


	private static String writeSchemasToModuleTmpDir(GlobalModuleData module, WsdlToSoapSchema wsdlToSoapSchema) throws Exception {
		Tracer.debugf("writeSchemasToModuleTmpDir: module = %s", module);
		String moduleNameLC = module.getModuleName().toLowerCase();
		String moduleUserDir = IBISUserEngine.getInstance().getDirectoryForUserOrUserGroup(module.getUser());
		// A head version adds nothing to the directory name. For module "MyWS", version 3 and not
		// head, the file is <userdir>/module/myws/myws.@@@.3_schema/myws.xsd.
		String versionPart = module.isHeadVersion() ? "" : ".@@@." + module.getVersion();
		String mainSchemaFileName = moduleUserDir + File.separator + "module" + File.separator + moduleNameLC + File.separator
				+ moduleNameLC + versionPart + "_schema" + File.separator + moduleNameLC + ".xsd";
		Tracer.debugf("writeSchemasToModuleTmpDir: mainSchemaFileName = %s", mainSchemaFileName);

		//delete schema directory, if it exists
		File schemaDirectory = new File(mainSchemaFileName).getParentFile();
		if (schemaDirectory.exists()) {
			try {
				IBISFileHandler.deleteDirectoryRecursive(schemaDirectory.getAbsolutePath());
			} catch (Exception ex) {
				Tracer.warn("writeSchemasToModuleTmpDir: error deleting directory " + schemaDirectory.getAbsolutePath(), ex);
			}
		}

		schemaDirectory.mkdirs();
		//write schema to tmp dir
		XsdHelper.write(wsdlToSoapSchema.convert(), new File(mainSchemaFileName));
		return mainSchemaFileName;
	}


	/**
	 * helper function to get the data of a url set in the moduleProperties 'WsdlUrl'
	 *
	 * @param moduleProperties the IBISPropertyHandler containing the url
	 * @return the data of the given URL
	 * @throws VelnonexException if reading from the url fails
	 */
	public static byte[] getWsdlDataFromWsdlUrlProperty(IBISPropertyHandler moduleProperties) throws VelnonexException {
		Tracer.debug("getWsdlDataFromWsdlUrlProperty()");
		// Credentials come from the password manager when an alias is selected and set. If the
		// alias is not found, user and password stay empty. Otherwise the Login and Password
		// properties are used.
		if (moduleProperties.getBoolProperty("Auth", false)) {
			String user = "";
			String password = "";
			if (moduleProperties.getBoolProperty("IsAliasSelected", false) &&
					StringUtil.isSet(moduleProperties.getProperty("Alias")) ) {
				String alias = moduleProperties.getProperty("Alias", "");
				PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().
										getConfigurationDataFacade().getPasswordDataFromAlias(alias);
				if (pmData != null) {
					user = pmData.getUserName();
					password = PropertyHelper.decipherPassword(pmData.getPassword());
				}
			} else {
				user = moduleProperties.getProperty("Login");
				password = moduleProperties.getProperty("Password");
			}
			String authDomain = moduleProperties.getProperty("AuthDomain");

			if (StringUtil.isSet(authDomain)) {
				user = authDomain + "\\" + user;
			}
			// Credentials are set per thread and cleared in the finally block, even on failure, so
			// they are not reused by a later request on the same thread.
			DefaultAuthenticator.getInstance().setThreadDefaultServerCredentials(user, password);
		}

		try {
			URL url = UrlUtil.getURL(moduleProperties.getProperty("WsdlUrl"));
			Tracer.debug("getWsdlDataFromWsdlUrlProperty(): url = " + url);
			InputStream in = getWsdlDataInputStream(url, moduleProperties);
			// The whole stream is read into memory. Any failure is rethrown as
			// CouldNotReadAnyDataFromUrl together with the configured URL.
			return IBISUtilsHandler.readStream(in).toByteArray();
		} catch (Exception ex) {
			Tracer.error("getWsdlDataFromWsdlUrlProperty():", ex);
			throw new VelnonexException("CouldNotReadAnyDataFromUrl", ex, moduleProperties.getProperty("WsdlUrl"));
		} finally{
			DefaultAuthenticator.getInstance().clearThreadDefaultServerCredentials();
		}
	}


	private static InputStream getWsdlDataInputStream(URL url, IBISPropertyHandler moduleProperties) throws GeneralSecurityException, IOException {
		Tracer.debug("getWsdlDataInputStream: url = " + url);
		URLConnection urlConnection = url.openConnection();

		// SSL settings apply only to HTTPS. The relaxed host name check is used only when it is
		// enabled globally, and the socket factory is built from this module's properties for the
		// URL's host.
		if (urlConnection instanceof HttpsURLConnection) {
			//check if we should accept invalid server host names for ssl connection
			if (RelaxedHostNameVerifier.isEnabled()) {
				((HttpsURLConnection)urlConnection).setHostnameVerifier(new RelaxedHostNameVerifier());
			}

			//set the ssl socket factory to use specified client keystore and/or trustore and protocol
			PropertyBasedSSLSocketFactoryProvider sslSocketFactoryProvider = new PropertyBasedSSLSocketFactoryProvider(moduleProperties);
			((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslSocketFactoryProvider.getSslSocketFactory(url.getHost()));
		}

		return urlConnection.getInputStream();
	}


    /**
     * 	Add attachments to outgoing message SOAPMessage.
     *
     * @param workflowProperties the WorkflowProperties, user for receiving all data for the attachments
     * @param soapMessage the SOAPMessage the attachment is added to
     * @throws VelnonexException
     */
    public static void createOutgoingAttachments(IBISPropertyHandler workflowProperties, SOAPMessage soapMessage) throws VelnonexException {
    	Tracer.debug("createOutgoingAttachments:");

    	processAttachmentVariablesForOutgoingMessage(workflowProperties, soapMessage, true);
    }


    /**
     * 	Add attachments to outgoing message SOAPMessage or append variable content.
     *
     * @param workflowProperties the WorkflowProperties, user for receiving all data for the attachments
     * @param soapMessage the SOAPMessage the attachment is added to
     * @param createMTOMAttachments
     * 			if true, attachments will be added to the message and referenced by an xop:Include element, otherwise
     * 			the variable content elements will be filled with the base64-encoded attachment content as strings
     * @throws VelnonexException
     */
    public static void processAttachmentVariablesForOutgoingMessage(IBISPropertyHandler workflowProperties, SOAPMessage soapMessage, boolean createMTOMAttachments) throws VelnonexException {
    	Tracer.debug("processAttachmentVariablesForOutgoingMessage:");
    	List<SOAPElement> base64BinaryElements = null;

    	// Attachment variables are read by index from 0 and processing stops at the first missing
    	// WSAttachmentName.N, so indexes must be contiguous: with names for 0, 1 and 3, only 0 and
    	// 1 are handled. No more than 10000 are examined.
    	for (int index = 0; index < 10000; index++) {
			String attachmentNamePropertyName = "WSAttachmentName." + index;
			String attachmentDataPropertyName = "WSAttachment." + index;
			String attachmentFilePropertyName = "WSAttachmentFileName." + index;

			if (!workflowProperties.containsProperty(attachmentNamePropertyName)) {
				Tracer.debug(" end attachment processing (no attachment name property '" + attachmentNamePropertyName + "' found)");
				break;
			}

			if (workflowProperties.containsProperty(attachmentNamePropertyName)
					|| workflowProperties.containsProperty(attachmentFilePropertyName)) {

				// The name variable is consumed, so running this again on the same properties does
				// not process the index twice.
				String attachmentElementName = workflowProperties.removeProperty(attachmentNamePropertyName);

				Tracer.debug(" processing attachment properties 'WSAttachment*." + index + "'; " +
						"attachment to be added to element '" + attachmentElementName + "'");

				// first access to attachment element search is for performance improvement of multiple attachment additions (done only once)
				if (base64BinaryElements == null) {
					// The body is searched only once and the list is reused for every index.
					base64BinaryElements = new ArrayList<SOAPElement>();
					try {
						SOAPBody body = soapMessage.getSOAPBody();
						if (body != null){
							SOAPUtil.findXmimeBase64BinaryElements(body, base64BinaryElements);
						}
					} catch (SOAPException e1) {
						Tracer.error("processAttachmentVariablesForOutgoingMessage: Error getting elements with 'xmime:base64Binary' attribute", e1);
					}
				}


				SOAPElement attachmentElement = null;
				Iterator<SOAPElement> binaryElementIterator = base64BinaryElements.iterator();
				while (binaryElementIterator.hasNext()) {
					final SOAPElement elementInList = binaryElementIterator.next();
					if (elementInList.getLocalName().equals(attachmentElementName)) {
						attachmentElement = elementInList;
						// A matched element leaves the list, so two attachments naming the same
						// element fill successive elements in list order rather than overwriting
						// one.
						binaryElementIterator.remove();
						break;
					}
				}

				if (attachmentElement != null) {
					Tracer.debug("  found matching SOAPElement");
					if (createMTOMAttachments) {
						// create attachment from properties and add it to SOAPMessage
						StreamDataSource dataSource = createDataSourceForAttachmentElement(attachmentElement, workflowProperties, attachmentFilePropertyName, attachmentDataPropertyName);
						// The same random id goes into the xop:Include href (as "cid:" plus the
						// id) and into the attachment part's Content-ID, which is how the
						// reference in the body is tied to its part.
						String contentId = UUID.randomUUID() + "@example.jaxws.sun.com";
						try {
							// Old content is cleared so the element holds only the Include. If
							// this fails, only an error is logged and the attachment part is still
							// added, without a reference.
							attachmentElement.removeContents();	// remove old values
							SOAPElement xopInclude = attachmentElement.addChildElement(new QName(XOP_NAMESPACEURI, "Include", "xop"));
							xopInclude.addAttribute(new QName("href"), "cid:" + contentId);
						} catch (SOAPException e) {
							Tracer.error("error adding xop:Include");
						}
						DataHandler dataHandler = new DataHandler(dataSource);
						AttachmentPart attachmentPart = soapMessage.createAttachmentPart(dataHandler);
				        attachmentPart.setContentId(contentId);
				        soapMessage.addAttachmentPart(attachmentPart);
						Tracer.debug("   attachment added for element '" + attachmentElementName + "' according to '"
								+ "WSAttachment*." + index + "' variables");
					} else {
						// append Base64 string representation of attachment to message (with xmime:contentType attribute)
						String attachmentContent = getAttachmentVariableContentAsString(attachmentElement, workflowProperties, attachmentFilePropertyName, attachmentDataPropertyName);
						attachmentElement.removeContents();
						attachmentElement.setTextContent(attachmentContent);
					}
				} else {
					// Only the name variable for this index has been consumed at this point, so
					// its file or data variable stays in the properties.
					Tracer.warn("processAttachmentVariablesForOutgoingMessage: cannot add attachment according to 'WSAttachment*." + index
							+ "' variables: no element with name '" + attachmentElementName + "' and 'xmime:contentType' attribute found");
				}
			} else {
				Tracer.warn("processAttachmentVariablesForOutgoingMessage: skipping attachment index " + index + ": neither data property ('"
						+ attachmentDataPropertyName + "') nor data file name property ('" + attachmentFilePropertyName + "') found!");
			}
		}
	}


	private static StreamDataSource createDataSourceForAttachmentElement(SOAPElement attachmentElement,
			IBISPropertyHandler workflowProperties, String attachmentFilePropertyName, String attachmentDataPropertyName)
			throws VelnonexException {

		String attachmentContentType = attachmentElement.getAttributeNS(XMLMIME_CONTENTTYPE.getNamespaceURI(), XMLMIME_CONTENTTYPE.getLocalPart());

		StreamDataSource dataSource;
		// A file name variable takes precedence over a data variable and is consumed. A file that
		// does not exist stops the whole call with an exception.
		if (workflowProperties.containsProperty(attachmentFilePropertyName)) {
			File attachmentFile = new File(workflowProperties.removeProperty(attachmentFilePropertyName));
			if (!attachmentFile.exists()) {
				throw new VelnonexException("Could not create attachment for element '" + attachmentElement.getLocalName() + "': Attachment file '" + attachmentFile.getAbsolutePath() + "' not found");
			}
			dataSource = new StreamDataSource(attachmentFile);
		} else {
			InternalDocumentProperty prop = (InternalDocumentProperty)workflowProperties.get(attachmentDataPropertyName);
			// The data variable is cleared once its stream has been taken.
			workflowProperties.setProperty(attachmentDataPropertyName,null);
			dataSource = new StreamDataSource(prop.getInputStream());
		}

		try {
			// An absent or empty xmime:contentType falls back to application/octet-stream. A value
			// that cannot be parsed fails the attachment.
			if (attachmentContentType != null && !"".equals(attachmentContentType)) {
				Tracer.debug("createDataSourceForAttachmentElement: apply content-type '" + attachmentContentType + "'");
				dataSource.setMimeType(new MimeType(attachmentContentType));
			} else {
				dataSource.setMimeType(new MimeType("application/octet-stream"));
			}
		} catch (MimeTypeParseException e) {
			throw new VelnonexException("Could not create attachment for element '" + attachmentElement.getLocalName()
					+ "': Error creating MIME-Type for MTOM attachment", e);
		}

		return dataSource;
	}


	private static String getAttachmentVariableContentAsString(SOAPElement attachmentElement, IBISPropertyHandler workflowProperties,
			String attachmentFilePropertyName, String attachmentDataPropertyName) throws VelnonexException{
		String base64String;
		// Same precedence as for MTOM: a file name variable wins and is consumed. A missing file
		// raises an exception that names the element.
		if (workflowProperties.containsProperty(attachmentFilePropertyName)) {
			String fileName = workflowProperties.removeProperty(attachmentFilePropertyName);
			try {
				base64String = new String(Encoder.encode(new FileInputStream(fileName)));
			} catch (FileNotFoundException e) {
				throw new VelnonexException("Could not create attachment for element '" + attachmentElement.getLocalName()
						+ "': Attachment file '" + fileName + "' not found", e);
			}
		} else {
			InternalDocumentProperty prop = (InternalDocumentProperty)workflowProperties.get(attachmentDataPropertyName);
			workflowProperties.setProperty(attachmentDataPropertyName,null);
			base64String = prop.getStringValue();
		}
		return base64String;
	}



	/**
	 * check workflowProperties for 'WSAttachmentFileName' variables
	 *
	 * @param workflowProperties
	 * @return List of all attachmentFileNames
	 */
	public static List<String> getAttachmentFileNamesFromVariables(IBISPropertyHandler workflowProperties) {
		List<String> attachmentFileNames = new ArrayList<String>();

		// Same contiguous-index rule as for outgoing attachments. The variables are read, not
		// removed, but attachment processing removes file name variables, so this must run before
		// it to see them.
		for (int index = 0; index < 10000; index++) {
			String attachmentFilePropertyName = "WSAttachmentFileName." + index;

			if (!workflowProperties.containsProperty(attachmentFilePropertyName)) {
				break;
			}
			attachmentFileNames.add(workflowProperties.getProperty(attachmentFilePropertyName));
		}
		return attachmentFileNames;
	}


	/**
	 * check to delete created attachment file(s)
	 *
	 * @param httpServletRequest of the request
	 */
	public static void deleteAttachmentFiles(HttpServletRequest httpServletRequest) {
		//first cleanup used attachments
		List<String> filesList = (List<String>) httpServletRequest.getAttribute(SERVLET_REQ_PROP_ATTACHMENTFILES_TO_DELETE);
		if (filesList != null) {
			boolean deleted;
			for (String fileName : filesList) {
				deleted = new File(fileName).delete();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("deleteAttachmentFiles: " + (deleted ? "" : "NOT ") + "deleted: " + fileName);
				}
			}
		}
	}




	//RECEIVE OPERATION SUPPORT
	/**
	 * Create a XML document with an element <rootElementName> which contains
	 * one element for each HTTP header from the httpHeaders Map.
	 * Example for an HTTP header with name 'Accept' and value 'text/xml':
	 * <Accept>text/xml</Accept>
	 *
	 * @param httpHeaders a Map with the HTTP headers names (key) and values (map value), obtainable from
	 * javax.xml.ws.handler.MessageContext.HTTP_REQUEST_HEADERS or javax.xml.ws.handler.MessageContext.HTTP_RESPONSE_HEADERS
	 * @param rootElementName element name of XML document root element
	 * @return a Document with the structure described above
	 */
	public static Document createHTTPHeadersDocument(Map<String, List<String>> httpHeaders, String rootElementName) {
		Document headersDocument = DocumentHelper.createDocument();
		Element rootElement = headersDocument.addElement(rootElementName);

		if (httpHeaders != null && !httpHeaders.isEmpty()) {
			for (String headerName : httpHeaders.keySet()) {
				// Header names that are not valid NCNames (for example, containing a colon) cannot
				// be element names and are skipped with a warning.
				if (XmlUtil.isNCName(headerName)) {
					Element headerElement = rootElement.addElement(headerName);
					//if there is more than one value for a header, this is not represented in the resulting document!
					String headerValue = getSingleHttpHeaderValue(httpHeaders, headerName);
					if (StringUtil.isSet(headerValue)) {
						headerElement.setText(headerValue);
					}
				} else {
					// A null key is skipped without a warning.
					if (headerName != null) {
						Tracer.warn("createHTTPHeadersDocument(): cannot set '" + headerName + "' as element name - skipping this header");
					}
				}
			}
		}

		return headersDocument;
	}



	/**
	 * return single value of a 'header' values list.
	 * @param httpHeaders
	 * @param key
	 * @return the 0 indexed value of the 'header' values list which value is set; return null if not set
	 */
	public static String getSingleHttpHeaderValue(Map<String, List<String>> httpHeaders, String key) {
		String value = null;
		List<String> valueList = httpHeaders.get(key);
		if ((valueList != null) && !valueList.isEmpty()) {
			// Returns the first entry of the list, or null when the key is absent or its list is
			// empty.
			value = valueList.get(0);
		}
		return value;
	}


	/**
	 * Obfuscate the first authorization header parameter
	 * @param httpHeadersDocumentRoot
	 */
	public static void obfuscateAuthorizationParameter(Element httpHeadersDocumentRoot) {
		// Only the first element matching by element name or by "name" attribute, compared
		// case-insensitively, is replaced. Later matches keep their text.
		for (Iterator<Element> iterator = httpHeadersDocumentRoot.elementIterator(); iterator.hasNext();) {
			Element paramElement = iterator.next();

			// elements whose name is "authorization":
			if (paramElement.getName().equalsIgnoreCase("authorization")) {
				paramElement.setText("(removed)");
				break;
			}
			// elements whose "name" attribute is "authorization":
			else if ("authorization".equalsIgnoreCase(paramElement.attributeValue("name"))) {
				paramElement.setText("(removed)");
				break;
			}
		}
	}


	/**
	 * Add all elements from an XML document to the httpHeaders Map. The "name" attribute of an element,
	 * or else its element name, will be used as the header key, and the element content as the header value.
	 *
	 * @param xmlDocument the document to retrieve all elements from. If this is null or the
	 * 			document has no root element, nothing is added.
	 * @param httpHeadersMap the map to where all document-elements should be added. The map has to be modifiable.
	 * @return true if the Map was modified as a result of this method, false otherwise
	 */
	public static boolean putXMLDocumentElementsInHTTPHeadersMap(Document xmlDocument, Map<String, List<String>> httpHeadersMap) {
		if (xmlDocument != null && xmlDocument.getRootElement() != null && httpHeadersMap != null) {
			List<Element> elements = xmlDocument.getRootElement().elements();
			if (!elements.isEmpty()) {
				for (Element element : elements) {
					// The "name" attribute is preferred over the element name. Keys are
					// lowercased, so "Accept" and "accept" end up in the same entry, and the last
					// one wins.
					String headerName = element.attributeValue("name");
					if (StringUtil.isNotSet(headerName)) {
						headerName = element.getName();
					}
					if (Tracer.isDebugEnabled()) {
						// never write credentials to the log
						String loggedValue = "authorization".equalsIgnoreCase(headerName) ? "(removed)" : element.getText();
						Tracer.debug("putXMLDocumentElementsInHTTPHeadersMap: adding header '" + headerName.toLowerCase() + "' with value '" + loggedValue + "'");
					}
					// Each header gets an immutable one-value list, which replaces any existing
					// entry for that key.
					httpHeadersMap.put(headerName.toLowerCase(), Collections.singletonList(element.getText()));
				}
				// Returns true when the root has any child element, whether or not a value
				// actually changed.
				return true;
			}
		}
		return false;
	}

}
