/*
 * Exposes one configured module as a Restlet endpoint that turns each HTTP request into a workflow
 * run and turns the workflow's properties and output back into an HTTP response. The constructor
 * fixes the allowed methods from the module properties. handle then filters by method, answers
 * CORS preflight and WADL OPTIONS requests itself, and otherwise fills an IBISPropertyHandler with
 * request data and default response settings. It runs the workflow synchronously or asynchronously
 * through a single static executor shared by every instance. Finally, setResponseAttributes maps
 * the status, headers and output bytes held in those properties onto the Restlet Response.
 */
package com.velnonex.ibis.plugins.rest.listener;

import com.velnonex.ibis.authentication.openid.OpenIDAuthenticationHelper;
import com.velnonex.ibis.plugins.rest.RESTConnectorHelper;
import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.AuthenticationInfo;
import org.restlet.data.CacheDirective;
import org.restlet.data.CharacterSet;
import org.restlet.data.CookieSetting;
import org.restlet.data.Encoding;
import org.restlet.data.Form;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.data.Warning;
import org.restlet.engine.application.EncodeRepresentation;
import org.restlet.engine.header.CacheDirectiveReader;
import org.restlet.engine.header.ContentType;
import org.restlet.engine.header.CookieSettingReader;
import org.restlet.engine.header.DimensionReader;
import org.restlet.engine.header.DispositionReader;
import org.restlet.engine.header.HeaderReader;
import org.restlet.engine.header.LanguageReader;
import org.restlet.engine.header.WarningReader;
import org.restlet.engine.security.AuthenticatorUtils;
import org.restlet.engine.util.DateUtils;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.MethodInfo;
import org.restlet.ext.wadl.RepresentationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.ResponseInfo;
import org.restlet.ext.wadl.WadlDescribable;
import org.restlet.ext.wadl.WadlRepresentation;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.util.Series;

public class RESTConnectorRestlet extends Restlet implements WadlDescribable {

	/**
	 * One tracer shared by all instances; debug output is guarded with isDebugEnabled where
	 * building the message is costly.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(RESTConnectorRestlet.class);

	private final String moduleName;
	private final String moduleComment;
	private final String workflowName;
	private final String userName;
	private final RESTConnectorProperties moduleProperties;
	/**
	 * Methods accepted by handle, filled once in the constructor from the comma-separated
	 * AllowedMethods property; also the source of the WADL method list and of the Allow header
	 * sent with 405 answers.
	 */
	private final Set<Method> allowedMethods = new HashSet<Method>();
	/**
	 * Candidate representation variants, filled once in the constructor with text/xml first and
	 * then any media type.
	 */
	private final List<Variant> variants = new ArrayList<Variant>();

	/**
	 * Static, so a single executor serves every module endpoint; setWorkflowExecutor replaces it
	 * for all instances at once.
	 */
	private static RESTListenerWorkflowExecutor workflowExecutor = new RESTListenerWorkflowExecutor();

	/**
	 * All collaborators are fixed here; the two init calls must run after moduleProperties is
	 * assigned because initAllowedMethods reads it.
	 */
	public RESTConnectorRestlet(String moduleName, String moduleComment,
			String workflowName, String userName, RESTConnectorProperties moduleProperties) {
		super();
		this.moduleName = moduleName;
		this.moduleComment = moduleComment;
		this.workflowName = workflowName;
		this.userName = userName;
		this.moduleProperties = moduleProperties;
		initAllowedMethods();
		initVariants();

	}

	/**
	 * Splits AllowedMethods at commas with whitespace trimmed, so "GET, POST" yields GET and POST;
	 * if the resulting set is empty, handle answers every request with 405.
	 */
	private void initAllowedMethods() {
		List<String> allowedMethodNamesList = StringUtil.explodeWithTrim(",", moduleProperties.getProperty("AllowedMethods", ""));
		for (String methodName : allowedMethodNamesList) {
			// Method.valueOf maps the name to a Restlet Method, so names must match the HTTP
			// spelling, for example "GET" rather than "get".
			allowedMethods.add(Method.valueOf(methodName));
		}
	}

	private void initVariants() {
		this.variants.add(new Variant(MediaType.TEXT_XML));
		this.variants.add(new Variant(MediaType.ALL));
	}

	public RESTConnectorProperties getModuleProperties() {
		return this.moduleProperties;
	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug(RESTConnectorsApplication.getRequestDebugInfo(request, false));
		}

		// Methods outside the configured set get 405 together with the Allow list, and no workflow
		// is started.
		if (!this.allowedMethods.contains(request.getMethod())) {
			Tracer.debug("Method " + request.getMethod().getName() + " not allowed");
			response.setAllowedMethods(allowedMethods);
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return;
		}

		// A preflight is an OPTIONS request while UseCORS is on; with UseCORS off, OPTIONS falls
		// through to the WADL branch below.
		boolean preFlightRequest = Method.OPTIONS.equals(request.getMethod()) && moduleProperties.getBoolProperty("UseCORS");
		if (preFlightRequest) {

			// cors.origins holds a list of strings; the cast relies on the property being stored
			// that way.
			List<String> allowedOrigins = (List<String>) moduleProperties.get("cors.origins").getValue();
			StringJoiner allowedOriginsStr = new StringJoiner(", ");
			allowedOrigins.forEach(allowedOriginsStr::add);
			String origin = request.getHeaders().getFirstValue("Origin", true);

			// The origin passes when the list contains "*" or contains the exact Origin value; a
			// missing Origin header passes only with "*". A rejected origin returns without adding
			// any CORS headers.
			if ((origin == null && !allowedOrigins.contains("*")) || (!allowedOrigins.contains("*") && !allowedOrigins.contains(origin))) {
				Tracer.debug("Origin " + origin + " not allowed for CORS request");
				return;
			} else {
				IBISProperty methodsProperty = moduleProperties.get("cors.methods");
				List<String> methodsList = (List<String>) methodsProperty.getValue();
				StringJoiner allowedMethodsStr = new StringJoiner(", ");
				methodsList.forEach(allowedMethodsStr::add);
				IBISProperty headersProperty = moduleProperties.get("cors.headers");
				List<String> headersList = (List<String>) headersProperty.getValue();
				Boolean allowCredentialsProperty = moduleProperties.getBoolProperty("cors.credentials");
				long maxAgeproperty = moduleProperties.getLongProperty("cors.maxage", 600);

				Set<Method> allowedMethodsSet = new HashSet<>();
				// Only the six listed method names are recognised, and matching is exact, so "get"
				// or unknown names are silently dropped from the allow set.
				for (String method : methodsList) {
					if (method.equals(Method.GET.getName())) {
						allowedMethodsSet.add(Method.GET);
					} else if (method.equals(Method.POST.getName())) {
						allowedMethodsSet.add(Method.POST);
					} else if (method.equals(Method.PUT.getName())) {
						allowedMethodsSet.add(Method.PUT);
					} else if (method.equals(Method.OPTIONS.getName())) {
						allowedMethodsSet.add(Method.OPTIONS);
					} else if (method.equals(Method.DELETE.getName())) {
						allowedMethodsSet.add(Method.DELETE);
					} else if (method.equals(Method.PATCH.getName())) {
						allowedMethodsSet.add(Method.PATCH);
					}
				}

				response.setAccessControlAllowMethods(allowedMethodsSet);
				// With "*" configured the wildcard itself is echoed; otherwise the request's own
				// origin is echoed, which the check above has proved to be in the list.
				if (allowedOrigins.contains("*")) {
					response.setAccessControlAllowOrigin("*");
				} else {
					response.setAccessControlAllowOrigin(origin);
				}
				response.setAccessControlAllowHeaders(new HashSet<String>(headersList));
				response.setAccessControlAllowCredentials(allowCredentialsProperty);
				// cors.maxage defaults to 600 seconds when unset and is narrowed to int for the
				// Age header.
				response.setAge((int) maxAgeproperty);

				if (!response.isEntityAvailable()) {
					Tracer.error("error creating the WADL");
				}

				// A successful preflight always ends with 204 and never reaches the workflow.
				response.setStatus(Status.SUCCESS_NO_CONTENT);
				return;
			}
		}

		// Plain OPTIONS, or OPTIONS without CORS, returns the WADL description of this resource
		// with the Allow list and status 200.
		if (Method.OPTIONS.equals(request.getMethod())) {
			response.setAllowedMethods(allowedMethods);
			response.setEntity(wadlRepresent(request, response));
			response.setStatus(Status.SUCCESS_OK);

			if (response.isEntityAvailable()) {
				return;
			} else {
				Tracer.error("error creating the WADL");
			}
			return;
		}

		IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();
		// Request data must be written before the default response properties, because
		// writeDefaultResponseProperties reads the context id stored here.
		writeRequestInfoToProperties(request, workflowSystemProperties);

		String requestMethodName = request.getMethod().getName().toUpperCase();
		// The flag is looked up per method, for example "POST.StartWorkflowAsync", and defaults to
		// false.
		boolean invokeAsync = moduleProperties.getBoolProperty(requestMethodName + ".StartWorkflowAsync", false);

		//only write the default (not user-defined) response properties if we will NOT start the workflow asynchronously
		if (!invokeAsync) {
			writeDefaultResponseProperties(request, workflowSystemProperties);
		}

		// Stays null for asynchronous runs, which setResponseAttributes tolerates because no
		// entity is set in that case.
		byte[] workflowOutput = null;
		try {
			if (invokeAsync) {
				invokeWorkflowAsync(request, workflowSystemProperties);
			} else {
				workflowOutput = invokeWorkflow(request, workflowSystemProperties);
			}
		} catch (VelnonexException e) {
			// Any workflow failure becomes a 500 carrying the exception, with the default Server
			// agent, and skips all user-defined response handling.
			Tracer.error(e);
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
			response.getServerInfo().setAgent(RESTConnectorHelper.getDefaultAgentString());
			return;
		}

		// Entity rule: asynchronous runs never get a body; GET and DELETE always do; other methods
		// follow "<METHOD>.SetResponseEntity", default false. For example, POST without that
		// property returns no body even when the workflow produced output.
		boolean setResponseEntity = moduleProperties.getBoolProperty(requestMethodName + ".SetResponseEntity", false);
		if (invokeAsync) {
			setResponseEntity = false;
		} else if (request.getMethod().equals(Method.GET) || request.getMethod().equals(Method.DELETE)) {
			setResponseEntity = true;
		}

		setResponseAttributes(response, workflowOutput, workflowSystemProperties, invokeAsync, setResponseEntity);
		return;
	}

	/**
	 * Picks the variant the application prefers for this request; the cast assumes this Restlet is
	 * attached to a RESTConnectorsApplication.
	 */
	protected Representation wadlRepresent(Request request, Response response) {
		return wadlRepresent(((RESTConnectorsApplication) getApplication()).getPreferredWadlVariant(request), request, response);
	}

	public Representation wadlRepresent(Variant variant, Request request, Response response) {
		Representation result = null;

		if (variant != null) {
			ApplicationInfo applicationInfo = new ApplicationInfo();
			// Ensure that the base reference ends with a '/' character
			Reference ref = new Reference(request.getRootRef(), request.getResourceRef());
			String path = getURITemplate();
			Reference baseRef = ref.getBaseRef();
			if (!baseRef.toString().endsWith("/")) {
				baseRef = new Reference(baseRef.toString() + "/");
			}
			// the resource path is relative to the base reference
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			applicationInfo.getResources().setBaseRef(baseRef);

			List<ResourceInfo> resourceInfos = new ArrayList<ResourceInfo>();
			ResourceInfo resourceInfo = getResourceInfo();
			resourceInfo.setPath(path);
			resourceInfos.add(resourceInfo);

			applicationInfo.getResources().setResources(resourceInfos);

			if (MediaType.APPLICATION_WADL.equals(variant.getMediaType())) {
				result = new WadlRepresentation(applicationInfo);
			} else if (MediaType.TEXT_HTML.equals(variant.getMediaType())) {
				result = new WadlRepresentation(applicationInfo).getHtmlRepresentation();
			}
		}
		return result;
	}

	/**
	 * Blocks until the workflow finishes and returns its raw output bytes; the executor may also
	 * update workflowSystemProperties, which setResponseAttributes reads afterwards.
	 */
	protected byte[] invokeWorkflow(Request request, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
		byte[] workflowInput = getWorkflowInput(request);
		return workflowExecutor.execute(this.userName, this.workflowName, this.moduleName, workflowInput, workflowSystemProperties);
	}

	/**
	 * Hands off the same input and properties without waiting, so no output is available to the
	 * caller.
	 */
	protected void invokeWorkflowAsync(Request request, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
		byte[] workflowInput = getWorkflowInput(request);
		workflowExecutor.executeAsync(this.userName, this.workflowName, this.moduleName, workflowInput, workflowSystemProperties);
	}

	/**
	 * Produces the workflow input from the request entity, or an empty array when there is none.
	 * URL-encoded forms become a FormData/Param XML document, multipart bodies become the document
	 * built by RESTConnectorHelper using the configured charset (default UTF-8), and any other
	 * body is passed through as raw bytes. Read errors are logged and rethrown as
	 * VelnonexException, which handle turns into a 500.
	 */
	private byte[] getWorkflowInput(Request request) throws VelnonexException {
		byte[] workflowInput = new byte[0];
		if (request.isEntityAvailable()) {
			MediaType requestMediaType = request.getEntity().getMediaType();
			if (requestMediaType != null && requestMediaType.equals(MediaType.APPLICATION_WWW_FORM)) {
				// even if the request's media type is APPLICATION_WWW_FORM, the
				// request can have a query string (=RESTQuery)!
				Form requestContentAsForm = new Form(request.getEntity());
				Document formDataDocument = DocumentHelper.createDocument();
				formDataDocument.add(RESTConnectorHelper.formDataAsElement(requestContentAsForm, "FormData", "Param"));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				XmlUtil.documentToOutputStream(formDataDocument, baos);
				workflowInput = baos.toByteArray();
			} else if (requestMediaType != null && requestMediaType.equals(MediaType.MULTIPART_FORM_DATA, true)) {
				String encoding = this.moduleProperties.getProperty("EncodingForMultipartContentParsing", "UTF-8");
				Document formDataDocument = RESTConnectorHelper.parseMultipartFormDataAsDocument(request.getEntity(), encoding);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				XmlUtil.documentToOutputStream(formDataDocument, baos);
				workflowInput = baos.toByteArray();
			} else {
				try {
					ByteArrayOutputStream baos = IBISUtilsHandler.readStream(request.getEntity().getStream());
					workflowInput = baos.toByteArray();
				} catch (IOException e) {
					Tracer.error("Error reading request entity content", e);
					throw new VelnonexException("Error reading request entity content");
				}
			}
		}
		return workflowInput;
	}

	/*
	 * this method read out the values from the request and writes them to properties which can be handled as workflow input parameters
	 * (= system variables in VELNONEX workflow execution)
	 */
	private void writeRequestInfoToProperties(Request request, IBISPropertyHandler workflowSystemProperties) {

		// Every value produced here is stored under a "restConnector." prefix so workflows can
		// read it as a system variable.
		workflowSystemProperties.setProperty("restConnector.requestMethod", request.getMethod().getName());

		// The raw header series is copied into a RequestHeaders XML document; it is read again
		// further down for the context id header.
		Series httpHeadersSeries = (Series) request.getAttributes().get("org.restlet.http.headers");
		Document headersDocument = DocumentHelper.createDocument();
		headersDocument.add(RESTConnectorHelper.formDataAsElement(httpHeadersSeries, "RequestHeaders"));
		XMLDocumentProperty headersProperty = new XMLDocumentProperty("restConnector.requestHeaders", headersDocument);
		workflowSystemProperties.setProperty(headersProperty);

		/*
		 * this is the resource reference which is the path part of the originally requested URI, including query parameters
		 * 
		 * Example: if the an URI http://localhost:8182/ibis/ws/rest/rest_endpoint?e1=test&e2=%C3%A4 is used for testing, this will be the returned
		 * value:
		 * /rest_endpoint?e1=test&e2=ü
		 */
		Reference ref = new Reference(request.getRootRef(), request.getResourceRef());
		workflowSystemProperties.setProperty("restConnector.requestResourcePath", ref.getRemainingPart(true, false));

		/*
		 * request attributes not starting with "org.restlet." are the URI template parameters
		 */
		for (String attributeName : request.getAttributes().keySet()) {
			// Template parameters are URL-decoded before storage, so a segment value "a%20b"
			// reaches the workflow as "a b".
			if (!attributeName.startsWith("org.restlet.")) {
				String attributeValue = request.getAttributes().get(attributeName).toString();
				workflowSystemProperties.setProperty("restConnector.requestURITemplateParam." + attributeName, RESTConnectorHelper.decode(attributeValue));
			}
		}

		Document queryParamsDocument = DocumentHelper.createDocument();
		// Query parameters are stored as a QueryParams XML document with one Param element per
		// entry, built the same way as form input.
		queryParamsDocument.add(RESTConnectorHelper.formDataAsElement(request.getResourceRef().getQueryAsForm(), "QueryParams", "Param"));
		XMLDocumentProperty queryParamsProperty = new XMLDocumentProperty("restConnector.requestQueryParams", queryParamsDocument);
		workflowSystemProperties.setProperty(queryParamsProperty);

		workflowSystemProperties.setProperty("restConnector.clientAddress", request.getClientInfo().getAddress());

		/*
		 * read out authentication parameters
		 */
		String requestAuthUser = null;
		// The portal identity wins when it is enabled and a challenge response exists; otherwise,
		// with AuthUseProcessEngineUser on, the "user" query parameter is used. An empty result
		// stores nothing.
		if (moduleProperties.getBoolProperty("AuthUsePortal", false) && request.getChallengeResponse() != null) {
			requestAuthUser = request.getChallengeResponse().getIdentifier();
		} else if (moduleProperties.getBoolProperty("AuthUseProcessEngineUser", false)) {
			requestAuthUser = request.getResourceRef().getQueryAsForm().getFirstValue("user");
		}
		if (StringUtil.isSet(requestAuthUser)) {
			workflowSystemProperties.setProperty("restConnector.requestAuthUser", requestAuthUser);
		}

		// Only listener connectors pass identity on: with a challenge response and AuthUseOIDC an
		// access token is stored, otherwise the x-im-context-id header is stored if present.
		if (moduleProperties.getBoolProperty("ListenerConnector")) {
			if (request.getChallengeResponse() != null && moduleProperties.getBoolProperty("AuthUseOIDC")) {
				setRestConnectorAccessToken(request, workflowSystemProperties);
			} else {
				String contextID = httpHeadersSeries.getFirstValue("x-im-context-id");
				if (StringUtil.isSet(contextID)) {
					setContextID(contextID, workflowSystemProperties);
				}
			}

		}
	}

	/**
	 * A challenge whose scheme name is "HTTP_Bearer" is stored as the token unchanged; any other
	 * scheme's raw value is treated as encoded credentials and exchanged for a token.
	 */
	private void setRestConnectorAccessToken(Request request, IBISPropertyHandler workflowSystemProperties) {

		String rawValue = request.getChallengeResponse().getRawValue();

		if (request.getChallengeResponse().getScheme().getName().equals("HTTP_Bearer")) {
			workflowSystemProperties.setProperty("restConnector.accessToken", rawValue);
		} else {
			addTokenToWorkflowProperties(workflowSystemProperties, rawValue, moduleProperties.getProperty("keyCkoakJSONConfig"));
		}

	}

	/**
	 * Decodes the raw credential, splits it into user and password, and stores the token returned
	 * by the OpenID login under restConnector.accessToken.
	 */
	private void addTokenToWorkflowProperties(IBISPropertyHandler workflowSystemProperties, String rawValue, String configPath) {

		String decryptedValue = Encoder.decodeToString(rawValue);

		// split only at the first ':' so that passwords may contain ':'
		String[] credential = decryptedValue.split(":", 2);

		String token = OpenIDAuthenticationHelper.getTokenForLogin(credential[0], credential[1], null);

		workflowSystemProperties.setProperty("restConnector.accessToken", token);

	}

	/**
	 * Stores the context id under restConnector.requestAuthIMContextID, where
	 * writeDefaultResponseProperties picks it up for GET responses.
	 */
	private void setContextID(String contextID, IBISPropertyHandler workflowSystemProperties) {

		if (isNotEmpty(contextID) && workflowSystemProperties != null && moduleProperties != null) {
			workflowSystemProperties.setProperty("restConnector.requestAuthIMContextID", contextID);
		}

	}

	/**
	 * True only for a non-null string of length at least one; whitespace alone counts as not
	 * empty.
	 */
	private static boolean isNotEmpty(String str) {

		if (str != null && !str.isEmpty()) {
			return true;
		}

		return false;

	}

	/*
	 * this method reads the user-defined response properties (status code and response headers) from the module properties and writes them to
	 * workflow-system-properties which can be handled as workflow output parameters of a stateless process
	 */
	private void writeDefaultResponseProperties(Request request, IBISPropertyHandler workflowSystemProperties) {

		String requestMethodName = request.getMethod().getName().toUpperCase();
		int defaultStatusCode = Status.SUCCESS_OK.getCode();
		if ("POST".equals(requestMethodName)) {
			defaultStatusCode = Status.SUCCESS_CREATED.getCode();
		}

		String statusCodeProperty = moduleProperties.getProperty(requestMethodName + ".Response.StatusCode");
		if (statusCodeProperty != null) {
			defaultStatusCode = Integer.parseInt(statusCodeProperty);
		}

		workflowSystemProperties.setProperty("restConnector.responseStatusCode", defaultStatusCode);

		//the status description is set to the standard description of the status code
		workflowSystemProperties.setProperty("restConnector.responseStatusDescription", Status.valueOf(defaultStatusCode).getDescription());

		// Configured headers are written as ResponseHeaders child elements named after each
		// header, which setResponseAttributes later reads back through
		// getResponseHeadersFromHeaderVariable.
		Map<String, String> responseHeaders = moduleProperties.getResponseHeaders(requestMethodName);

		//we parse the response headers to an XML structure and write the XML herader structure to the workflow-property "restConnector.responseHeaders"
		Document headersDocument = DocumentHelper.createDocument();
		Element headersRootElement = headersDocument.addElement("ResponseHeaders");
		String requestContextID = workflowSystemProperties.getProperty("restConnector.requestAuthIMContextID");
		for (Map.Entry<String, String> headerEntry : responseHeaders.entrySet()) {
			Element headerElement = headersRootElement.addElement(headerEntry.getKey());
			// For GET, a configured x-im-context-id header is filled with the request's context id
			// instead of its configured text, echoing the caller's id.
			if ("GET".equals(requestMethodName) && "x-im-context-id".equals(headerEntry.getKey()) && isNotEmpty(requestContextID)) {
				headerElement.setText(requestContextID);
			} else {
				headerElement.setText(headerEntry.getValue());
			}
		}
		XMLDocumentProperty headersProperty = new XMLDocumentProperty("restConnector.responseHeaders", headersDocument);
		workflowSystemProperties.setProperty(headersProperty);

	}

	/**
	 * Applies the workflow's view of the response in a fixed order: status first, then collected
	 * header values, then the body, then the Server agent, then the remaining headers. The body
	 * must exist before the loop below because the entity headers are attached to it.
	 */
	protected void setResponseAttributes(Response response, byte[] workflowOutput, IBISPropertyHandler workflowSystemProperties, boolean asyncInvocation,
			boolean setResponseEntity) {
		Tracer.debug("setResponseAttributes()");

		/*
		 * check if the status code or the status description was overwritten
		 */
		int defaultStatusCode = (asyncInvocation) ? Status.SUCCESS_ACCEPTED.getCode() : Status.SUCCESS_OK.getCode();
		String responseStatusCode = workflowSystemProperties.getProperty("restConnector.responseStatusCode", defaultStatusCode);
		if (StringUtil.isSet(responseStatusCode)) {
			int statusCode = defaultStatusCode;
			try {
				// An unparsable code such as "abc" is logged and the default is kept.
				statusCode = Integer.valueOf(responseStatusCode);
			} catch (NumberFormatException e) {
				Tracer.warn("Illegal value for 'restConnector.responseStatusCode' property", e);
			}

			String statusDescription = workflowSystemProperties.getProperty("restConnector.responseStatusDescription");
			Status status = null;
			try {
				// A stored description produces a custom Status with that text; if building or
				// setting it throws, the plain status for the code is used instead.
				status = (statusDescription != null) ? new Status(statusCode, null, null, statusDescription, null) : Status.valueOf(statusCode);
				response.setStatus(status);
			} catch (Exception e) {
				Tracer.warn("Illegal value for 'restConnector.responseStatusDescription' property", e);
				response.setStatus(Status.valueOf(statusCode));
			}
		}

		//get header values from properties
		Map<String, String> headerValues = RESTConnectorProperties.getResponseHeadersFromHeaderVariable(workflowSystemProperties);
		IBISProperty[] props = workflowSystemProperties.getPropertyArray();
		int size = props.length;
		for (int i = 0; i < size; i++) {
			String tmpKey = props[i].getName();
			if (tmpKey.startsWith("restConnector.ResponseHeader.")) {
				String value = props[i].getStringValue();
				// 29 is the length of "restConnector.ResponseHeader.", so
				// "restConnector.ResponseHeader.ETag" gives the key "ETag".
				String key = tmpKey.substring(29, tmpKey.length());
				headerValues.put(key, value);
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Set ResponseHeader: " + key + "=" + value);
				}
			}
		}

		/*
		 * Set response entity if user-defined response properties should be used
		 */
		if (setResponseEntity) {
			// An empty output with the entity flag set only logs a warning, leaving the response
			// without a body.
			if (workflowOutput != null && workflowOutput.length > 0) {
				Tracer.debug("setResponseAttributes() setting response entity");
				MediaType mediaType = MediaType.TEXT_PLAIN;
				CharacterSet characterSet = null;

				// The lookup key is the lowercase "content-type"; without a match the body is sent
				// as text/plain with no character set.
				String contentTypeString = headerValues.get("Content-Type".toLowerCase());
				if (contentTypeString != null) {
					ContentType contentType = new ContentType(contentTypeString);
					mediaType = contentType.getMediaType();
					characterSet = contentType.getCharacterSet();
				}

				//InputRepresentation is created with the known size of the workflow output
				Representation entityRepresentation = new InputRepresentation(new ByteArrayInputStream(workflowOutput), mediaType, workflowOutput.length);
				entityRepresentation.setCharacterSet(characterSet);

				String contentEncodingHeader = headerValues.get("Content-Encoding".toLowerCase());
				if (contentEncodingHeader != null) {
					try {
						// Each listed coding wraps the previous representation in list order, so
						// "gzip, deflate" yields deflate around gzip around the raw bytes; a parse
						// error leaves the body unencoded.
						List<Preference<Encoding>> contentEncodings = RESTConnectorHelper.getHeaderValueAsMetadataList(contentEncodingHeader,
								2);
						for (Preference<Encoding> contentEncodingPreference : contentEncodings) {
							Tracer.debug("applying encoding '" + contentEncodingPreference.getMetadata().getName() + "'");
							entityRepresentation = new EncodeRepresentation(contentEncodingPreference.getMetadata(), entityRepresentation);
						}

					} catch (IOException e) {
						Tracer.error("error parsing the 'Content-Encoding' header", e);
					}
				}
				response.setEntity(entityRepresentation);
			} else {
				Tracer.warn("setResponseAttributes() can not set response entity - workflow output is empty");
			}
		}

		/*
		 * set the "Server" header explicitly, using the default agent string if there is no other definition in the user-defined response properties
		 */
		Series<Header> responseHeaders = (Series<Header>) response.getAttributes().get("org.restlet.http.headers");
		if (responseHeaders == null) {
			responseHeaders = new Series<Header>(Header.class);
			response.getAttributes().put("org.restlet.http.headers", responseHeaders);
		}
		// A workflow-supplied Server value replaces the default agent string.
		String serverHeaderValue = headerValues.get("Server".toLowerCase());
		if (serverHeaderValue == null) {
			serverHeaderValue = RESTConnectorHelper.getDefaultAgentString();
		}
		response.getServerInfo().setAgent(serverHeaderValue);

		/*
		 * headers that have their own response methods are set via these methods. Any other header is just written to our Series<Header> attribute.
		 */
		for (Map.Entry<String, String> entry : headerValues.entrySet()) {
			String headerName = entry.getKey();
			String headerValue = entry.getValue();
			if (headerValue == null) {
				continue;
			}

			if (headerName.equalsIgnoreCase("Accept-Ranges")) {
				response.getServerInfo().setAcceptingRanges(headerValue.contains("bytes"));
			} else if (headerName.equalsIgnoreCase("Age")) {
				try {
					response.setAge(Integer.parseInt(headerValue));
				} catch (NumberFormatException nfe) {
					Tracer.warn("Could not set 'Age' header: error parsing integer " + headerValue);
				}
			} else if (headerName.equalsIgnoreCase("Authentication-Info")) {
				AuthenticationInfo authenticationInfo = AuthenticatorUtils.parseAuthenticationInfo(headerValue);
				response.setAuthenticationInfo(authenticationInfo);
			} else if (headerName.equalsIgnoreCase("Cache-Control")) {
				List<CacheDirective> cacheDirectives = new CacheDirectiveReader(headerValue).readValues();
				response.setCacheDirectives(cacheDirectives);
			} else if (headerName.equalsIgnoreCase("Content-Disposition")) {
				if (response.getEntity() != null) {
					try {
						response.getEntity().setDisposition(new DispositionReader(headerValue).readValue());
					} catch (IOException e) {
						Tracer.warn("error parsing the 'Content-Disposition' header", e);
					}
				} else {
					Tracer.debug("Skipped setting of the 'Content-Disposition' header: No entity has been set");
				}
			} else if (headerName.equalsIgnoreCase("Content-Language")) {
				if (response.getEntity() != null) {
					response.getEntity().setLanguages(new LanguageReader(headerValue).readValues());
				} else {
					Tracer.debug("Skipped setting of the 'Content-Language' header: No entity has been set");
				}
			} else if (headerName.equalsIgnoreCase("Content-Location")) {
				if (response.getEntity() != null) {
					response.getEntity().setLocationRef(headerValue);
				} else {
					Tracer.debug("Skipped setting of the 'Content-Location' header: No entity has been set");
				}
			} else if (headerName.equalsIgnoreCase("Date")) {
				Date date = DateUtils.parse(headerValue);
				if (date != null) {
					response.setDate(date);
				} else {
					Tracer.warn("Could not set 'Date' header: error parsing date string '" + headerValue + "'");
				}
			} else if (headerName.equalsIgnoreCase("Access-Control-Allow-Origin")) {
				response.setAccessControlAllowOrigin(headerValue);
			} else if (headerName.equalsIgnoreCase("Expires")) {
				if (response.getEntity() != null) {
					Date expiresDate = HeaderReader.readDate(headerValue, false);
					if (expiresDate != null) {
						response.getEntity().setExpirationDate(expiresDate);
					} else {
						Tracer.warn("Could not set 'Expires' header: error parsing date string '" + headerValue + "'");
					}
				} else {
					Tracer.debug("Skipped setting of the 'Expires' header: No entity has been set");
				}

			} else if (headerName.equalsIgnoreCase("Last-Modified")) {
				if (response.getEntity() != null) {
					Date modificationDate = HeaderReader.readDate(headerValue, false);
					if (modificationDate != null) {
						response.getEntity().setModificationDate(modificationDate);
					} else {
						Tracer.warn("Could not set 'Last-Modified' header: error parsing date string '" + headerValue + "'");
					}
				} else {
					Tracer.debug("Skipped setting of the 'Last-Modified' header: No entity has been set");
				}

			} else if (headerName.equalsIgnoreCase("Location")) {
				response.setLocationRef(headerValue);
			} else if (headerName.equalsIgnoreCase("Retry-After")) {
				// Retry-After accepts either an HTTP date or a number of seconds; "120" becomes
				// the current time plus 120 seconds. If both parses fail, a null retry time is
				// set.
				Date retryAfter = DateUtils.parse(headerValue);
				if (retryAfter == null) {
					try {
						int retryAfterSecs = Integer.parseInt(headerValue);
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.SECOND, retryAfterSecs);
						retryAfter = calendar.getTime();
					} catch (NumberFormatException nfe) {
						Tracer.warn("Error during Retry-After header parsing. Header: " + headerValue, nfe);
					}
				}
				response.setRetryAfter(retryAfter);
			} else if (headerName.equalsIgnoreCase("Set-Cookie") || headerName.equalsIgnoreCase("Set-Cookie2")) {
				List<CookieSetting> cookieSettings = new CookieSettingReader(headerValue).readValues();
				response.getCookieSettings().addAll(cookieSettings);
			} else if (headerName.equalsIgnoreCase("Vary")) {
				new DimensionReader(headerValue).addValues(response.getDimensions());
			} else if (headerName.equalsIgnoreCase("Warning")) {
				List<Warning> warnings = new WarningReader(headerValue).readValues();
				response.setWarnings(warnings);
			} else if (headerName.equalsIgnoreCase("Accept") || headerName.equalsIgnoreCase("Accept-Charset") || headerName.equalsIgnoreCase("Accept-Encoding")
					|| headerName.equalsIgnoreCase("Accept-Language") || headerName.equalsIgnoreCase("Cookie") || headerName.equalsIgnoreCase("Expect")
					|| headerName.equalsIgnoreCase("From") || headerName.equalsIgnoreCase("Host") || headerName.equalsIgnoreCase("If-Match")
					|| headerName.equalsIgnoreCase("If-Modified-Since") || headerName.equalsIgnoreCase("If-None-Match") || headerName.equalsIgnoreCase("If-Range")
					|| headerName.equalsIgnoreCase("If-Unmodified-Since") || headerName.equalsIgnoreCase("Max-Forwards")
					|| headerName.equalsIgnoreCase("Proxy-Authorization") || headerName.equalsIgnoreCase("Range") || headerName.equalsIgnoreCase("Referer")
					|| headerName.equalsIgnoreCase("User-Agent")) {
				//do not add these headers, because they should not be in a response
				Tracer.debug("Skipped adding of HTTP header '" + headerName + "': This header is related to a request and not a response!");
			} else {
				// Names matching a known header constant case-insensitively are added with the
				// constant's spelling, so "etag" is sent as the listed form. An unmatched name is
				// added as given once the last constant has been checked, so with an empty
				// constants list nothing is added.
				List<String> headersList = RESTConnectorProperties.getHeaderConstants();
				for (int i = 0; i < headersList.size(); i++) {
					if (headerName.equalsIgnoreCase(headersList.get(i))) {
						responseHeaders.add(headersList.get(i), headerValue);
						break;
					} else {
						if (i == headersList.size() - 1) {
							responseHeaders.add(headerName, headerValue);
						}
					}
				}
			}

		}

	}

	public String getURITemplate() {
		String uriTemplate = this.moduleProperties.getProperty("URITemplate", "/" + this.moduleName);
		if (!uriTemplate.startsWith("/")) {
			uriTemplate = "/" + uriTemplate;
		}
		if (uriTemplate.endsWith("*")) {
			uriTemplate = uriTemplate.substring(0, uriTemplate.length() - 1);
		}
		return uriTemplate;
	}

	/**
	 * Reads the raw template because getURITemplate strips the "*"; a trailing "*" marks prefix
	 * matching.
	 */
	public boolean isMatchingModeStartsWith() {
		String rawUriTemplate = this.moduleProperties.getProperty("URITemplate");
		return StringUtil.isSet(rawUriTemplate) && rawUriTemplate.endsWith("*");
	}

	public String getApplicationPath() {
		return "";
	}

	/**
	 * Ignores the application argument and returns a description of this resource alone.
	 */
	public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
		return getResourceInfo();
	}

	/**
	 * Lists one WADL method per allowed method, in set iteration order, and adds a response media
	 * type only where a Content-Type response header is configured for that method; the module
	 * comment becomes the documentation.
	 */
	public ResourceInfo getResourceInfo() {
		ResourceInfo resourceInfo = new ResourceInfo();
		resourceInfo.setIdentifier(this.moduleName);
		if (StringUtil.isSet(moduleComment)) {
			resourceInfo.setDocumentation(htmlFormat(moduleComment));
		}
		List<MethodInfo> methodInfoList = new ArrayList<MethodInfo>();
		for (Method method : allowedMethods) {
			MethodInfo methodInfo = new MethodInfo();
			methodInfo.setName(method);

			//we just add the Content-Type info if the user configured it
			String responseContentTypeProperty = moduleProperties.getResponseHeaderValue(method.getName(), "Content-Type");
			if (responseContentTypeProperty != null) {
				ContentType responseContentType = new ContentType(responseContentTypeProperty);
				ResponseInfo responseInfo = new ResponseInfo();
				RepresentationInfo representation = new RepresentationInfo();
				representation.setMediaType(responseContentType.getMediaType());
				responseInfo.setRepresentations(Collections.singletonList(representation));
				methodInfo.setResponses(Collections.singletonList(responseInfo));
			}

			methodInfoList.add(methodInfo);
		}
		resourceInfo.setMethods(methodInfoList);
		return resourceInfo;
	}

	/**
	 * Escapes the text, then turns line breaks into <br/> inside <pre>. CRLF is replaced before
	 * LF, so "a\r\nb" gives "<pre>a<br/>b</pre>" rather than two breaks.
	 */
	private static String htmlFormat(String input) {
		String output = StringUtil.escapeHtml(input);
		return "<pre>" + output.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>") + "</pre>";
	}

	public static void setWorkflowExecutor(RESTListenerWorkflowExecutor workflowExecutor) {
		RESTConnectorRestlet.workflowExecutor = workflowExecutor;
	}

	public static RESTListenerWorkflowExecutor getWorkflowExecutor() {
		return RESTConnectorRestlet.workflowExecutor;
	}

	@Override
	public String getName() {
		return "[RESTConnectorRestlet for module '" + this.moduleName + "', workflow '" + this.workflowName + "']";
	}

}
