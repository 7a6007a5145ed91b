/*
 * Serves the partner management REST endpoint: GET returns the stored partner management
 * configuration as XML, and POST changes the partner settings of one communication cloud in a
 * system diagram. A POST body is checked for emptiness, parsed, validated against the bundled
 * request schema, checked for unknown TWF ids and checked for authorization, in that order, before
 * any change is made. Each requested change becomes its own
 * UpdatePartnerManagementForCommunicationCloudCallable run through an OnCoordinatorExecutor. The
 * fields user, checkinComment and twfidval carry state from one request into those helpers, so
 * handle is synchronized on the single instance that the application routes to.
 */
package com.velnonex.ibis.server.rest.partnermanagement;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.distexec.OnCoordinatorExecutor;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ModelBridge;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.UpdatePartnerManagementForCommunicationCloudCallable;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Node;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.xml.sax.InputSource;

/**
 * Restlet for reading the partner management configuration and updating the partner management settings of a
 * communication cloud.
 */
public class PartnerManagementRestlet extends AbstractVelnonexRestlet {

	private static final IBISTracer TRACER = IBISTracer.getTracer(PartnerManagementRestlet.class);

	public static final String PROCESS_ENGINE_USER = "processEngineUser";
	public static final String PROCESS_USER_ADMIN = "Administrator";
	
	public static final String PROCESS_ENGINE_ADMIN = "System Administrator";

	/**
	 * The root element name of the request; every body path is built as "Operation/<child>" and
	 * looked up from the document node.
	 */
	private static final String PM_REQUEST = "Operation";
	private static final String SD_NAME = "SystemDiagramName";
	private static final String SD_ID = "SdCommunicationCloudId";
	/**
	 * Loaded with getResourceAsStream, so the schema is resolved relative to this class's package.
	 */
	private static final String SCHEMA_FILE_EXT = "PartnerManagement_request.xsd";

	/**
	 * Set from the VersionCheckinComment element of each POST and passed on to every callable that
	 * request creates; null when the element is absent.
	 */
	public String checkinComment = null;

	/**
	 * Name of the calling user, with the "__velnonex_IS_" prefix removed; sent along with each
	 * update callable.
	 */
	private String user = null;

	/**
	 * Holds the first unknown referencableTWFId found by processdiffOper, for the error message of
	 * the rejected request.
	 */
	public String twfidval;

	@Override
	public synchronized void handle(Request request, Response response) {
		TRACER.debug("handle()");

		try {

			Method method = request.getMethod();

			// retrieve and set the incoming user
			if (request.getChallengeResponse() != null) {
				this.user = request.getChallengeResponse().getIdentifier();
			}

			// When isVelnonexUser accepts the identifier, exactly the length of "__velnonex_IS_"
			// is cut from the front.
			if (this.user != null && isVelnonexUser(this.user)) {
				this.user = this.user.substring("__velnonex_IS_".length());
			}

			// OPTIONS is answered with 404; any method other than OPTIONS, GET and POST gets no
			// status set here.
			if (Method.OPTIONS.equals(method)) {
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			} else if (Method.GET.equals(method)) {
				// To get partner management configuration
				String configStr = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
						.getPartnermanagementConfigXMLString();
				Document configDoc = XmlUtil.parseTextAsDocument(configStr);
				response.setEntity(configDoc.asXML(), MediaType.APPLICATION_XML);
				response.setStatus(Status.SUCCESS_OK);
			} else if (Method.POST.equals(method)) {
				boolean isAuthorized = false;
				boolean isTWidvalid = false;
				Representation body = request.getEntity();
				// Buffering gives the stream mark/reset support, which isBodyEmpty needs to peek
				// at one byte without consuming it.
				InputStream stream = new BufferedInputStream(body.getStream());
				if (isBodyEmpty(stream)) {
					response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "The http message body must be set!");
				} else {
					Document document = getDocument(stream);
					boolean isValid = validate(document);
					if (!isValid) {
						response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
								"The http message body is not valid with respect to the request schema!");
					} else {
						final String systemDiagramName = getBodyParamValue(document, PM_REQUEST + "/" + SD_NAME);
						final String sdCommunicationCloudId = getBodyParamValue(document, PM_REQUEST + "/" + SD_ID);
						checkinComment = getBodyParamValue(document, PM_REQUEST + "/VersionCheckinComment");
						// isTWFidvalid returns true when the body references an unknown TWF id, so
						// true leads to the rejection below and false lets the update continue.
						isTWidvalid = isTWFidvalid(document, systemDiagramName);
						// Authorization is checked before the TWF result is acted on, so an
						// unauthorized caller gets 403 even when the TWF ids are also wrong.
						isAuthorized = isAuthorized(request, systemDiagramName);
						if (!isAuthorized) {
							response.setStatus(Status.CLIENT_ERROR_FORBIDDEN,
									"Permission denied. User is not authorized to perform the action!");
						} else if (!isTWidvalid) {
							if (StringUtil.isSet(systemDiagramName) && StringUtil.isSet(sdCommunicationCloudId)) {
								modifyPartnerManagement(document, systemDiagramName, sdCommunicationCloudId);
								response.setStatus(Status.SUCCESS_OK, "Execution completed successfully !");
							} else {
								response.setStatus(Status.CLIENT_ERROR_EXPECTATION_FAILED,
										"Value for SystemDiagramName and SdCommunicationCloudId must be set!");
							}
						} else {
							response.setStatus(Status.CLIENT_ERROR_EXPECTATION_FAILED, "TWFId " + twfidval + " is invalid!");
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure, including the VelnonexException thrown for a body with no supported
			// operation, ends as 417 with the formatted message.
			TRACER.error(e);
			handleExceptionMessage(e, response, Status.CLIENT_ERROR_EXPECTATION_FAILED);
		}
	}

	private boolean isBodyEmpty(InputStream stream) throws IOException {

		// A read limit of 1 is enough because at most one byte is read before the stream is reset.
		stream.mark(1);

		try {

			// -1 on the first read means the body has no bytes; otherwise the reset puts the read
			// byte back for the XML parser.
			if (stream.read() == -1) {

				return true;

			} else {
				stream.reset();
				return false;
			}
		} catch (IOException ignored) {
			// A read error is treated as an empty body, so the caller answers 400.
			TRACER.debug("Error while reading stream");
			return true;
		} finally {
			stream.reset();
		}
	}

	private boolean validate(Document document) {

		// Validator output goes to this in-memory stream and is discarded; only the boolean result
		// is used.
		OutputStream outputStream = new FastByteArrayOutputStream();
		InputStream schemaAsStream = PartnerManagementRestlet.class.getResourceAsStream(SCHEMA_FILE_EXT);
		InputSource schemaSource = new InputSource(schemaAsStream);

		try {

			return Validator.validate(document, outputStream, schemaSource);

		} catch (VelnonexException e) {

			TRACER.error("Exception occurred : " + e.getMessage());
			return false;
		}
	}

	private String getBodyParamValue(Document document, String paramPath) {

		Node node = document.selectSingleNode(paramPath);
		// Returns null when the path is missing, which callers treat as an unset value.
		return (node == null ? null : node.getStringValue());
	}

	private void modifyPartnerManagement(Document document, String systemDiagramName, String sdCommunicationCloudId)
			throws VelnonexException {

		// Boolean.parseBoolean gives false for a missing element (null) and true only for "true"
		// in any letter case.
		boolean isDeleteAllPartners = Boolean.parseBoolean(getBodyParamValue(document, PM_REQUEST + "/DeleteAllPartners"));
		Node createOnePartnerElement = document.selectSingleNode(PM_REQUEST + "/CreateOnePartner");
		Node updateOnePartnerElement = document.selectSingleNode(PM_REQUEST + "/UpdateOnePartner");
		Node newPartnerAndSettingsListElement = document.selectSingleNode(PM_REQUEST + "/NewPartnerAndSettingsList");
		Node deleteOnePartnerElement = document.selectSingleNode(PM_REQUEST + "/DeleteOnePartner");

		// DeleteAllPartners runs first, and the element checks below still run after it. For
		// example, a body with DeleteAllPartners true and a CreateOnePartner element runs two
		// separate executions: delete all, then create one.
		if (isDeleteAllPartners) {
			deleteAllPartners(systemDiagramName, sdCommunicationCloudId);
		} else if (newPartnerAndSettingsListElement == null && createOnePartnerElement == null && updateOnePartnerElement == null && deleteOnePartnerElement == null) {
			// Reached only when delete-all is false and none of the four operation elements exist;
			// handle turns this into a 417 response.
			throw new VelnonexException("FunctionNotYetImplemented", "modifyPartnerManagement");
		}

		// The operations run in a fixed order: list replacement, create, delete, update. Each one
		// is a separate coordinator execution.
		if (newPartnerAndSettingsListElement != null) {
			modifyPartners(systemDiagramName, sdCommunicationCloudId, newPartnerAndSettingsListElement);
		}
		if (createOnePartnerElement != null) {
			createOnePartner(systemDiagramName, sdCommunicationCloudId, createOnePartnerElement);
		}
		if (deleteOnePartnerElement != null) {
			deleteOnePartner(systemDiagramName, sdCommunicationCloudId, deleteOnePartnerElement);
		}
		if (updateOnePartnerElement != null) {
			updateOnePartner(systemDiagramName, sdCommunicationCloudId, updateOnePartnerElement);
		}
	}

	private void deleteAllPartners(String systemDiagramName, String sdCommunicationCloudId) throws VelnonexException {
		// Each wrapper sets at most one operation flag; modifyPartners sets none and is identified
		// by the list XML it passes instead.
		boolean deleteAllPartners = true;
		boolean createOnePartner = false;
		boolean deleteOnePartner = false;
		boolean updateOnePartner = false;
		modifyPartnerManagement(systemDiagramName, sdCommunicationCloudId, null, deleteAllPartners, createOnePartner,
				deleteOnePartner, updateOnePartner, null);
	}

	private void createOnePartner(String systemDiagramName, String sdCommunicationCloudId, Node partnerElement)
			throws VelnonexException {
		boolean deleteAllPartners = false;
		boolean createOnePartner = true;
		boolean deleteOnePartner = false;
		boolean updateOnePartner = false;
		modifyPartnerManagement(systemDiagramName, sdCommunicationCloudId, null, deleteAllPartners, createOnePartner,
				deleteOnePartner, updateOnePartner, partnerElement);
	}

	private void modifyPartners(String systemDiagramName, String sdCommunicationCloudId,
			Node newPartnerAndSettingsListElement) throws VelnonexException {
		boolean deleteAllPartners = false;
		boolean createOnePartner = false;
		boolean deleteOnePartner = false;
		boolean updateOnePartner = false;
		modifyPartnerManagement(systemDiagramName, sdCommunicationCloudId, newPartnerAndSettingsListElement,
				deleteAllPartners, createOnePartner, deleteOnePartner, updateOnePartner, null);
	}

	private void updateOnePartner(String systemDiagramName, String sdCommunicationCloudId, Node partnerElement) throws VelnonexException {
		boolean deleteAllPartners = false;
		boolean createOnePartner = false;
		boolean deleteOnePartner = false;
		boolean updateOnePartner = true;
		modifyPartnerManagement(systemDiagramName, sdCommunicationCloudId, null, 
				deleteAllPartners, createOnePartner, deleteOnePartner, updateOnePartner, partnerElement);
	}

	private void deleteOnePartner(String systemDiagramName, String sdCommunicationCloudId, Node partnerElement)
			throws VelnonexException {
		boolean deleteAllPartners = false;
		boolean createOnePartner = false;
		boolean deleteOnePartner = true;
		boolean updateOnePartner = false;
		modifyPartnerManagement(systemDiagramName, sdCommunicationCloudId, null, deleteAllPartners, createOnePartner,
				deleteOnePartner, updateOnePartner, partnerElement);
	}

	/**
	 * Serializes the request nodes to XML strings, so the callable gets plain data rather than
	 * dom4j nodes. It also passes along the current user and checkinComment fields.
	 */
	private void modifyPartnerManagement(String systemDiagramName, String sdCommunicationCloudId,
			Node newPartnerAndSettingsListElement, boolean deleteAllPartners, boolean createOnePartner, boolean deleteOnePartner, boolean updateOnePartner, Node partnerElement)
			throws VelnonexException {
		
		String newPartnerAndSettingsListData = null; 
		String partnerData = null;
		
		if(null != newPartnerAndSettingsListElement) {
			newPartnerAndSettingsListData = newPartnerAndSettingsListElement.asXML();
		}
		if(null != partnerElement) {
			partnerData = partnerElement.asXML();
		}
		
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new UpdatePartnerManagementForCommunicationCloudCallable(user, systemDiagramName, sdCommunicationCloudId,
						newPartnerAndSettingsListData, deleteAllPartners, createOnePartner, deleteOnePartner, updateOnePartner, partnerData, checkinComment));
		onCoordinatorExecutor.execute();
	}

	private void handleExceptionMessage(Throwable e, Response response, Status status) {
		if (e instanceof VelnonexException) {
			// VelnonexException messages are reformatted by parseAndFormatMessageForLog before
			// they become the status description; other throwables are handed to Restlet as they
			// are.
			String message = new VelnonexException().parseAndFormatMessageForLog(e.getMessage());
			response.setStatus(status, message);
		} else {
			response.setStatus(status, e);
		}
	}

	/**
	 * Checks whether the request references a TWF id that is not among the ReferencableTWFs of the partner
	 * management settings of the given system diagram.
	 * 
	 * @param document
	 * 
	 * @param systemDiagramName
	 * 
	 * @return true if an unknown TWF id is referenced
	 */
	@SuppressWarnings("unchecked")
	public Boolean isTWFidvalid(Document document, String systemDiagramName) {
		// Collects the id attribute of every ReferencableTWFs entry in the
		// PartnerManagementSettings of every module of the diagram, maps each id to its property
		// name, then checks the request's ids against these keys.
		Boolean twfid = false;
		IBISWorkflowEngine myEngine = IBISController.getInstance().getWorkflowEngine();
		/* List which includes all TWFs of a communication cloud */
		HashMap<String, String> referencableTWFsList = new HashMap<String, String>();

		// With no diagram name there is nothing to compare against, so the body is reported as
		// having no unknown id.
		if (systemDiagramName == null) {
			return false;
		}

		WorkflowData wData = myEngine.getWorkflowData(systemDiagramName);
		Vector<WorkflowModuleData> moduleList = wData.getModuleList();
		for (int mCnt = 0; mCnt < moduleList.size(); mCnt++) {

			WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);
			tmpModuleData.getWorkflowLinkList();
			IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
			// to get module property Handler
			MapProperty pMProperties = null;
			// Modules without a property handler, without PartnerManagementSettings or without
			// ReferencableTWFs add nothing to the map.
			if (wfModulePH != null) {
				pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
			}
			// To get the Referencable TWFs from pmSettings
			ListProperty referencableTWFs = pMProperties != null ? (ListProperty) pMProperties.get("ReferencableTWFs") : null;
			if (referencableTWFs != null) {
				for (IBISProperty property : referencableTWFs.getListValue()) {
					String twfKeyId = property.getAttribute("id");
					String twfName = property.getName();
					referencableTWFsList.put(twfKeyId, twfName);
				}
			}
		}
		twfid = processdiffOper(document, referencableTWFsList);
		if (twfid == true) {
			return twfid;
		} else {
			return twfid;
		}
	}

	private Boolean processdiffOper(Document document, HashMap referencableTWFsList) {
		Boolean twfid = false;
		// Finds every referencableTWFId attribute on any Property element anywhere in the body.
		// Only the map's keys (ids) are compared, never the names.
		List<Node> requestReferencetwf = document.selectNodes("//Property/@referencableTWFId");

		for (Node node : requestReferencetwf) {
			// Stops at the first miss. For example, with map keys {"7"} and request ids "7" then
			// "9", twfidval becomes "9" and true is returned. A body with no such attributes
			// returns false.
			if (!referencableTWFsList.containsKey(node.getText())) {
				twfid = true;
				twfidval = node.getText();
				return twfid;
			}
		}
		return twfid;
	}

	/**
	 * Tests if the requesting user may modify the partner management of the system diagram.
	 * 
	 * @param request
	 * @param systemDiagramName
	 */
	private boolean isAuthorized(Request request, String systemDiagramName) {
		// user scenario
		boolean isAuthorized = false;
		ModelBridge modelBridge = new ModelBridge();
		// The userType query parameter chooses the path: any value other than processEngineUser,
		// from a caller without the "__velnonex_IS_" prefix, uses the process-user checks;
		// everything else uses authorizeProcessEngineUser.
		Parameter param = request.getResourceRef().getQueryAsForm().getFirst("userType");
		String type = param != null ? param.getValue() : null;
		ProcessUserContext userContext = null;

		try {

			// Assumes a challenge response is present; if it is absent, the exception is not
			// caught here and reaches handle's catch.
			String identifier = request.getChallengeResponse().getIdentifier();
			boolean isPrefix = identifier.startsWith("__velnonex_IS_");

			if (isPrefix) {
				identifier = identifier.substring("__velnonex_IS_".length());
			}

			// The process-user path also requires that the configured process user server type is
			// not the string "false".
			if (type != null && !type.equals(PROCESS_ENGINE_USER) && !isPrefix
					&& !"false".equals(ServerConfiguration.getProcessUserServerType())) {

				// This fixed internal portal identity is authorized without any role check.
				if (identifier.equals("velnonexISPortalUser@@@intern")) {

					isAuthorized = true;

				} else if ("ProcessUserLDAP".equals(ServerConfiguration.getProcessUserServerType())) {

					// we have to check, if user is a process user in this
					// system
					if (IBISUserEngine.getInstance().isUser(identifier)) {

						isAuthorized = authorizeProcessEngineUser(identifier, systemDiagramName);
					}

				} else {

					// check role in REST service
					userContext = getUserContext(request, identifier);

					// Outside LDAP mode, the caller needs the Administrator role in the tenant
					// taken from the client query parameter.
					if (modelBridge.isUserInRole(userContext.getTenantName(), userContext.getUserName(),
							PROCESS_USER_ADMIN).isValue()) {

						isAuthorized = true;
					}
				}

			} else {
				// Start rights for ProcessEngineUser
				isAuthorized = authorizeProcessEngineUser(identifier, systemDiagramName);
			}

		} catch (VelnonexException e) {
			// Any VelnonexException during the checks denies access instead of failing the
			// request.
			TRACER.error("Error in REST authorization as process user!", e);
			return false;
		}

		return isAuthorized;
	}

	/**
	 * Grants access to users whose role is "System Administrator" or who are related to the
	 * workflow owner. A related user is the owner itself, a user in the owner's group or a super
	 * group of it, or a user with an additional user group matching the owner.
	 */
	public boolean authorizeProcessEngineUser(String identifier, String systemDiagramName) {
		boolean isAuthorized = false;
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(identifier);

		// check process user for system admin role
		String userRole = userEntity.getRole();

		// check process user belongs to workflow owner
		WorkflowData workflowData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
				.getWorkflowData(new WorkflowName(systemDiagramName));
		String workflowOwner = workflowData.getUser();

		if (userRole.equals(PROCESS_ENGINE_ADMIN)) { // system admin

			isAuthorized = true;

		} else if (identifier.equals(workflowOwner)
				|| IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroup(identifier, workflowOwner)
				|| IBISUserEngine.getInstance().hasUserAdditionalUserGroupWithoutUserCheck(identifier, workflowOwner)) {
			// authorize
			isAuthorized = true;
		}
		// else ignore
		return isAuthorized;

	}

	private ProcessUserContext getUserContext(Request request, String identifier) {

		// The tenant comes from the optional client query parameter and may be null; the password
		// slot is null and the flag is false.
		Parameter param = request.getResourceRef().getQueryAsForm().getFirst("client");
		String client = param != null ? param.getValue() : null;

		String tenant = client;
		String userName = identifier;

		return new ProcessUserContext(tenant, userName, null, false);
	}
}
