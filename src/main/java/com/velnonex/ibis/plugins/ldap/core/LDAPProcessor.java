/*
 * Runs DSML batch requests against an LDAP directory through JNDI and returns the DSML batch
 * response as a dom4j document. process reads the paging cookie from the connector model, opens a
 * context with createContext and parses the input. It then runs each message in order through
 * processBatchRequest and processDSMLMessage, which hands each operation type to its own handler,
 * and writes the cookie back to the model. createContext builds the JNDI environment from the
 * model (credentials, referral, pooling) and adds SSL either as an ldaps socket factory or as
 * StartTLS after connecting. Each handler first replaces the request controls on the shared
 * context, then turns the JNDI outcome or NamingException into a result object. The paging cookie,
 * the StartTLS response, the SSL session and the control encoding are instance fields, so calls on
 * one instance share them.
 */
package com.velnonex.ibis.plugins.ldap.core;

import com.velnonex.ibis.plugins.ldap.core.data.AbandonRequest;
import com.velnonex.ibis.plugins.ldap.core.data.AddRequest;
import com.velnonex.ibis.plugins.ldap.core.data.AttributeDescription;
import com.velnonex.ibis.plugins.ldap.core.data.AttributeDescriptions;
import com.velnonex.ibis.plugins.ldap.core.data.AttributeValueAssertion;
import com.velnonex.ibis.plugins.ldap.core.data.AuthRequest;
import com.velnonex.ibis.plugins.ldap.core.data.BatchRequest;
import com.velnonex.ibis.plugins.ldap.core.data.BatchResponse;
import com.velnonex.ibis.plugins.ldap.core.data.CompareRequest;
import com.velnonex.ibis.plugins.ldap.core.data.Control;
import com.velnonex.ibis.plugins.ldap.core.data.DelRequest;
import com.velnonex.ibis.plugins.ldap.core.data.DsmlAttr;
import com.velnonex.ibis.plugins.ldap.core.data.DsmlMessage;
import com.velnonex.ibis.plugins.ldap.core.data.DsmlModification;
import com.velnonex.ibis.plugins.ldap.core.data.ExtendedRequest;
import com.velnonex.ibis.plugins.ldap.core.data.ExtendedResponse;
import com.velnonex.ibis.plugins.ldap.core.data.LDAPObjectFactory;
import com.velnonex.ibis.plugins.ldap.core.data.LDAPResult;
import com.velnonex.ibis.plugins.ldap.core.data.LDAPResultCode;
import com.velnonex.ibis.plugins.ldap.core.data.ModifyDNRequest;
import com.velnonex.ibis.plugins.ldap.core.data.ModifyRequest;
import com.velnonex.ibis.plugins.ldap.core.data.ObjectFactory;
import com.velnonex.ibis.plugins.ldap.core.data.ResultCode;
import com.velnonex.ibis.plugins.ldap.core.data.SearchRequest;
import com.velnonex.ibis.plugins.ldap.core.data.SearchResponse;
import com.velnonex.ibis.plugins.ldap.core.data.SearchResultEntry;
import com.velnonex.ibis.plugins.ldap.core.model.IBISExtendedRequest;
import com.velnonex.ibis.plugins.ldap.core.model.LDAPConnectorModel;
import com.velnonex.ibis.plugins.ldap.core.model.LDAPSecurityAuthentication;
import com.velnonex.ibis.plugins.ldap.core.utils.LDAPResultCodeUtil;
import com.velnonex.ibis.plugins.ldap.core.utils.LDAPSearchFilter;
import com.velnonex.ibis.plugins.ldap.core.utils.LDAPUtil;
import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.xml.bind.JAXBElement;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds per-call state in instance fields (cookie, tls, sslSession, encoding). Callers use process
 * for batches and testConnection for a connection check. Both rely on createContext having set tls
 * and sslSession before they close them.
 */
public class LDAPProcessor {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LDAPProcessor.class);
	
	/**
	 * Passed as the argument of each "InternalPluginError" exception thrown in this class.
	 */
	public static final String PLUGIN_NAME = "LDAP Connector";

	/**
	 * The JNDI environment keys below are written into the context environment. Pooling and
	 * referral are set once in createContext; the others are set per operation on the live context
	 * and stay in effect for later operations in the same batch.
	 */
	private static final String ENVIRONMENT_KEY_CONNECTIONPOOLING = "com.sun.jndi.ldap.connect.pool";
	/**
	 * Written only in processModifyDNRequest, and only with "false", when the old RDN must be
	 * kept. JNDI otherwise removes the old RDN by default.
	 */
	private static final String ENVIRONMENT_KEY_DELETERDN = "java.naming.ldap.deleteRDN";
	/**
	 * Set before every search from the request's typesOnly flag.
	 */
	private static final String ENVIRONMENT_KEY_TYPESONLY = "java.naming.ldap.typesOnly";

	/**
	 * Receives one of the ALIAS_ values chosen by getLDAPAlias.
	 */
	private static final String ENVIRONMENT_KEY_DEREFALIASES = "java.naming.ldap.derefAliases";
	/**
	 * Holds a space-separated list of attribute IDs. createSearchControls writes it;
	 * getBinaryVector reads it back so that readAttributes can base64-encode those values
	 * directly.
	 */
	private static final String ENVIRONMENT_KEY_BINARYATTRIBUTES = "java.naming.ldap.attributes.binary";

	/**
	 * Operation names of a DSML modification, compared case-insensitively in processModifyRequest.
	 * Any other name aborts the batch.
	 */
	private static final String MODIFY_OPERATION_ADD = "add";
	private static final String MODIFY_OPERATION_DELETE = "delete";
	private static final String MODIFY_OPERATION_REPLACE = "replace";

	/**
	 * Values accepted by the JNDI derefAliases property. getLDAPAlias maps the DSML names onto
	 * them.
	 */
	private static final String ALIAS_NEVER = "never";
	private static final String ALIAS_ALWAYS = "always";
	private static final String ALIAS_FINDING = "finding";
	private static final String ALIAS_SEARCHING = "searching";

	/**
	 * Set in createContext from the name() of the model's referral handling value.
	 */
	private static final String ENVIRONMENT_KEY_REFERRAL = "java.naming.referral";
	
	/**
	 * The lowercase constant names match values accepted for java.naming.referral.
	 */
	public enum REFERRAL {
		ignore, follow
	};

	/**
	 * Authentication choices with display labels. toString returns the label, e.g. USER_PASSWORD
	 * prints as "User+Password".
	 */
	public enum SecurtiyOptions {
		ANONYMOUS("Anonymous"), USER_PASSWORD("User+Password");

		private final String label;

		private SecurtiyOptions(String label) {
			this.label = label;
		}

		public String toString() {
			return this.label;
		}
	}

    /**
     * Charset used to turn control value strings into bytes in convertToLDAPControlList. It starts
     * as the server encoding and is replaced by the input document's declared XML encoding in
     * parseAsBatchRequest. Extended request values use the server encoding, not this field.
     */
    private String encoding = ServerConfiguration.getServerEncoding();
    
    // paging cookie of the current paged search
    byte [] cookie = null;
    
    private StartTlsResponse tls = null;
    /**
     * The session returned by negotiate. testConnection invalidates it when it is still valid.
     */
    private SSLSession sslSession = null;
	
	/**
	 * connects to the LDAP server using the specified model to test the
	 * connection.
	 * 
	 * @param model
	 * @throws VelnonexException
	 */
	public void testConnection(com.velnonex.ibis.plugins.ldap.core.model.LDAPConnectorModel model) throws VelnonexException
	{
		// Success is shown only by createContext returning without throwing; any connection or
		// authentication failure comes out of it as a VelnonexException.
		createContext(model);
		// Only a StartTLS connection has a TLS layer to shut down; for ldaps or plain connections
		// tls stays null.
		if (tls!=null){
			try {
				tls.close();
			} catch (IOException e) {
				throw new VelnonexException("InternalPluginError", e, PLUGIN_NAME);
			}
		}
		// Invalidating the session keeps it from being resumed by a later handshake.
		if (sslSession != null && sslSession.isValid()){
			sslSession.invalidate();
		}
	}

	/**
	 * Returns the response document for a DSML batch request. The result is an empty document if
	 * processBatchRequest returns null. A batch response as input throws. Any other input,
	 * including null (both parse methods return null for it), reaches the final exception.
	 */
	public Document process(Document inputMessage,
			com.velnonex.ibis.plugins.ldap.core.model.LDAPConnectorModel model) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("process()");
		}

		// get the cookie that has been stored in the model from the last time
		// when this connector has been called...
		cookie = (model.getPropertyNextPage() != null ? Base64.decodeBase64(model.getPropertyNextPage().getBytes()) : null);

		InitialLdapContext context = null;
		try {
			// The connection is opened before the input is parsed, so connection failures are
			// reported first.
			context = createContext(model);

			// Also adopts the document's XML encoding for control values as a side effect.
			BatchRequest request = parseAsBatchRequest(inputMessage);
			if (request != null) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("process(): process batch request.");
				}
				BatchResponse res = processBatchRequest(request, context);

				// time to store the cookie back in the model...
				model.setPropertyKeyNextpage((cookie != null ? new String(Base64.encodeBase64(cookie)) : null));
                
				return (res == null) ? DocumentHelper.createDocument() : LDAPObjectFactory.getResponseDocument(res);
			}

			BatchResponse response = parseAsBatchResponse(inputMessage);
			if (response != null) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("process(): process batch response.");
				}
				// for now no support for batch response input message
				// processing.
				throw new VelnonexException("Cannot process batch response!");
			}
		}
		finally{
			// The finally block runs on every path, including exceptions from parsing and
			// processing. A failing TLS close is only printed, so the context is still closed
			// afterwards.
			if (tls!=null){
				try {
					tls.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			LDAPUtil.closeQuietly(context);
		}
		
		// Reached when the input is null or parses as neither a batch request nor a batch
		// response.
		throw new VelnonexException("InternalPluginError", PLUGIN_NAME);
	}

	/**
	 * connects to the LDAP server using a 'InitialLdapContext' and the
	 * specified model.
	 * 
	 * @param model
	 * @return
	 * @throws VelnonexException
	 */
	public InitialLdapContext createContext(LDAPConnectorModel model) throws VelnonexException {
		SSLContext sslContext = null;
		try {
			Hashtable<String, String> env = null;
			
			// With default JNDI configuration the environment stays null, so InitialLdapContext
			// takes its settings from system properties and resource files. Because sslContext
			// then stays null, the encryption option has no effect in that case.
			if(!model.useDefaultJNDIConfiguration()) {
				env = new Hashtable<String, String>(5);
				env.put(Context.INITIAL_CONTEXT_FACTORY, model.getNamingContextFactory());
				env.put(Context.PROVIDER_URL, model.getContextProviderURL());
				env.put(ENVIRONMENT_KEY_CONNECTIONPOOLING, String.valueOf(model.getUseConnectionPooling()));
				env.put(ENVIRONMENT_KEY_REFERRAL, model.getReferralHandling().name());			
				
				// An anonymous login sets no principal, credentials or authentication type.
				if (!model.getIsAnonymousLogin()) {
					// Three cases: direct login name and password, credentials looked up by alias,
					// or external authentication. In the external case only the authentication
					// type is set.
					if (!model.getIsExternal() && !model.getIsAliasSelected()) {
						env.put(Context.SECURITY_PRINCIPAL, model.getLoginName());
						env.put(Context.SECURITY_CREDENTIALS, model.getLoginPassword());
					}
	
					else if (!model.getIsExternal() && model.getIsAliasSelected()) {
						// Alias mode: the password manager supplies both user name and password.
						// An unknown alias yields null and fails with "MissingUsernameorPassword".
						PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().
							getConfigurationDataFacade().getPasswordDataFromAlias(model.getAlias());
						
						if(pmData == null){
							throw new VelnonexException("MissingUsernameorPassword");
						}
	
						String userName = pmData.getUserName();
						// The stored password is deciphered before it goes into the JNDI
						// environment.
						String password = PropertyHelper.decipherPassword(pmData.getPassword());
						env.put(Context.SECURITY_PRINCIPAL, userName);
						env.put(Context.SECURITY_CREDENTIALS, password);
					}
					// Runs for both the credential cases and the external case, so every
					// non-anonymous login sets an authentication type.
					LDAPSecurityAuthentication auth = model.getSecurityAuthentication();
					env.put(Context.SECURITY_AUTHENTICATION, auth.getAuthentication());
				}

				// if the SSL encrypted option is selected
				if (model.getPropertyEncryption()) {
					try {
						SSLContextCreator sslContextCreator = new SSLContextCreator();
						sslContext = sslContextCreator.createSSLContext(model);			
					}catch (Exception e) {
						Tracer.warn("createSSLContext()", e);
						if (model.getContextProviderURL().startsWith("ldap://")) {
							throw new VelnonexException("InternalPluginError", e, PLUGIN_NAME);
						}
					}
					// and if protocol ldaps is used
					if (model.getContextProviderURL().startsWith("ldaps://") && sslContext!=null) {
						// we only store the SSLSocketFactory in a thread
						// local variable. Note that we remove the factory from
						// local storage immediately after use!
						env.put("java.naming.ldap.factory.socket", LdapThreadLocalSSLFactory.class.getName());
						// The factory is removed again in the finally block after construction, so
						// it is only visible during the connect below.
						LdapThreadLocalSSLFactory.setLocalSSLFactory(sslContext.getSocketFactory());
					}
				}
			}

			// The connection is opened here. For ldaps it uses the thread-local SSL factory
			// registered above.
			InitialLdapContext initialLdapContext = new InitialLdapContext(env, null);
			// if the SSL encrypted option is selected
			if (model.getPropertyEncryption()) {
				// and if protocol ldap is used
				// this has to be the second option, otherwise we create an SSL
				// socket in the context instantiation, even though we
				// want the connection in plaintext
				if (model.getContextProviderURL().startsWith("ldap://") && sslContext!=null) {
					// start TLS with the socket factory of the created SSL context
					tls = (StartTlsResponse) initialLdapContext.extendedOperation(new StartTlsRequest());
					
					// The verifier must be set before negotiate to apply to this handshake.
					if (RelaxedHostNameVerifier.isEnabled()) {
						tls.setHostnameVerifier(new RelaxedHostNameVerifier());
					}
					
					// Upgrades the existing plain connection in place. Later operations on
					// initialLdapContext go over TLS until tls is closed.
					sslSession = tls.negotiate(sslContext.getSocketFactory());
				}
			}

			return initialLdapContext;
		} catch (NamingException e) {
			Tracer.warn("createContext()", e);
			// The thread-local factory is removed on every path, here and again in finally, so it
			// never outlives this call.
			LdapThreadLocalSSLFactory.removeLocalSSLFactory();
			String errorMessage = e.getMessage();
			String errorCode = isErrorCodePresent(errorMessage);
			if(StringUtil.isSet(errorCode)) {
				errorMessage = errorMessage.substring(0, errorMessage.lastIndexOf(errorCode + ",") + 3);
				if(errorMessage.charAt(0) == '[') {
					errorMessage += "]";
				}
				throw new VelnonexException("InternalPluginError", errorMessage, PLUGIN_NAME);
			}
			throw new VelnonexException("InternalPluginError", e, PLUGIN_NAME);
		} catch (IOException e) {
			Tracer.warn("createContext()", e);
			LdapThreadLocalSSLFactory.removeLocalSSLFactory();
			throw new VelnonexException("InternalPluginError", e, PLUGIN_NAME);
		}finally{
			LdapThreadLocalSSLFactory.removeLocalSSLFactory();
		}
	}

	/**
	 * This method checks if there is a predefined error code present in the given error message 
	 * example , if there is an error message 'LDAP: error code 49 - ERROR_52eInvalid credentials'             
	 * 
	 * @param errMsg - String - error message 
	 * @return String - errorCode 
	 */
	private String isErrorCodePresent(String errMsg) {
		// Codes are tested in array order and the first one contained anywhere in the text wins,
		// also inside a longer token. Returns "" when none matches or the message is empty, and
		// callers test the result with StringUtil.isSet.
		String errorCode = "";
		if(StringUtil.isSet(errMsg)) {
			String[] errorCodes = { "525", "52e", "52f", "530", "531", "532", "533", "568", "701", "773", "775" };
			for(String errCode : errorCodes) {
				if(errMsg.contains(errCode)) {
					errorCode = errCode;
					return errorCode;
				}
			}
		}
		return errorCode;
	}

	private BatchResponse parseAsBatchResponse(Document inputMessage) throws VelnonexException {
		// A null document is treated as "not a batch response" rather than as an error.
		if (inputMessage == null) {
			return null;
		}
		return LDAPObjectFactory.getBatchResponse(inputMessage);
	}

	private BatchRequest parseAsBatchRequest(Document inputMessage) throws VelnonexException {
		if (inputMessage == null) {
			return null;
		}
		// Changes the instance-wide control encoding. This must happen before processBatchRequest,
		// which process ensures by calling this first.
		if(StringUtil.isSet(inputMessage.getXMLEncoding())) {
			this.encoding = inputMessage.getXMLEncoding();
		}
		
		return LDAPObjectFactory.getBatchRequest(inputMessage);
	}

	/**
	 * Runs the messages strictly in list order; responses are appended in the same order.
	 */
	protected BatchResponse processBatchRequest(BatchRequest request, InitialLdapContext context) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processBatchRequest()");
		}

		if (request == null) {
			throw new VelnonexException("Batch request is NULL!");
		}

		List<DsmlMessage> requests = request.getBatchRequests();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processBatchRequest(): request count=" + requests.size());
		}
		// All messages use this context. Only an AuthRequest at index 0 can replace it.
		InitialLdapContext newContext = context;
		BatchResponse response = new BatchResponse();
		response.setRequestID(request.getRequestID());
		// Messages run in order and their responses keep that order. An VelnonexException from any
		// message ends the whole batch, while operations already sent to the server stay applied.
		for (int i = 0; i < requests.size(); i++) {
			DsmlMessage dsmlMessage = requests.get(i);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("processBatchRequest(): process request=" + dsmlMessage.getClass().getCanonicalName());
			}
			// An AuthRequest at any other position falls through to processDSMLMessage, which
			// throws "Unable to process request in this position!" and ends the batch. A
			// successful AuthRequest adds nothing to the response; on failure processAuthRequest
			// appends the error result itself.
			if(i==0 && dsmlMessage instanceof AuthRequest) {
				newContext = processAuthRequest((AuthRequest) dsmlMessage, context, response);
			} else {
				JAXBElement<?> result = processDSMLMessage(dsmlMessage, newContext);
				response.getBatchResponses().add(result);
			}
		}
		return response;
	}

	/**
	 * Hands the message to the handler for its type and wraps the result in the JAXB element that
	 * names the response kind, e.g. an AddRequest becomes an addResponse.
	 */
	private JAXBElement<?> processDSMLMessage(DsmlMessage dsmlMessage, InitialLdapContext context) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processDSMLMessage()");
		}

		LDAPResult result = null;
		ExtendedResponse extendedResponse = null;
		SearchResponse searchResponse = null;

		if (dsmlMessage instanceof AbandonRequest) {
			// processAbandonRequest always throws, so an AbandonRequest ends the batch.
			result = processAbandonRequest((AbandonRequest) dsmlMessage, context);
		} else if (dsmlMessage instanceof AddRequest) {
			result = processAddRequest((AddRequest) dsmlMessage, context);
			return objectFactory.createBatchResponseAddResponse(result);

		} else if (dsmlMessage instanceof CompareRequest) {
			result = processCompareRequest((CompareRequest) dsmlMessage, context);
			return objectFactory.createBatchResponseCompareResponse(result);

		} else if (dsmlMessage instanceof DelRequest) {
			result = processDelRequest((DelRequest) dsmlMessage, context);
			return objectFactory.createBatchResponseDelResponse(result);

		} else if (dsmlMessage instanceof ExtendedRequest) {
			extendedResponse = processExtendedRequest((ExtendedRequest) dsmlMessage, context);
			return objectFactory.createBatchResponseExtendedResponse(extendedResponse);

		} else if (dsmlMessage instanceof ModifyDNRequest) {
			result = processModifyDNRequest((ModifyDNRequest) dsmlMessage, context);
			return objectFactory.createBatchResponseModDNResponse(result);

		} else if (dsmlMessage instanceof ModifyRequest) {
			result = processModifyRequest((ModifyRequest) dsmlMessage, context);
			return objectFactory.createBatchResponseModifyResponse(result);

		} else if (dsmlMessage instanceof SearchRequest) {
			searchResponse = processSearchRequest((SearchRequest) dsmlMessage, context);
			return objectFactory.createBatchResponseSearchResponse(searchResponse);
		}
		// Reached for any message type not listed above, including an AuthRequest that is not
		// first.
		throw new VelnonexException("Unable to process request in this position!", dsmlMessage.toString());
	}

	/**
	 * Abandon is not supported, so this method always throws.
	 */
	private LDAPResult processAbandonRequest(AbandonRequest abandonRequest, InitialLdapContext context) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processAbandonRequest()");
		}
		throw new VelnonexException("AbandonRequest is not supported!");
	}

	/**
	 * Creates an entry through bind with a null object, so the entry gets only the given
	 * attributes. Failures become an error result instead of an exception, and the batch goes on.
	 */
	protected LDAPResult processAddRequest(AddRequest addRequest, InitialLdapContext context) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processAddRequest()");
		}
		String dnString = addRequest.getDn();
		List<DsmlAttr> attributes = addRequest.getAttr();
		List<Control> controls = addRequest.getControl();

		// set the controls on the context
		setControlsOnContext(controls, context);

		LDAPResult addResponse = objectFactory.createLDAPResult();
		// The matched DN is the request DN whether or not the add succeeds.
		addResponse.setMatchedDN(dnString);
		addResponse.setRequestID(addRequest.getRequestID());

		try {
			BasicAttributes basicAttributes = getBasicAttributes(attributes);
			context.bind(dnString, null, basicAttributes);

			addResponse.setResultCode(getResultCodeSuccess());
		} catch (NamingException e) {
			Tracer.warn("Error processing AddRequest!", e);
			addResponse.setErrorMessage(LDAPUtil.escapeXml(e.getMessage()));
			addResponse.setResultCode(getErrorResultCode(e));
		}
		return addResponse;
	}

	/**
	 * Removes the request controls of the previous request on the same connection, so a StartTLS
	 * negotiated on it stays in place; a failure is ignored, as the new controls replace the old
	 * ones anyway.
	 */
	private void resetContextControls(InitialLdapContext context) {
		try {
			context.setRequestControls(null);
		} catch (NamingException e) {
			// ignore this exception
		}
	}

	/**
	 * Opens a second connection whose environment is taken from the current context with only the
	 * principal replaced; URL, credentials and authentication type are reused. On success the
	 * result object built here is dropped and the new context is returned for the rest of the
	 * batch.
	 */
	private InitialLdapContext processAuthRequest(AuthRequest authRequest, InitialLdapContext context, BatchResponse response) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processAuthRequest()");
		}

		LDAPResult authResponse = objectFactory.createLDAPResult();
		authResponse.setRequestID(authRequest.getRequestID());
		try {
			@SuppressWarnings("unchecked")
			Hashtable<Object, Object> env = (Hashtable<Object, Object>) context.getEnvironment();
			String principal = authRequest.getPrincipal();
			env.put(Context.SECURITY_PRINCIPAL, principal);
			// The connect and bind for the new principal happen in this constructor. A failure is
			// caught below and the batch continues on the original context.
			InitialLdapContext newContext = new InitialLdapContext(env, null);
			List<Control> control = authRequest.getControl();
			setControlsOnContext(control, newContext);
			authResponse.setResultCode(getResultCodeSuccess());
			return newContext;
		} catch (NamingException e) {
			Tracer.warn("Error processing AuthRequest!", e);
			authResponse.setErrorMessage(LDAPUtil.escapeXml(e.getMessage()));
			authResponse.setResultCode(getErrorResultCode(e));
			JAXBElement<?> result = objectFactory.createBatchResponseAuthResponse(authResponse);
			response.getBatchResponses().add(result);
			return context;
		}
	}

	/**
	 * A compare is done as a base-object search with an equality filter that asks for no
	 * attributes. A match therefore returns exactly the entry itself, without attribute data.
	 */
	private LDAPResult processCompareRequest(CompareRequest compareRequest, InitialLdapContext context) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processCompareRequest()");
		}

		List<Control> controls = compareRequest.getControl();

		// set the controls on the context
		setControlsOnContext(controls, context);

		String dnString = compareRequest.getDn();
		AttributeValueAssertion assertion = compareRequest.getAssertion();
		String assertionName = assertion.getName();
		String assertionValue = assertion.getValue();

		// Example: name "cn" and value "a*b" give "(cn=a\2ab)". Escaping keeps "*" from turning
		// the comparison into a substring match.
		String filter = "(" + assertionName + "=" + escapeFilterValue(assertionValue) + ")";
		SearchControls ctls = new SearchControls();
		// An empty array asks for no attributes. A null array would return all of them, and the
		// hasAttributes check below would then always fail.
		ctls.setReturningAttributes(new String[] { });
		ctls.setSearchScope(SearchControls.OBJECT_SCOPE);

		LDAPResult compareResponse = objectFactory.createLDAPResult();
		compareResponse.setMatchedDN(dnString);
		compareResponse.setRequestID(compareRequest.getRequestID());
		NamingEnumeration<SearchResult> answer = null;
		try {
			answer = context.search(dnString, filter, ctls);
			int cnt = 0;
			boolean hasEmptyName = false;
			boolean hasAttributes = false;
			// Counts every result so that more than one makes the compare false, but only the
			// first result is inspected.
			while (answer.hasMoreElements()) {
				if (cnt == 0) {
					SearchResult searchResult = answer.nextElement();
					String resultName = searchResult.getName();
					hasEmptyName = StringUtil.isNotSet(resultName);

					Attributes attributes = searchResult.getAttributes();
					@SuppressWarnings("unchecked")
					boolean moreElements = attributes != null && ((NamingEnumeration<? extends Attribute>) attributes.getAll()).hasMoreElements();		
					hasAttributes = attributes != null && moreElements;
				}
				cnt++;
			}

			// the compared entry itself is the only result of the base object search
			boolean success = cnt == 1 && hasEmptyName && !hasAttributes;

			ResultCode resultCode = new ResultCode();
			if (success) {
				resultCode.setCode(LDAPResultCodeUtil.codeFromValue(LDAPResultCode.COMPARE_TRUE));
				resultCode.setDescr(LDAPResultCode.COMPARE_TRUE);
			} else {
				resultCode.setCode(LDAPResultCodeUtil.codeFromValue(LDAPResultCode.COMPARE_FALSE));
				resultCode.setDescr(LDAPResultCode.COMPARE_FALSE);
			}
			compareResponse.setResultCode(resultCode);		
		} catch (NamingException e) {
			Tracer.warn("Error processing CompareRequest!", e);
			compareResponse.setErrorMessage(LDAPUtil.escapeXml(e.getMessage()));
			compareResponse.setResultCode(getErrorResultCode(e));
		} finally {
			LDAPUtil.closeQuietly(answer);
		}
		return compareResponse;
	}

	// escapes the special characters of an LDAP filter value (RFC 4515)
	private String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Deletes the entry named by the DN. Failures become an error result and the batch goes on.
	 */
	private LDAPResult processDelRequest(DelRequest delRequest, InitialLdapContext context) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processDelRequest()");
		}

		List<Control> controls = delRequest.getControl();

		// set the controls on the context
		setControlsOnContext(controls, context);

		String dnString = delRequest.getDn();
		LDAPResult delResponse = objectFactory.createLDAPResult();
		delResponse.setMatchedDN(dnString);
		delResponse.setRequestID(delRequest.getRequestID());
		try {
			context.destroySubcontext(dnString);
			delResponse.setResultCode(getResultCodeSuccess());
		} catch (NamingException e) {
			Tracer.warn("Error processing DelRequest!", e);
			delResponse.setErrorMessage(LDAPUtil.escapeXml(e.getMessage()));
			delResponse.setResultCode(getErrorResultCode(e));
		}
		return delResponse;
	}

	/**
	 * The request value is cast to String and encoded with the server encoding, not the input
	 * document's encoding. The raw encoded response bytes from the server go into the DSML
	 * response.
	 */
	private ExtendedResponse processExtendedRequest(ExtendedRequest extendedRequest, InitialLdapContext context) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processExtendedRequest()");
		}

		List<Control> controls = extendedRequest.getControl();

		// set the controls on the context
		setControlsOnContext(controls, context);

		String requestName = extendedRequest.getRequestName();
		String requestValue = (String) extendedRequest.getRequestValue();

		ExtendedResponse extendedResponse = objectFactory.createExtendedResponse();
		extendedResponse.setRequestID(extendedRequest.getRequestID());
		try {
			javax.naming.ldap.ExtendedRequest request = new IBISExtendedRequest(requestName, requestValue.getBytes(ServerConfiguration.getServerEncoding()));
			javax.naming.ldap.ExtendedResponse response = context.extendedOperation(request);
			byte[] responseValue = response.getEncodedValue();

			extendedResponse.setResponse(responseValue);
			extendedResponse.setResultCode(getResultCodeSuccess());
		} catch (NamingException e) {
			Tracer.warn("Error processing ExtendedOperation!", e);
			extendedResponse.setErrorMessage(LDAPUtil.escapeXml(e.getMessage()));
			extendedResponse.setResultCode(getErrorResultCode(e));
		} catch (UnsupportedEncodingException e) {
			Tracer.warn("Error processing ExtendedOperation!", e);
			extendedResponse.setErrorMessage(LDAPUtil.escapeXml(e.getMessage()));
			// An encoding failure has no LDAP code, so the generic OTHER code is used.
			extendedResponse.setResultCode(getErrorResultCode());
		}
		return extendedResponse;
	}

	/**
	 * Renames through JNDI. The new full name is built from the new RDN plus either the given new
	 * superior or the current parent.
	 */
	private LDAPResult processModifyDNRequest(ModifyDNRequest modifyDNRequest, InitialLdapContext context) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processModifyDNRequest()");
		}

		List<Control> controls = modifyDNRequest.getControl();

		// set the controls on the context
		setControlsOnContext(controls, context);

		String dnString = modifyDNRequest.getDn();
		boolean deleteOldrdn = modifyDNRequest.isDeleteoldrdn();
		LDAPResult modifyDNResponse = objectFactory.createLDAPResult();
		modifyDNResponse.setMatchedDN(dnString);
		modifyDNResponse.setRequestID(modifyDNRequest.getRequestID());
		try {
			// Written only when the old RDN must be kept. When deleteoldrdn is true the
			// environment is left as it is.
			if (!deleteOldrdn) {
				context.addToEnvironment(ENVIRONMENT_KEY_DELETERDN, String.valueOf(deleteOldrdn));
			}
			String newrdnString = modifyDNRequest.getNewrdn();
			String newSuperior = modifyDNRequest.getNewSuperior();
			// The new name is the new RDN under the new superior: newrdn "cn=Bob" with
			// newSuperior "ou=people,dc=example,dc=com" gives
			// "cn=Bob,ou=people,dc=example,dc=com". Without a new superior the parent is kept.
			String newName = newrdnString;
			if (StringUtil.isSet(newSuperior)) {
				newName += "," + newSuperior;
			} else {
				// LdapName puts the leftmost RDN at the highest index. For "cn=Al,ou=people,dc=ex"
				// (size 3), remove(2) drops "cn=Al" and leaves the parent "ou=people,dc=ex". A DN
				// with a single RDN has no parent, so the new name is just the new RDN. An invalid
				// DN is caught below as a NamingException.
				LdapName parentName = new LdapName(dnString);
				if (parentName.size() > 1) {
					parentName.remove(parentName.size() - 1);
					newName += "," + parentName;
				}
			}
			context.rename(dnString, newName);
			modifyDNResponse.setResultCode(getResultCodeSuccess());
		} catch (NamingException e) {
			Tracer.warn("Error processing ModDNRequest!", e);
			modifyDNResponse.setErrorMessage(LDAPUtil.escapeXml(e.getMessage()));
			modifyDNResponse.setResultCode(getErrorResultCode(e));
		}
		return modifyDNResponse;
	}

	/**
	 * Builds every modification item before contacting the server. An unknown operation throws and
	 * ends the batch before this request sends anything.
	 */
	private LDAPResult processModifyRequest(ModifyRequest modifyRequest, InitialLdapContext context) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processModifyRequest()");
		}

		List<Control> controls = modifyRequest.getControl();

		// set the controls on the context
		setControlsOnContext(controls, context);

		String dnString = modifyRequest.getDn();
		List<DsmlModification> modifications = modifyRequest.getModification();
		List<ModificationItem> mods = new Vector<ModificationItem>(modifications.size());
		for (DsmlModification modification : modifications) {
			String modificationName = modification.getName();
			String operation = modification.getOperation();
			// Add creates one item per value, e.g. values ["a","b"] give two ADD items for the
			// same attribute.
			if (operation.equalsIgnoreCase(MODIFY_OPERATION_ADD)) {
				List<String> values = modification.getValue();
				for (String value : values) {
					mods.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(modificationName, value)));
				}
			} else if (operation.equalsIgnoreCase(MODIFY_OPERATION_DELETE)) {
				List<String> values = modification.getValue();
				// Delete with values removes just those values. Delete without values removes the
				// whole attribute.
				if(!values.isEmpty()) {
					for (String value : values) {
						mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(modificationName, value)));
					}
				} else {
					mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(modificationName)));
				}
			} else if (operation.equalsIgnoreCase(MODIFY_OPERATION_REPLACE)) {
				List<String> values = modification.getValue();
				// Replace sends one item holding all values. A replace with null or no values adds
				// no item at all.
				if (values != null && !values.isEmpty()) {
					Attribute multiValueAttribute = new BasicAttribute(modificationName, values.get(0));
					if (values.size() > 1) {
						for (int i = 1; i < values.size(); i++) {
							multiValueAttribute.add(values.get(i));
						}
					}
					mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, multiValueAttribute));
				}
			} else {
				throw new VelnonexException("Unsupported modify request operation!", operation);
			}
		}

		LDAPResult modifyResponse = objectFactory.createLDAPResult();
		modifyResponse.setMatchedDN(dnString);
		modifyResponse.setRequestID(modifyRequest.getRequestID());
		try {
			// All items go to the server in a single call, in list order.
			context.modifyAttributes(dnString, mods.toArray(new ModificationItem[mods.size()]));
			modifyResponse.setResultCode(getResultCodeSuccess());
		} catch (NamingException e) {
			Tracer.warn("Error processing ModifyRequest!", e);
			modifyResponse.setErrorMessage(LDAPUtil.escapeXml(e.getMessage()));
			modifyResponse.setResultCode(getErrorResultCode(e));
		}
		return modifyResponse;
	}

	/**
	 * processes a search request. If a page size is set, a paged search is
	 * done and the paging cookie is remembered for the next call.
	 * 
	 * @throws VelnonexException
	 */
	protected SearchResponse processSearchRequest(SearchRequest searchRequest, InitialLdapContext context) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processSearchRequest()");
		}
		List<Control> controls = searchRequest.getControl();

		// set the controls on the context
		setControlsOnContext(controls, context);

		String aliases = searchRequest.getDerefAliases();
		
		//evaluate the aliases and set them on the context
		setAliasesOnContext(aliases, context);

		boolean typesOnly = searchRequest.isTypesOnly();
		setTypesOnlyOnContext(typesOnly, context);
		
		
		String dnString = searchRequest.getDn();

		SearchResponse searchResponse = objectFactory.createSearchResponse();
		searchResponse.setRequestID(searchRequest.getRequestID());

		LDAPResult searchResult = new LDAPResult();
		searchResult.setMatchedDN(dnString);

		// String.valueOf turns a null page size into the text "null", which selects the unpaged
		// branch. Otherwise the text is parsed back into the page size.
		String pageSize = String.valueOf(searchRequest.getPageSize());
		NamingEnumeration<SearchResult> answer = null;

		// only when pageSize != null we like to do a page result search...
		if (!pageSize.equals("null")) {
			try {
				// using the created SearchControls object
				SearchControls cons = createSearchControls(searchRequest, context);

				LDAPSearchFilter filter = new LDAPSearchFilter(searchRequest.getFilter());

				// the paged search is done with the paged results control
				// set on the context
				NamingEnumeration<SearchResult> pageResult = null;

				// we have a cookie --> paged search
				if (cookie != null) {
					// used the retrieved cookie here to get the next results
					context.setRequestControls(new javax.naming.ldap.Control[] { new PagedResultsControl(Integer.parseInt(pageSize), false) });

					// remember the cookie that was sent to the server. To
					// assure that the request
					// with the cookie has been successful, we are about to
					// match the
					// received cookie with the sent one...
					byte[] cookieValue = null;

					// On the first pass cookieValue is null and the stored cookie is not, so at
					// least one page is always skipped.
					do {
						// doing the search
						pageResult = context.search(dnString, filter.toString(), cons);

						// if receivedCookie = sentCookie - the queried results
						// are in the pageResult-obj
						if (Arrays.equals(cookie, cookieValue)) {
							iteratePageResult(context, searchResponse, pageResult, dnString);
							break;
						} else {
							// skip the results of the pages already delivered
							while (pageResult.hasMoreElements()) {
								pageResult.next();
							}

							// getting the response control
							cookieValue = getPagingCookie(context.getResponseControls());

							// use the new cookie to send the next request
							context.setRequestControls(new javax.naming.ldap.Control[] { new PagedResultsControl(Integer.parseInt(pageSize), cookieValue, true) });
						}

						// the search result have been reached, the search is
						// completed if the cookie-value is null
					} while (cookieValue != null);
					// no page matched the stored cookie, so the next call starts a new paged search
					if (cookieValue == null) {
						cookie = null;
					}
				} else {
					// this block is for the paged search when a first search is
					// done and no cookie has been retrieved from the server
					context.setRequestControls(new javax.naming.ldap.Control[] { new PagedResultsControl(Integer.parseInt(pageSize), false) });

					pageResult = context.search(dnString, filter.toString(), cons);
					iteratePageResult(context, searchResponse, pageResult, dnString);
				}
				// Also set when the replay ran out of pages without a match, in which case no
				// entries are returned.
				searchResult.setResultCode(getResultCodeSuccess());
			} catch (NamingException | IOException e) {
				// reset the cookie, so the next call starts a new paged search
				cookie = null;
				// Unlike the unpaged branch, a failure here throws and so ends the whole batch
				// instead of returning an error result.
				throw new VelnonexException("Error in search Request", e);
			}
		} else {

			try {

				// using the created SearchControls object
				SearchControls cons = createSearchControls(searchRequest, context);

				LDAPSearchFilter filter = new LDAPSearchFilter(searchRequest.getFilter());
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("processSearchRequest(): using filter [" + filter + "]");
				}

				// doing the search
				answer = context.search(dnString, filter.toString(), cons);
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("processSearchRequest(): answer received.");
				}

				// collect the search result entries
				while (answer.hasMore()) {
					SearchResultEntry entry = new SearchResultEntry();
					SearchResult result = answer.next();
					entry.setDn(getResultDN(result, dnString));

					// The binary attribute list is read back from the context environment that
					// createSearchControls may have just updated.
					readAttributes(result.getAttributes(), entry, getBinaryVector(context));

					searchResponse.getSearchResultEntry().add(entry);
				}
				searchResult.setResultCode(getResultCodeSuccess());
			} catch (NamingException e) {
				Tracer.warn("Error processing SearchRequest!", e);
				// On failure no partial entries are returned; the response holds only the result
				// with its error.
				searchResponse.getSearchResultEntry().clear();
				searchResult.setErrorMessage(LDAPUtil.escapeXml(e.getMessage()));
				searchResult.setResultCode(getErrorResultCode(e));
			}finally{
				LDAPUtil.closeQuietly(answer);
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processSearchRequest(): add search result to response.");
		}
		// Both branches attach the final result as searchResultDone.
		searchResponse.setSearchResultDone(searchResult);
		return searchResponse;
	}

	/**
	 * Appends every entry of one page to the response and then stores the server's next-page
	 * cookie in the instance field.
	 */
	private void iteratePageResult(InitialLdapContext context, SearchResponse searchResponse, NamingEnumeration<SearchResult> pageResult, String dnString)
			throws NamingException {

		while (pageResult.hasMoreElements()) {
			SearchResultEntry entry = new SearchResultEntry();
			SearchResult result = pageResult.next();
			entry.setDn(getResultDN(result, dnString));

			readAttributes(result.getAttributes(), entry, getBinaryVector(context));

			searchResponse.getSearchResultEntry().add(entry);
		}

		// iterate the response ctrl array to get the paging ctrl, then get
		// the paging cookie from it and store here as class variable
		cookie = getPagingCookie(context.getResponseControls());
	}

	/**
	 * Returns the cookie of the first paged results response control, or null when there is none.
	 */
	private byte[] getPagingCookie(javax.naming.ldap.Control[] controls) {
		// iterate the response ctrl array to get the paging ctrl, then get
		// the cookie from it
		if (controls != null) {
			for (javax.naming.ldap.Control control : controls) {
				if (control instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl pagedResponse = (PagedResultsResponseControl) control;
					return pagedResponse.getCookie();
				}
			}
		} else {
			Tracer.log("No paged result control was sent from the server");
		}

		return null;
	}

	/**
	 * Relative names are joined to the search base: "cn=Al" under "ou=people,dc=ex" gives
	 * "cn=Al,ou=people,dc=ex". An empty name, the base entry itself, gives the base. A name that
	 * is not relative is returned as it stands, and a null result gives the base.
	 */
	private String getResultDN(SearchResult result, String dnString) {
		if (result != null) {
			if (result.isRelative()) {
				return StringUtil.isSet(result.getName()) ? result.getName() + "," + dnString : dnString;
			} else {
				return result.getName();
			}
		}
		return dnString;
	}

	/**
	 * Splits the environment value on spaces, e.g. "photo cert" gives two IDs. Returns an empty
	 * list when the key is unset, is not a String, or cannot be read.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getBinaryVector(InitialLdapContext context) {
		try {
			Object binaryAttributes = context.getEnvironment().get(ENVIRONMENT_KEY_BINARYATTRIBUTES);
			if (binaryAttributes instanceof String) {
				return  StringUtil.explode(" ", (String)binaryAttributes);
			}
		} catch (NamingException e) {
			// ignore binary attributes
		}
		return new Vector<String>(0);
	}

	/**
	 * A failure is only logged, and the search then runs with whatever typesOnly value the
	 * environment already had.
	 */
	private void setTypesOnlyOnContext(boolean typesOnly,
			InitialLdapContext context) {
		// the typesOnly option is a way to conceal the attribute values and
		// only as
		// for the attribute types of the entries to be searched
		try {
			context.addToEnvironment(ENVIRONMENT_KEY_TYPESONLY, String
					.valueOf(typesOnly));
		} catch (NamingException e) {
			Tracer.warn("setTypesOnlyOnContext()", e);
		}
	}

	/**
	 * An empty value leaves the environment unchanged, so a value set by an earlier search in the
	 * batch stays in effect.
	 */
	private void setAliasesOnContext(String aliases, InitialLdapContext context) {
		// if no option has been selected - finish
		if (StringUtil.isNotSet(aliases)) {
			return;
		}
		// setting the derefAliases Property on the Context
		try {
			context.addToEnvironment(ENVIRONMENT_KEY_DEREFALIASES,
					getLDAPAlias(aliases));
		} catch (NamingException e) {
			Tracer.warn("setAliasesOnContext()", e);
		}
	}

	// setting the correct alias value for the context
	private String getLDAPAlias(String aliases) {
		if (StringUtil.isSet(aliases)) {
			if (aliases.equals("neverDerefAliases")) {
				return ALIAS_NEVER;
			} else if (aliases.equals("derefInSearching")) {
				return ALIAS_SEARCHING;
			} else if (aliases.equals("derefFindingBaseObj")) {
				return ALIAS_FINDING;
			} else if (aliases.equals("derefAlways")) {
				return ALIAS_ALWAYS;
			}
		}
		// return default value
		return ALIAS_NEVER;
	}

	/**
	 * Builds search controls from the request. An invalid scope throws; binary attribute types are
	 * registered on the context as a side effect.
	 */
	@SuppressWarnings("unchecked")
	private SearchControls createSearchControls(SearchRequest searchRequest, InitialLdapContext context) throws VelnonexException {
		SearchControls cons = new SearchControls();

		cons.setCountLimit(searchRequest.getSizeLimit());
		// The DSML time limit is in seconds and JNDI expects milliseconds, so 5 becomes 5000. A
		// limit of 0 means no limit in JNDI, for both time and count.
		cons.setTimeLimit((int) (searchRequest.getTimeLimit() * 1000));

		String scope = searchRequest.getScope();
		// Without a scope, the SearchControls default, one-level scope, is kept. Scope names are
		// compared case-insensitively.
		if (StringUtil.isSet(scope)) {
			// scope is an optional attribute
			if (scope.equalsIgnoreCase("baseObject")) {
				cons.setSearchScope(SearchControls.OBJECT_SCOPE);
			} else if (scope.equalsIgnoreCase("singleLevel")) {
				cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			} else if (scope.equalsIgnoreCase("wholeSubtree")) {
				cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
			} else {
				throw new VelnonexException("Search request defined out of scope!", scope);
			}
		}
		AttributeDescriptions attributeDescriptions = searchRequest.getAttributes();
		if (attributeDescriptions != null) {
			Vector<String> binaryVector = new Vector<String>();
			List<AttributeDescription> attributeList = attributeDescriptions.getAttribute();
			List<String> returningAttributeList = new Vector<String>(attributeList.size());
			for (AttributeDescription attribute : attributeList) {
				String attributeName = attribute.getName();
				String attributeType = attribute.getType();
				returningAttributeList.add(attributeName);
				if (isBinaryAttributeType(attributeType)) {
					binaryVector.add(attributeName);
				}
			}
			// An empty attribute list keeps the default null returning attributes, so all
			// attributes are returned.
			if (!returningAttributeList.isEmpty()) {
				cons.setReturningAttributes(returningAttributeList.toArray(new String[returningAttributeList.size()]));
			}
			if (!binaryVector.isEmpty()) {
				try {
					// Replaces any earlier binary list on the context with the IDs of this
					// request's binary-typed attributes.
					context.addToEnvironment(ENVIRONMENT_KEY_BINARYATTRIBUTES, StringUtil.implode(" ", binaryVector));
				} catch (NamingException e) {
					Tracer.warn("createSearchControls()", e);
				}
			}
		}

		return cons;
	}

	private boolean isBinaryAttributeType(String attributeType) {
		if (StringUtil.isSet(attributeType)) {
			// there is no binary type in the dsml specification!
			// "binary" is just a workaround.
			// ("xs:binary" would be closer to the real type 'base64Binary' in
			// the
			// dsml specification.)
			return attributeType.equalsIgnoreCase("binary") || attributeType.equalsIgnoreCase("xs:binary") || attributeType.equalsIgnoreCase("xsd:binary");
		}
		return false;
	}

	/**
	 * Attributes whose ID is in the binary list, matched case-sensitively, contribute only their
	 * first value, cast to byte[] and base64-encoded. Every other attribute contributes all its
	 * values through readAttribute. A NamingException stops the loop and keeps the attributes read
	 * so far.
	 */
	@SuppressWarnings("unchecked")
	private void readAttributes(Attributes attributes,
			SearchResultEntry searchResultEntry, List<String> binaryVector) {
		try {
			NamingEnumeration<Attribute> ae = (NamingEnumeration<Attribute>) attributes.getAll();
			while (ae.hasMore()) {
				Attribute attr = ae.next();
				DsmlAttr resultAttribute = new DsmlAttr();
				String attrID = attr.getID();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("readAttributes(): attr id="+attrID);
				}
				resultAttribute.setName(attrID);
				if (binaryVector.contains(attrID)) {
					String value = encodeBase64Binary((byte[])attr.get());
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("processSearchRequest(): "+attrID+": "+value);
					}
					resultAttribute.getValue().add(LDAPUtil.escapeXml(value));
				} else {
					readAttribute(attr, resultAttribute);
				}
				searchResultEntry.getAttr().add(resultAttribute);
			}
		} catch (NamingException e) {
			Tracer.warn("readAttributes()", e);
		}
	}

	/**
	 * Turns each value into text: strings as they are, byte arrays as base64, anything else
	 * through toString.
	 */
	@SuppressWarnings("unchecked")
	private void readAttribute(Attribute attribute, DsmlAttr resultAttribute) {
		try {
			NamingEnumeration<Object> ae = (NamingEnumeration<Object>) attribute.getAll();
			while (ae.hasMore()) {
				Object attributeValue = ae.next();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("readAttribute(): attr value class=["+attributeValue.getClass().getCanonicalName()+"]");
				}
				String value;
				if (attributeValue instanceof String) {
					value = (String) attributeValue;
				} else if (attributeValue instanceof byte[]) {
					// better base 64 encode binary values
					value = encodeBase64Binary((byte[])attributeValue);
				} else {
					value = attributeValue.toString();
				}
				// A value that does not survive being written as element text and parsed again is
				// replaced by the base64 form of its UTF-8 bytes.
				if (!isWellformedXML(value)) {
					// avoid non-well-formed XML values
					try {
						value = encodeBase64Binary(value.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						value = "";
					}
				}
				// escape existing XML characters for CDATA
				value = LDAPUtil.escapeXml(value);
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("readAttribute(): attr value=["+value+"]");
				}
				resultAttribute.getValue().add(value);
			}
		} catch (NamingException e) {
			Tracer.warn("readAttribute()", e);
		}
	}

	/**
	 * Decodes the bytes from Encoder.encode as US-ASCII, falling back to the platform charset only
	 * if US-ASCII is unavailable.
	 */
	private String encodeBase64Binary(byte[] binaryAttributeValue) {
		byte[] base64Binary = Encoder.encode(binaryAttributeValue);
		try {
			return new String(base64Binary, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			Tracer.error("encodeBase64Binary()", e);
		}
		return new String(base64Binary);
	}

	/**
	 * Wraps the value as the text of a "test" element, serializes it and parses the result with
	 * XmlUtil. Only a VelnonexException from that parse counts as not well-formed.
	 */
	private boolean isWellformedXML(String value) {
		try {
			Element root = DocumentHelper.createElement("test");
			root.setText(value);
			String xml = root.asXML();
			XmlUtil.getDocument(new StringReader(xml));
		} catch (VelnonexException e) {
			return false;
		}
		return true;
	}

	/**
	 * Attribute IDs are case-insensitive here. Two DsmlAttr entries with the same name, e.g.
	 * "mail" and "MAIL", leave only the later one, because put replaces. An attribute without
	 * values is added with no values.
	 */
	private BasicAttributes getBasicAttributes(List<DsmlAttr> attributes) {
		BasicAttributes basicAttributes = new BasicAttributes(true);
		for (DsmlAttr attribute : attributes) {
			BasicAttribute basicAttribute = new BasicAttribute(attribute.getName());
			List<String> attrValues = attribute.getValue();
			for (String attrValue : attrValues) {
				basicAttribute.add(attrValue);
			}
			basicAttributes.put(basicAttribute);
		}
		return basicAttributes;
	}

	/**
	 * Every handler calls this first, so each message's controls replace the previous message's,
	 * including a paged results control left by an earlier search. An empty control list clears
	 * all request controls.
	 */
	private void setControlsOnContext(List<Control> controls,
			InitialLdapContext context) {
		// must remove the old controls before
		resetContextControls(context);

		List<javax.naming.ldap.Control> requestControls = convertToLDAPControlList(controls);
		try {
			context.setRequestControls(requestControls.toArray(new javax.naming.ldap.Control[requestControls.size()]));
		} catch (NamingException e) {
			Tracer.warn("setControlsOnContext()", e);
		}
	}

	/**
	 * Control values are turned into bytes with the instance encoding field. If that encoding is
	 * unsupported, the whole list is replaced by an empty one, so the request is sent without
	 * controls.
	 */
	private List<javax.naming.ldap.Control> convertToLDAPControlList(
			List<Control> controls) {
		try {
			List<javax.naming.ldap.Control> requestControls = new Vector<javax.naming.ldap.Control>(
					controls.size());
			for (Control control : controls) {
				String controlValue = (String) control.getControlValue();
				String controlType = control.getType();
				boolean criticality = control.isCriticality();
				BasicControl ctrl = new BasicControl(controlType, criticality,
						controlValue == null ? null : controlValue.getBytes(encoding));
				requestControls.add(ctrl);
			}
			return requestControls;
		} catch (UnsupportedEncodingException e) {
			Tracer.warn("createLDAPControlList()", e);
		}
		return new Vector<javax.naming.ldap.Control>(0);
	}

	/**
	 * The numeric code and its description both come from the same LDAPResultCode that LDAPUtil
	 * extracts from the exception.
	 */
	private ResultCode getErrorResultCode(Exception e) {
		LDAPResultCode code = LDAPUtil.extractErrorCode(e);
		ResultCode resultCode = objectFactory.createResultCode();
		resultCode.setCode(LDAPResultCodeUtil.codeFromValue(code));
		resultCode.setDescr(code);
		return resultCode;
	}

	/**
	 * Used for failures that carry no LDAP error, such as an unsupported encoding.
	 */
	private ResultCode getErrorResultCode() {
		ResultCode resultCode = objectFactory.createResultCode();
		resultCode.setCode(LDAPResultCodeUtil.codeFromValue(LDAPResultCode.OTHER));
		resultCode.setDescr(LDAPResultCode.OTHER);
		return resultCode;
	}

	private ResultCode getResultCodeSuccess() {
		ResultCode resultCode = objectFactory.createResultCode();
		resultCode.setCode(LDAPResultCodeUtil.codeFromValue(LDAPResultCode.SUCCESS));
		resultCode.setDescr(LDAPResultCode.SUCCESS);
		return resultCode;
	}

	/**
	 * Declared last, but field initializers run at construction, so it is ready before any method
	 * is called.
	 */
	private final ObjectFactory objectFactory = new ObjectFactory();

}
