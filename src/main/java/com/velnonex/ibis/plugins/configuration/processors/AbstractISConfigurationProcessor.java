/*
 * Base for configuration operations: process() runs the subclass's doProcess() and always finishes
 * with destruct(), which logs out a SOAP client if one was created. The model, both property
 * handlers and the request element must be set before process(), because the helpers use the model
 * and the module handler without null checks. Each server call (get, list, create, modify, delete,
 * download, upload) picks its route with canLoginWithIBISClient(). With a server URL and a
 * complete credential pair it uses a lazily created, logged-in client. Otherwise it runs
 * checkUserNamePasswordForLocalCall() and then the in-process IBISInterfaceHandler. Login failures
 * are recorded on the shared, lazily built response before they are rethrown.
 */
package com.velnonex.ibis.plugins.configuration.processors;

import com.velnonex.ibis.plugins.configuration.model.ISConfigurationModel;
import com.velnonex.ibis.plugins.configuration.model.ISConfigurationResponse;
import com.velnonex.ibis.plugins.configuration.processors.utils.ISConfigurationInformation;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISLocalClient;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.VelnonexWrongUserOrPasswordException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Abstract implementation of an ISConfigurationProcessor
 * 
 * 
 */
public abstract class AbstractISConfigurationProcessor implements ISConfigurationProcessor {
   
	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractISConfigurationProcessor.class);
	protected static final String EMPTY_STRING = "";
	protected static final String PROPERTY_NAME_LOGIN = "Login";
	protected static final String PROPERTY_NAME_LOGIN_INTERNAL = "ISCurrentLogin@@@InternCall";
	protected static final String PROPERTY_NAME_PASSWORD = "Password";
   /**
    * Used only by checkUserNamePasswordForLocalCall, for the group test and the fast login; the
    * no-argument constructor takes the shared instance from IBISUserEngine.getInstance().
    */
   protected final IBISUserEngine userEngine;

	private Element operationElement;
	/**
	 * This class reads the flag only in isShowDetails(); it is set from outside through
	 * setIsShowDetails.
	 */
	private boolean isShowDetails = false;
	private ISConfigurationModel model;
	private IBISPropertyHandler modulePropertyHandler;
	private IBISPropertyHandler systemPropertyHandler;
	/**
	 * client and localClient are created on first use and then reused for every later call on the
	 * same processor.
	 */
	private IBISSoapClient client;
	private IBISLocalClient localClient;
	private IBISInterfaceHandler ibisInterfaceHandler;
	/**
	 * Built once by getResponse(); error paths add to the same object that process() returns.
	 */
	private ISConfigurationResponse response;

	public AbstractISConfigurationProcessor() {
      this( IBISUserEngine.getInstance() );
   }
   
   public AbstractISConfigurationProcessor( final IBISUserEngine userEngine ) {
      this.userEngine = userEngine;
	}

	public ISConfigurationResponse process() throws Exception {
		try {
			// If doProcess() throws, getResponse() is skipped and the exception leaves through the
			// finally block.
			doProcess();
			return getResponse();
		} finally {
			destruct();
		}
	}

	protected void destruct() {
		// Only a SOAP client is logged out here; a failed logout is ignored so that it cannot
		// replace the result or the exception from doProcess().
		if (client != null) {
			try {
				client.logoutUser(getLoginUserName());
			} catch (VelnonexException e) {
				// nothing to do
			}
		}
	}

	protected abstract void doProcess() throws Exception;

	/**
	 * Uses soap when a server URL is set, otherwise the local client. On VelnonexException the error
	 * is added to the response and the exception is thrown on to the caller.
	 */
	public I_IBISClientInterface getIBISClient() throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getIBISClient()");
		try {
         if ( StringUtil.isSet( getServerUrl() ) ) {
            return initializeSoapClient();
         }
         return initializeLocalClient();
		} catch (VelnonexException e) {
			ISConfigurationResponse isConfigurationResponse = getResponse();
			isConfigurationResponse.setError(e);
			throw e;
		}
	}
   
   private I_IBISClientInterface initializeSoapClient() throws VelnonexException {
      if ( null == client ) {
         client = new IBISSoapClient(getServerUrl(), getTrustStore());
         // client is assigned before loginUser runs, so even a failed login leaves it set, and
         // destruct() will still try to log out.
         client.loginUser(getLoginUserName(), getLoginPassword());
      }
      return client;
   }
   
   private I_IBISClientInterface initializeLocalClient() throws VelnonexException {
      if ( null == localClient ) {
         localClient = new IBISLocalClient();
         localClient.loginUser( getLoginUserName(), getLoginPassword() );
      }
      return localClient;
   }

   public IBISInterfaceHandler getIBISInterfaceHandler() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getIBISInterfaceHandler()");
		}
		if (ibisInterfaceHandler == null) {
			ibisInterfaceHandler = new IBISInterfaceHandler();
		}
		return ibisInterfaceHandler;
	}

	public IBISPropertyHandler getSystemPropertyHandler() {
		return systemPropertyHandler;
	}

	public IBISPropertyHandler getModulePropertyHandler() {
		return modulePropertyHandler;
	}

	public String getLoginUserName() {
		// A Login module property wins over the model's User: when both are set, the property
		// value is returned.
		if (isLoginUserNameSet()) {
			if (isLoginUserNameSetInPropertyHandler()) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("getLoginUserName(): use user name from module properties");
				}
				return getModulePropertyHandler().getProperty(PROPERTY_NAME_LOGIN);
			}
			return model.getUser();
		}
		// With no user name anywhere, the internal current-login system property is used only for
		// a local call without a password; for example, no URL and a blank password yield that
		// property or "", while a set password yields "".
		if (StringUtils.isBlank(getLoginPassword()) && StringUtil.isNotSet(getServerUrl())) {
			return getSystemPropertyHandler().getProperty(PROPERTY_NAME_LOGIN_INTERNAL, EMPTY_STRING);
		}
		return EMPTY_STRING;
	}

	boolean isLoginUserNameSet() {
		return isLoginUserNameSetInModel() || isLoginUserNameSetInPropertyHandler();
	}

	private boolean isLoginUserNameSetInModel() {
		return StringUtils.isNotBlank(model.getUser());
	}

	private boolean isLoginUserNameSetInPropertyHandler() {
		return modulePropertyHandler.containsProperty(PROPERTY_NAME_LOGIN);
	}

	public String getLoginPassword() {
		// Unlike the user name, the model's Password takes precedence over the module property.
		if (isLoginPasswordSetInModel()) {
			return model.getPassword();
		} 
		if (isLoginPasswordSetInPropertyHandler()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getPassword(): use password from module properties");
			}
			return getModulePropertyHandler().getProperty(PROPERTY_NAME_PASSWORD);
		}
		return EMPTY_STRING;
	}

	boolean isLoginPasswordSetInPropertyHandler() {
		return getModulePropertyHandler().containsProperty(PROPERTY_NAME_PASSWORD);
	}
	
   public boolean canLoginWithIBISClient() {
      // User and password must come from the same source: a model User with only a property
      // Password gives false, so the calls take the local route.
      return isServerUrlSetInModel() 
            && ( isLoginCredentialsSetInModel() 
                  || isLoginCredentialsSetInPropertyHandler() );
   }

	private boolean isLoginCredentialsSetInModel() {
		return isLoginUserNameSetInModel() && isLoginPasswordSetInModel();
	}

	private boolean isLoginCredentialsSetInPropertyHandler() {
		return isLoginUserNameSetInPropertyHandler() && isLoginPasswordSetInPropertyHandler();
	}

	boolean isLoginPasswordSetInModel() {
		return StringUtils.isNotBlank(model.getPassword());
	}

	public String getServerUrl() {
		if (isServerUrlSetInModel()) {
			return model.getServerURL();
		}
		return EMPTY_STRING;
	}

	public boolean isServerUrlSetInModel() {
		return StringUtils.isNotBlank(model.getServerURL());
	}
   
   String getTrustStore() {
      if (isTrustStoreSetInModel()) {
         return model.getTrustStore();
      }
      return EMPTY_STRING;
   }

   boolean isTrustStoreSetInModel() {
      return StringUtils.isNotBlank(model.getTrustStore());
   }

	public String getObjectFromServer(String objectName, String objectType) throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getObjectFromServer(name=" + objectName + ", type=" + objectType + ")");
		// This is true only when the model has a server URL, so that URL is present when
		// getIBISClient() is called; the resolved user name is passed as the acting user.
		if (canLoginWithIBISClient()) {
			return getIBISClient().getObject(getLoginUserName(), objectName, objectType);
		}
		checkUserNamePasswordForLocalCall();
		return getIBISInterfaceHandler().getObject(getLoginUserName(), objectName, objectType);
	}

	public List<String> getObjectListFromServer(String objectName, String objectType) throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getObjectListFromServer(name=" + objectName + ", type=" + objectType + ")");
		if (canLoginWithIBISClient()) {
			return getIBISClient().getObjectList(getLoginUserName(), objectName, objectType);
		}
		checkUserNamePasswordForLocalCall();
		return getIBISInterfaceHandler().getObjectList(getLoginUserName(), objectName, objectType);
	}

	public void createObjectOnServer(String objectName, String objectType, String xmlString)
			throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("createObjectOnServer(name=" + objectName + ", type=" + objectType + ")");
		if (canLoginWithIBISClient()) {
			getIBISClient().createObject(getLoginUserName(), objectName, objectType, xmlString);
		} else {
			checkUserNamePasswordForLocalCall();
			getIBISInterfaceHandler().createObject(getLoginUserName(), objectName, objectType, xmlString);
		}
	}

	public void modifyObjectOnServer(String objectName, String objectType, String newObjectName, String xmlString)
			throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("modifyObjectOnServer(name=" + objectName + ", type=" + objectType + ", newName="
					+ newObjectName + ")");
		if (canLoginWithIBISClient()) {
			getIBISClient().modifyObject(getLoginUserName(), objectName, objectType, newObjectName, xmlString);
		} else {
			checkUserNamePasswordForLocalCall();
			getIBISInterfaceHandler().modifyObject(getLoginUserName(), objectName, objectType, newObjectName, xmlString);
		}
	}

	public void deleteObjectOnServer(String objectName, String objectType) throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("deleteObjectOnServer(name=" + objectName + ", type=" + objectType + ")");
		if (canLoginWithIBISClient()) {
			getIBISClient().deleteObject(getLoginUserName(), objectName, objectType);
		} else {
			checkUserNamePasswordForLocalCall();
			getIBISInterfaceHandler().deleteObject(getLoginUserName(), objectName, objectType);
		}
	}

	public byte[] downloadFromServer(String fileName, String fileType) throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("downloadFromServer(name=" + fileName + ", type=" + fileType + ")");
		if (canLoginWithIBISClient()) {
			// The buffer collects the download; an IOException is rewrapped with only its message.
			try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
				getIBISClient().downloadFile(getLoginUserName(), fileName, fileType, buffer);
				return buffer.toByteArray();
			} catch (IOException e) {
				throw new VelnonexException(e.getMessage());
			}
		}
		checkUserNamePasswordForLocalCall();
		// Only the local route cuts the name at the first "###": "a.xml###2" becomes "a.xml",
		// while the SOAP route sends the full name.
		if (fileName.contains("###")) {
			fileName = fileName.substring(0, fileName.indexOf("###"));
		}
		return getIBISInterfaceHandler().downloadFile(getLoginUserName(), null, null, fileName, fileType);
	}

	public void uploadToServer(String fileName, String fileType, Document uploadDocument) throws VelnonexException {
		// The document is serialized to bytes and sent through the same path as raw uploads.
		byte[] uploadData = XmlUtil.documentToByteArray(uploadDocument);
		uploadToServer(fileName, fileType, uploadData);
	}

	public void uploadToServer(String fileName, String fileType, byte[] uploadData) throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("uploadToServer(name=" + fileName + ", type=" + fileType + ")");
		if (canLoginWithIBISClient()) {
			getIBISClient().uploadFile(getLoginUserName(), fileName, fileType, new ByteArrayInputStream(uploadData));
		} else {
			checkUserNamePasswordForLocalCall();
			getIBISInterfaceHandler().uploadFile(getLoginUserName(), null, null, fileName, fileType, uploadData);
		}
	}

	public void setModel(ISConfigurationModel model) {
		this.model = model;
	}

	public void setModulePropertyHandler(IBISPropertyHandler propertyHandler) {
		this.modulePropertyHandler = propertyHandler;
	}

	public void setSystemPropertyHandler(IBISPropertyHandler propertyHandler) {
		this.systemPropertyHandler = propertyHandler;
	}

	public void setRequest(final Element operationElement) {
		// The request must not be null; the copy keeps the stored request independent of later
		// changes in the caller's document.
		this.operationElement = operationElement.createCopy();
	}

	public Element getOperationContent() {
		if (operationElement != null) {
			// The request may be the whole ISConfiguration root, whose first Operation child is
			// used, or an Operation element itself; any other name gives null.
			if (operationElement.getName().equals("ISConfiguration")) {
				return operationElement.element("Operation");
			} else if (operationElement.getName().equals("Operation")) {
				return operationElement;
			}
		}
		return null;
	}

	protected abstract String getOperationName();

	public String getUserOrGroupName() {
		return getTextFromChildElement("UserOrGroupName");
	}

	public ISConfigurationResponse getResponse() {
		if (null == response) {
			// The first call also fills the static ISConfigurationInformation that
			// ISConfigurationResponses reads when it builds the Request section, preferring the
			// model's User over the resolved login name.
			ISConfigurationInformation.setServerURL(model.getServerURL());
			if (StringUtil.isSet(model.getUser())) {
				ISConfigurationInformation.setUser(model.getUser());
			} else {
				ISConfigurationInformation.setUser(getLoginUserName());
			}
			response = new ISConfigurationResponse(operationElement);
		}
		return response;
	}

	protected String getTextFromChildElement(String childElementName) {
		Element content = getOperationContent();
		if (content != null) {
			Element childElement = content.element(childElementName);
			if (childElement != null) {
				// Text is trimmed; a missing content or child element gives "", never null.
				return childElement.getText().trim();
			}
		}
		return "";
	}

	public boolean isShowDetails() {
		return isShowDetails;
	}

	public void setIsShowDetails(boolean isShowDetails) {
		this.isShowDetails = isShowDetails;
	}

	/**
	 * Subclasses return true to make checkUserNamePasswordForLocalCall reject a resolved name that
	 * is a user group.
	 */
	public boolean isAuthenticatedUserNeeded() {
		return false;
	}

	protected void throwRemoteFunctionNotSupported() throws VelnonexException {
		// The message key is combined with the subclass's operation name.
		throw new VelnonexException("ISConfig.RemoteNotYetSupported", getOperationName());
	}

	public Document getDocument(String xml) throws VelnonexException {
		// The XML string is encoded as UTF-8 before parsing.
		return XmlUtil.getDocument(StringUtil.getBytesUTF8(xml));
	}

	protected void checkUserNamePasswordForLocalCall() throws VelnonexException {
		// With no server URL and no user name in the model or the properties, no login is done;
		// the only check left is the group test for operations that need an authenticated user.
		if (!isServerUrlSetInModel() && !isLoginUserNameSetInModel() && !isLoginUserNameSetInPropertyHandler()) {
			if (isAuthenticatedUserNeeded() && userEngine.isUserGroup(getLoginUserName())) {
				throw new VelnonexException("ISConfig.RequiresUserNamePasswordInProperties");
			}
			return;
		}
      try {
			// Otherwise the resolved name and password are verified before the local handler runs.
			userEngine.loginUserFast(getLoginUserName(), getLoginPassword());
		} catch (VelnonexWrongUserOrPasswordException e) {
			ISConfigurationResponse isConfigurationResponse = getResponse();
			isConfigurationResponse.setError(e);
			// The specific error is kept in the response, while the caller gets the generic wrong
			// user or password exception.
			throw VelnonexWrongUserOrPasswordException.getGenericException();
		}
	}
	
	/**
	 * True if the complete information should be shown for get<Something> operations.
	 */
	protected boolean isComplete() {
		String complete = getTextFromChildElement("Complete");
		// parseBoolean accepts only "true", ignoring case, so a missing element or "yes" gives
		// false.
		return Boolean.parseBoolean(complete);
	}

}
