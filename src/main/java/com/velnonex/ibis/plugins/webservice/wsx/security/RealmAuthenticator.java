package com.velnonex.ibis.plugins.webservice.wsx.security;

import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.websvc.WSConnectorListener;
import com.velnonex.ibis.server.websvc.WebServiceEndpoint;
import com.velnonex.ibis.server.websvc.WebServiceRegistry;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import com.sun.xml.ws.model.wsdl.WSDLPortImpl;
import com.sun.xml.wss.RealmAuthenticationAdapter;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.saml.Assertion;
import com.sun.xml.wss.saml.NameID;
import com.sun.xml.wss.saml.SAMLAssertionFactory;
import com.sun.xml.wss.saml.internal.saml20.jaxb20.SubjectType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Validates the username/password of a UsernameToken for the called web service endpoint.
 * On success a SAML 2.0 assertion is added to the public credentials of the subject.
 * 
 * <h3>Authentication possibilities</h3>
 *  Username/Password is validated as follows:
 *  <ol>
 *  	<li>velnonex IS user</li>
 *  	<li>use Workflow</li>
 *  </ol>
 */
public class RealmAuthenticator extends RealmAuthenticationAdapter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RealmAuthenticator.class.getName()+"(WSX)");

    /** authorisation data used when the user was authenticated as velnonex IS user */
    private static final String AUTHENTICATED_XML_STRING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><authenticated></authenticated>";		
	
	/**
	 * Not used; always returns false.
	 * @see #authenticate(Subject, String, String, Map)
	 */
	@Override
	public boolean authenticate(Subject subject, String username, String password) throws XWSSecurityException {
		return false; // we use the method with runtime properties
	}

	/**
	 * For authentication of the current request, any of the following is possible (in this order):
	 * <ol>
	 * <li>Check if uname/pwd are VELNONEX IS user</li>
	 * <li>Validate uname/pwd with Workflow</li>
	 * </ol>
	 * <p>
	 * Done only if the UsernameToken AssertionHandler is active for the endpoint
	 * </p>
	 */
	@SuppressWarnings("rawtypes")
	@Override
    public boolean authenticate(Subject subject, String username, String password, Map runtimeProperties) throws XWSSecurityException {
		// Logs the whole runtime property map at debug level.
		Tracer.debugf("authenticate: runtimeProps=%s", runtimeProperties);
		try {
			WSDLPortImpl wsdlPort = (WSDLPortImpl) runtimeProperties.get("WSDLPort");
			String portQNameString = wsdlPort.getName().toString();
			QName serviceName = wsdlPort.getOwner().getName(); 
			// Changes the caller's map: the port is also stored under "IS-WSDLPort".
			runtimeProperties.put("IS-WSDLPort", runtimeProperties.get("WSDLPort"));
			
			String portNameLocalPart = QName.valueOf(portQNameString).getLocalPart();
			WebServiceEndpoint usedEndpoint = WebServiceRegistry.getInstance().getWebServiceEndpoint(serviceName, portNameLocalPart);
			// Unlike KeyStoreCallback, a missing endpoint or property handler fails authentication
			// with an exception.
			if (usedEndpoint == null) {
				Tracer.error("authenticate: no WebServiceEndpoint found for service="+serviceName+", port="+portQNameString);
				throw new XWSSecurityException("authenticate: no WebServiceEndpoint found for service="+serviceName+", port="+portQNameString);
			}
			IBISPropertyHandler usedEndpointPropertyHandler = usedEndpoint.getEndpointProperties().getEndpointPropertyHandler();
			if (usedEndpointPropertyHandler == null) {
				Tracer.error("authenticate: endpointProperties empty for service="+serviceName+", port="+portQNameString);
				throw new XWSSecurityException("authenticate: endpointProperties empty for service="+serviceName+", port="+portQNameString);
			}
			// Either flag switches the check on. With both off the request is rejected with an
			// exception rather than a false result.
			if (!usedEndpointPropertyHandler.getBoolProperty("WS-Security.Server.UsernameToken.AssertionHandler.Activated", false) && 
				!usedEndpointPropertyHandler.getBoolProperty("AssertionHandler.UsernameToken.Activated", false)) {
				Tracer.error("UsernameToken AssertionHandler NOT ACTIVE for service:"+serviceName+", port:"+portQNameString);
				throw new XWSSecurityException("UsernameToken AssertionHandler NOT ACTIVE for service:"+serviceName+", port:"+portQNameString);
			}
			// The IS user check runs first. If it is disabled or fails, the workflow is still
			// tried.
			if (this.authenticateViaISUser(subject, username, password, usedEndpoint, usedEndpointPropertyHandler)) {
				return true; 
			}
			if (this.authenticateViaWorkflow(subject, username, password, usedEndpoint,usedEndpointPropertyHandler)) {
				return true; 
			}
			if (Tracer.isDebugEnabled())  {
				Tracer.debug("authenticate user:"+username+" FAILED. NO AssertionHandler returned true. Service:"+serviceName+" Port:"+portQNameString);
			}
			return false;
		}
		catch(XWSSecurityException e) {
			Tracer.error(e);
			throw e;
		}
		catch(Throwable t) {
			Tracer.error(t);
			throw new XWSSecurityException(t);
		}
	}

	/**
	 * Authenticates the user against a workflow 
	 * 
	 * @return 
	 *		true if a workflow is set up and the authentication was successful
	 * 		false if workflow authentication is not enabled or the workflow returned no response
	 * @throws XWSSecurityException
	 * 		if the workflow authentication failed 
	 * 		or there are problems with workflow/modulenames		
	 */
	private boolean authenticateViaWorkflow(Subject subject,
			String username, String password,
			WebServiceEndpoint usedEndpoint,
			IBISPropertyHandler usedEndpointPropertyHandler)
			throws XWSSecurityException {
		
		boolean isWSSecurityRelatedFlagSet = usedEndpointPropertyHandler.getBoolProperty("WS-Security.Server.UsernameToken.AssertionHandler.WorkflowAuthentication.Activated", false);
		boolean isWSTrustRelatedFlagSet = usedEndpointPropertyHandler.getBoolProperty("AssertionHandler.UsernameToken.WorkflowAuthentication", false);
		boolean isWorkflowAuthEnabled = isWSSecurityRelatedFlagSet || isWSTrustRelatedFlagSet; 
		if (!isWorkflowAuthEnabled) {
			return false;
		}		
		
		String workflowName;
		WorkflowData workflow;
		String moduleNameAndID;
		
		// When the WS-Security flag is set, the workflow and module come from endpoint properties.
		// Otherwise they come from the endpoint's connector, whose listener must be a
		// WSConnectorListener.
		if (isWSSecurityRelatedFlagSet) {
			workflowName = usedEndpointPropertyHandler.getProperty("WS-Security.Server.UsernameToken.AssertionHandler.WorkflowAuthentication.Workflow");
			workflow = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
			moduleNameAndID = usedEndpointPropertyHandler.getProperty("WS-Security.Server.UsernameToken.AssertionHandler.WorkflowAuthentication.Module");
		} else {
			// workflow and module of the endpoint's own connector
			workflowName = ((WSConnectorListener) usedEndpoint.getPortListener()).getWorkflowName();
			workflow = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
			moduleNameAndID =  ((WSConnectorListener)usedEndpoint.getPortListener()).getModuleNameAndId();	
		}
		// Once workflow authentication is enabled, a missing or inactive workflow or module throws
		// and does not fall back to false.
		if (workflow == null) {
			Tracer.errorf("authenticate - workflow NOT found: %s", workflowName);
			throw new XWSSecurityException("UsernameValidator.validate - workflow NOT found: " + workflowName);
		}
		if (!workflow.getIsActive()) {
			Tracer.errorf("authenticate - workflow is NOT active: %s", workflowName);
			throw new XWSSecurityException("UsernameValidator.validate - workflow is NOT active: " + workflowName);
		}
		WorkflowModuleData module = IBISWorkflowEngine.getCompleteModuleDataForWorkflow(workflow, WorkflowModuleNameAndId.createFromModuleNameAndIdString(moduleNameAndID));		
		if (module == null) {
			Tracer.errorf("authenticate - module not found: %s", moduleNameAndID);
			throw new XWSSecurityException("UsernameValidator.validate - module not found." +moduleNameAndID);			
		}							
		if (Tracer.isDebugEnabled())  {
			Tracer.debugf("authenticate user:%s against workflow:%s (moduleName=%s)", username, workflowName,moduleNameAndID );
		}
		// The password is kept out of the request document; the workflow receives it as the
		// PasswordProperty "UsernameToken.Password".
		Element validationRequest = createValidationRequestXMLElement(username);		      				
		IBISPropertyHandler workflowProperties = new IBISPropertyHandler();
		workflowProperties.setProperty(new PasswordProperty("UsernameToken.Password", password));
		byte[] workflowResponse = null;
		try {			
			InputStream [] inputStreamArray= new InputStream[]{new ByteArrayInputStream(validationRequest.asXML().getBytes(Charset.forName("UTF-8")))};
			workflowResponse = IBISController.getInstance().convertMessage(workflow.getUser(),workflowName, module,
							true, inputStreamArray, IBISController.generateNewProcessId(), workflowProperties);
							
		} catch (Throwable t) {
			Tracer.error(t);
			if (Tracer.isDebugEnabled())  {
				Tracer.debugf("authenticate user:%s against workflow:%s (moduleName=%s) FAILED", username, workflowName,moduleNameAndID );
			}		
			throw new XWSSecurityException(t);			
		}
		
		// A null response counts as a plain failure, so authenticate returns false.
		if (workflowResponse == null) {
			Tracer.debugf("authenticate user:%s against workflow:%s FAILED (empty workflow response)", username, workflowName);
			return false;
		}
		
		Tracer.debugf("authenticate user:%s against workflow:%s OK.", username, workflowName );
		// The response is used as authorisation data and is later parsed as XML, so it must be a
		// well-formed document.
		addAssertionToSubjectCredentials(subject, username, new String(workflowResponse, Charset.forName("UTF-8")), isSTS(usedEndpoint));						
	    return true;
	}

	private Element createValidationRequestXMLElement(String username) {
		Element validationRequest = DocumentHelper.createElement("ValidationRequest");									
		Element wsseUsernameToken = DocumentHelper.createElement(new org.dom4j.QName("UsernameToken"));
		Element wsseUsername = DocumentHelper.createElement(new org.dom4j.QName("Username"));
		Element wssePassword = DocumentHelper.createElement(new org.dom4j.QName("Password"));		
		validationRequest.addComment("Evaluate the wsse:UsernameToken against a backend system. ");
		validationRequest.addComment("-> The authentication is invalid/failed if an error is thrown.");
		validationRequest.add(wsseUsernameToken);   
		wsseUsernameToken.add(wsseUsername); 
		wsseUsernameToken.add(wssePassword);                                      
		wsseUsername.setText(username);
		//--> password as variable....
		wssePassword.setText("see workflow variable UsernameToken.Password");
		return validationRequest; 
	}

	/**
	 * Authenticates the user against the IS User -
	 * 
	 * checks "WS-Security.Server.UsernameToken.AssertionHandler.internalUsermanagment" 
	 * and "AssertionHandler.UsernameToken.InternalUsermanagment"
	 * 
	 * @return
	 * 		true if the IS user authentication is active
	 * 		and the authentication was successful
	 * 		or false if the authentication failed or was not active
	 */
	private boolean authenticateViaISUser(Subject subject,
			String username, String password,
			WebServiceEndpoint usedEndpoint,
			IBISPropertyHandler usedEndpointPropertyHandler) {
				
		boolean isWSSecurityRelatedFlagSet = usedEndpointPropertyHandler.getBoolProperty("WS-Security.Server.UsernameToken.AssertionHandler.internalUsermanagment", false);
		boolean isWSTrustRelatedFlagSet = usedEndpointPropertyHandler.getBoolProperty("AssertionHandler.UsernameToken.InternalUsermanagment", false);
		boolean velnonexUserCheckEnabled = isWSSecurityRelatedFlagSet || isWSTrustRelatedFlagSet; 
		if (!velnonexUserCheckEnabled) {
			return false;
		}
        
        try {
            // Any Throwable from the login counts as failure and is only logged as a warning.
            IBISUserEngine.getInstance().loginUserFast(username, password);
        } catch (Throwable t) {
            Tracer.warn("authenticate user:" + username + " against velnonex IS - FAILED - ", t);
            return false;
        }
        Tracer.debugf("authenticate user:%s against velnonex IS - OK", username);
		addAssertionToSubjectCredentials(subject, username, AUTHENTICATED_XML_STRING, isSTS(usedEndpoint));		
		return true;
	}

	/**
	 * Computes if this AssertionHandler returns a STS version of the SAML2 assertion
	 * @param usedEndpoint
	 * 	the endpoint, this would be used for authentication
	 * @return
	 * 	true if the given endpoint is used as STS or false otherwise
	 */
	private boolean isSTS(WebServiceEndpoint usedEndpoint) {
		EndpointPropertiesWSDLDefinition wsdlDefinition = usedEndpoint.getEndpointProperties().getWSDLDefinition();
		// STS mode depends on the binding QName in the endpoint's WSDL definition.
		return wsdlDefinition.getQOSHelper().isSTS(wsdlDefinition.getBinding().getQName());		
	}

	/**
	 * Creates a SAML assertion for the given username and authorisation data
	 * and adds it to the public credentials of the given subject.
	 */
	private void addAssertionToSubjectCredentials(Subject subject, String username, String authorisationData, boolean isSts) {
		// With a null subject the user is still authenticated, but no assertion is attached.
		if (subject != null) {
			subject.getPublicCredentials().add(createSAML20Assertion(username, authorisationData, isSts));				
		} else {
			Tracer.warn("addAssertionToSubjectCredentials: Subject is null");
		}
	}

	/**
	 * Creates a SAML2 Assertion for the given username with the authorisation data as attribute
	 * @return the assertion as DOM element
	 */
	private org.w3c.dom.Element createSAML20Assertion(String username, String authorisationData, boolean isSts) {
		if (Tracer.isDebugEnabled())  {
			Tracer.debug("createSAML20Assertion: user: "+username+", auth:"+authorisationData);
		}
		try {
            // Create SAMLAssertionFactory
            SAMLAssertionFactory samlFac = SAMLAssertionFactory.newInstance("Saml2.0");

            List<Object> statements = new ArrayList<Object>();
        	statements.add(samlFac.createAttributeStatement(null));            

            // Create Assertion
            String assertionID = "_" + UUID.randomUUID().toString();
            NameID issuer = samlFac.createNameID("velnonex", null, null);
            // Issue instant is the current time; the issuer is the fixed name "velnonex".
            Assertion assertion =  samlFac.createAssertion(assertionID, issuer,new GregorianCalendar(), null,null,null,statements);            

			// addSamlAuthAttribute returns the assertion to keep using. The authorisation data is
			// parsed to a DOM document here.
			assertion = SamlTokenProvider.addSamlAuthAttribute(assertion, XmlW3CUtil.convertFrom(authorisationData).getDocumentElement(), isSts);
            // Add a subject to the assertion
			((com.sun.xml.wss.saml.assertion.saml20.jaxb20.Assertion) assertion).setSubject(
					(SubjectType) samlFac.createSubject(samlFac.createNameID(username, null, null), null));

            // The credential added to the subject is this DOM element, not the Assertion object.
            return assertion.toElement(null);

		} catch (Throwable e) {
			Tracer.error("Error creating SamlAssertion", e);
			throw new RuntimeException(e);
		}
	}
}
