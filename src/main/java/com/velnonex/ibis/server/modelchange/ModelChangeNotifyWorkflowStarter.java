/*
 * Builds an XML notification about a change to a workflow or module, or about a deployment, and
 * starts a configured notify workflow with it as input. The two public entry points feed one
 * private dispatcher. The dispatcher resolves the workflow set in the NotifyWorkflow server
 * setting and its module, then calls createNotification, serializes the result and starts the
 * workflow through the controller. createNotification takes one of two paths. A deployment walks
 * the wizard protocol's results into a DeployProtocol element. Any other change reads version
 * history through the model data facade and embeds XML of the new and old versions. The class
 * keeps no state of its own, and the dispatcher catches and logs every failure, so callers never
 * see an exception.
 */
package com.velnonex.ibis.server.modelchange;

import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.utils.DeployInformationCollector;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLWriter;
import com.velnonex.ibis.server.utils.deployment.DeploymentInformation;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.JAXBUtil;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolRepositoryResult;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.protocol.WizardProtocolResultElementPath;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.dom.DocumentImpl;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds only static members. The public element-name constants fix the XML vocabulary of the
 * notification.
 */
public class ModelChangeNotifyWorkflowStarter {

	/**
	 * Several constants share the same text, such as ELEMENT_ENTITY_NAME and
	 * ELEMENT_DEPLOY_ENTITY_NAME ("Name"), so changing one does not change the other.
	 */
	public static final String ELEMENT_USER = "User";
	public static final String ELEMENT_USERGROUP = "UserGroup";
	public static final String ELEMENT_ENTITY_NAME = "Name";
	public static final String ELEMENT_OLD_ENTITY_NAME = "OldName";
	public static final String ELEMENT_OLD_USER_OR_GROUP_NAME = "OldUserOrUserGroupName";
	public static final String ELEMENT_NEW_USER_OR_GROUP_NAME = "UserOrUserGroupName";
	public static final String ELEMENT_OLD_WORKFLOW_GROUP = "OldWorkflowGroup";
	public static final String ELEMENT_NEW_WORKFLOW_GROUP = "WorkflowGroup";
	public static final String ELEMENT_NEW_VERSION = "NewVersion";
	public static final String ELEMENT_OLD_VERSION = "OldVersion";
	public static final String ELEMENT_NEW_OBJECT  = "NewObject";
	public static final String ELEMENT_OLD_OBJECT  = "OldObject";
	public static final String ELEMENT_TAG_NAME = "TagName";
	public static final String ELEMENT_TAG_NAME_COMMENT = "TagNameComment";
	public static final String ELEMENT_DEPLOYMENT_PROTOCOL = "DeployProtocol";
	public static final String ELEMENT_DEPLOY = "Deploy";
	public static final String ELEMENT_TARGET_ID = "TargetISServerID";
	public static final String ELEMENT_TARGET_NAME = "TargetISServerName";
	public static final String ELEMENT_TARGET_PORT = "TargetISSOAPPortNr";
	public static final String ELEMENT_TARGET_USER_NAME = "TargetUserName";
	public static final String ELEMENT_TYPE = "Type";
	public static final String ELEMENT_DATE = "Date";
	public static final String ELEMENT_USER_OR_GROUP = "UserOrUserGroup";
	public static final String ELEMENT_INFO = "Info";
	public static final String ELEMENT_DEPLOY_ENTITY_NAME = "Name";
	public static final String ELEMENT_DEPLOY_OLD_ENTITY_NAME = "OldName";
	public static final String ELEMENT_REPOSITORY_OBJECT_VERSION = "Version";
	public static final String ELEMENT_REPOSITORY_OBJECT_PATH = "Path";
	public static final String ELEMENT_REPOSITORY_OBJECT_CONTENT_TYPE = "ContentType";

	/**
	 * Each of these constants has two roles: it is the key read from the deployment property
	 * handler and also the element name written to the notification.
	 */
	public static final String SOURCE_IS_SERVER_ID = "SourceISServerID";
	public static final String SOURCE_IS_SERVER_NAME = "SourceISServerName";
	public static final String SOURCE_ISSOAP_PORT_NR = "SourceISSOAPPortNr";
	public static final String SOURCE_USER_NAME = "SourceUserName";

	private static final IBISTracer Tracer = IBISTracer.getTracer(ModelChangeNotifyWorkflowStarter.class);

	/**
	 * Entry point for plain model changes. It passes null for all deployment arguments, so
	 * createNotification takes the version-history path. entityVersion appears only in the debug
	 * trace; the versions in the notification come from the stored version history.
	 */
	public static void notifyExternalSystemAsync(String eventObjectType,
			String eventOperation, String entityName,
			String optionalOldEntityName, String entityUserOrGroup,
			String entityVersion) {

		notifyExternalSystemAsync(eventObjectType, eventOperation, entityName, optionalOldEntityName, entityUserOrGroup, entityVersion, null, null, null, null);
	}

	/**
	 * Entry point for deployments. Name and version are null because each deployed artifact is
	 * described from the protocol instead. If the operation is "deploy" and the protocol is null,
	 * createNotification throws, and the dispatcher only logs it.
	 */
	public static void notifyExternalSystemAsyncForDeployment(String eventObjectType, String eventOperation, String entityUserOrGroup,
			WizardProtocol deploymentReportProtocol, String tagName, IBISPropertyHandler deployInfoPH, String loginUserName) {

		notifyExternalSystemAsync(eventObjectType, eventOperation, null, null, entityUserOrGroup, null, deploymentReportProtocol, tagName, deployInfoPH, loginUserName);
	}

	/**
	 * Common dispatcher for both entry points. Each early return means no workflow is started, and
	 * only the missing workflow or module is logged as an error.
	 */
	private static void notifyExternalSystemAsync(String eventObjectType,
			String eventOperation, String entityName,
			String optionalOldEntityName, String entityUserOrGroup,
			String entityVersion, WizardProtocol deploymentReportProtocol, String tagName, IBISPropertyHandler deployInfoPH, String loginUserName) {
		// Throwable is caught so that a failing notification never breaks the model change or
		// deployment that triggered it; every failure ends in the error log below.
		try {

			WorkflowSelectProperty notifyWorkflow = ServerConfiguration.getProperty(ServerConfiguration.NotifyWorkflow);

			// A missing or unset NotifyWorkflow setting means notification is switched off, so
			// this return is logged only at debug level.
			if (notifyWorkflow == null || !notifyWorkflow.isSet()) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("notifyExternalSystemAsync: notify workflow not specified");
				}
				return;
			}

			WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(notifyWorkflow.getWorkflowName());
			if (workflowData == null) {
				Tracer.error("notifyExternalSystemAsync: notify workflow '" + notifyWorkflow.getWorkflowName() + "' NOT found.");
				return;
			}

			// The setting stores module name and id as one combined value, and the IBISFileHandler
			// helpers split it into its two parts for the cache lookup.
			WorkflowModuleData moduleData = IBISController.getInstance().getWorkflowEngine().getCompleteModuleDataForWorkflowFromCache(notifyWorkflow.getWorkflowName(), IBISFileHandler.getModuleNameFromFileName(notifyWorkflow.getModuleNameAndId()), IBISFileHandler.getModuleIdFromFileName(notifyWorkflow.getModuleNameAndId()));
			if (moduleData == null) {
				Tracer.error("notifyExternalSystemAsync: notify workflow '" + notifyWorkflow.getWorkflowName() + "' - module '" + notifyWorkflow.getModuleNameAndId() + "' NOT found.");
				return;
			}

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("notifyExternalSystemAsync: eventObjectType:" + eventObjectType + " eventOperation:" + eventOperation + " entityName:" + entityName + " entityUserOrGroup:" + entityUserOrGroup + " entityVersion:" + entityVersion);
			}

			// Exceptions thrown while building the notification, such as an unknown artifact type,
			// end here and stop the workflow start.
			Element notification = createNotification(eventObjectType, eventOperation,	entityName, optionalOldEntityName, entityUserOrGroup, deploymentReportProtocol, tagName, deployInfoPH, loginUserName);
			IBISPropertyHandler workflowProperties = new IBISPropertyHandler();
			// Runs as the notify workflow's own user. The notification bytes are its single input
			// stream, and each call gets a fresh process id and an empty property handler.
			IBISController.getInstance().convertMessage(workflowData.getUser(), workflowData.getWorkflowName(),
					moduleData, false,	new InputStream[] {	new ByteArrayInputStream(XmlUtil.documentToByteArray(notification)) }, IBISController.generateNewProcessId(), workflowProperties);

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("notifyExternalSystemAsync: DONE. ");
			}
		}
		catch (final Throwable t) {
			Tracer.error("Error start notify model change workflow:", t);
		}
	}

	/**
	 * Returns the root Notification element of a new dom4j document. entityUserOrGroup is
	 * required. If it names a group, only UserGroup is written. Otherwise it is treated as a user,
	 * and that user's group is looked up for tag comments.
	 */
	protected static Element createNotification(String eventObjectType,
			String eventOperation, String entityName, String optionalOldEntityName,
			String entityUserOrGroup, WizardProtocol deploymentReportProtocol, String tagName, IBISPropertyHandler deployInfoPH, String loginUserName) {

		if (entityUserOrGroup == null) {
			throw new RuntimeException("User or group must be set!");
		}
		String entityUserGroup;
		String entityUser;
		if (IBISUserEngine.getInstance().isUserGroup(entityUserOrGroup)) {
			entityUserGroup = entityUserOrGroup;
			entityUser = null;
		}
		else {
			entityUserGroup = IBISUserEngine.getInstance().getUserGroupName(entityUserOrGroup);
			entityUser = entityUserOrGroup;
		}

		Document document = DocumentHelper.createDocument();

		Element notification = document.addElement("Notification");
		// Maps event operations to the operation attribute. Every name is matched exactly except
		// "deploy", which ignores case. An unlisted operation leaves the attribute out.
		if (eventOperation.equals("ObjectCreation")){ notification.addAttribute("operation", "create");}
		if (eventOperation.equals("ObjectModification")){ notification.addAttribute("operation", "modify");}
		if (eventOperation.equals("ObjectDeletion")){ notification.addAttribute("operation", "delete");}
		if (eventOperation.equals("ObjectRenamed")){ notification.addAttribute("operation", "rename");}
		if (eventOperation.equals("ObjectCreation")){ notification.addAttribute("operation", "create");}
		if (eventOperation.equals("ObjectMovement")){ notification.addAttribute("operation", "move");}
		if (eventOperation.equalsIgnoreCase("deploy")){ notification.addAttribute("operation", "deploy");}

		// The check runs after the attribute is added, so the partly built document is simply
		// dropped when it throws.
		if (eventOperation.equalsIgnoreCase("deploy") && deploymentReportProtocol == null) {
			throw new RuntimeException("Deploy event requires a deployment protocol!");
		}

		// The type attribute is the text before "Event", e.g. "WorkflowEvent" gives "Workflow". A
		// type without "Event" makes indexOf return -1 and substring throw.
		notification.addAttribute("type", eventObjectType.substring(0, eventObjectType.indexOf("Event")));

		// Name is written only outside deployments; deployed artifacts carry their own Name under
		// each Deploy element.
		if (deploymentReportProtocol == null) {
			Element name = notification.addElement(ELEMENT_ENTITY_NAME);
			name.addText(entityName);
		}

		if (eventOperation.equals("ObjectRenamed")){
			Element oldName = notification.addElement(ELEMENT_OLD_ENTITY_NAME);
			oldName.addText(optionalOldEntityName);
		}

		// For a movement, optionalOldEntityName is written as UserOrUserGroupName and
		// entityUserOrGroup as OldUserOrUserGroupName.
		if (eventOperation.equals("ObjectMovement")){
			Element newUserOrUserGroupName = notification.addElement(ELEMENT_NEW_USER_OR_GROUP_NAME);
			newUserOrUserGroupName.addText(optionalOldEntityName);
			Element oldUserOrUserGroupName = notification.addElement(ELEMENT_OLD_USER_OR_GROUP_NAME);
			oldUserOrUserGroupName.addText(entityUserOrGroup);
		}

		// Movements skip User/UserGroup because the two elements above already carry the user or
		// group names.
		if (!eventOperation.equals("ObjectMovement")){
			if (entityUser != null) {
				Element user = notification.addElement(ELEMENT_USER);
				user.addText(entityUser);
			}
			else {
				Element userGroup = notification.addElement(ELEMENT_USERGROUP);
				userGroup.addText(entityUserGroup);
			}
		}

		if (deploymentReportProtocol != null) {

			if (tagName != null) {
				Element tag = notification.addElement(ELEMENT_TAG_NAME);
				tag.addText(tagName);

				// The tag comment is looked up by the user when one is known, otherwise by the
				// group.
				String tagUserOrUserGroup = (entityUser != null) ? entityUser : entityUserGroup;
				String tagNameComment = IBISController.getInstance().getTaggingEngine().getCommentForTag(tagUserOrUserGroup, tagName);
				Element tagNameCommentElement = notification.addElement(ELEMENT_TAG_NAME_COMMENT);
				tagNameCommentElement.addText(tagNameComment);
			}
				
			processDeploymentProtocol(deploymentReportProtocol, notification, deployInfoPH, loginUserName);
		}
		else {
			// Change path: NewVersion is filled for creation, modification, rename and move, and
			// OldVersion for deletion, modification, rename and move. Each object element embeds
			// the XML of the version named beside it.
			VersionHistory versionHistory = null;
			Element newVersion = null;

			if (eventOperation.equals("ObjectCreation") ||
					eventOperation.equals("ObjectModification") ||
					eventOperation.equals("ObjectRenamed") ||
					eventOperation.equals("ObjectMovement")){ 

				// Workflow events read the workflow history. Every other type is treated as a
				// module and reads the module history.
				if (eventObjectType.equals("WorkflowEvent")) {
					versionHistory = getModelDataFacade().getWorkflowVersionHistory(new WorkflowName(entityName));
				}
				else {
					versionHistory = getModelDataFacade().getModuleVersionHistory(new ModuleName(entityName), false);
				}

				// NewVersion is the history's last version, and its text is later used to load the
				// new object and the new workflow group.
				newVersion = notification.addElement(ELEMENT_NEW_VERSION);
				newVersion.addText(versionHistory.getLastVersion());
			}

			if (eventOperation.equals("ObjectCreation") ||
					eventOperation.equals("ObjectModification")){

				Element newObject = notification.addElement(ELEMENT_NEW_OBJECT);

				// Failure to render the object is only logged as a warning, so the notification is
				// still sent with an empty NewObject.
				try {
					if (eventObjectType.equals("WorkflowEvent")) {
						Node newObjectData = getWorkflowElement(entityName, newVersion.getText());
						newObject.elements().add((Element) newObjectData);
					}
					else {
						// For modules, element [1] (the properties) is nested inside element [0]
						// (the module), and that pair is placed under NewObject.
						Node[] newObjectData = getModuleElements(entityName, newVersion.getText());
						newObject.elements().add((Element) newObjectData[0]);
						((Element) newObjectData[0]).elements().add((Element) newObjectData[1]);
					}
				} catch(Exception ex) {
					Tracer.warn("createNotification:", ex);
				}
			}

			if (eventOperation.equals("ObjectMovement")){
				Element newWorkflowGroup = notification.addElement(ELEMENT_NEW_WORKFLOW_GROUP);
				// The new workflow group is read from the workflow's version data at NewVersion.
				newWorkflowGroup.addText(getModelDataFacade().getWorkflowVersionData(new WorkflowName(entityName), newVersion.getText()).getWorkflowData().getWorkflowGroupName());
			}

			Element oldVersion = null;
			if(eventOperation.equals("ObjectDeletion") ||
					eventOperation.equals("ObjectModification") ||
					eventOperation.equals("ObjectRenamed") ||
					eventOperation.equals("ObjectMovement")){

				oldVersion = notification.addElement(ELEMENT_OLD_VERSION);
				// The thrown exception reaches the dispatcher's catch, so deletions start no
				// workflow.
				if (eventOperation.equals("ObjectDeletion")) {
					// TODO: get old version for attic
					throw new UnsupportedOperationException("Attic versions not yet implemented!");
				}
				else {
					// With only one version in the history, getBeforeVersion returns null and
					// OldVersion stays empty.
					String beforeVersion = getBeforeVersion(versionHistory);
					if (beforeVersion != null) {
						oldVersion.addText(beforeVersion);
					}
				}
			}

			if (eventOperation.equals("ObjectModification") ||
					eventOperation.equals("ObjectDeletion")){

				Element oldObject = notification.addElement(ELEMENT_OLD_OBJECT);

				// OldObject is built from OldVersion's text, and any failure here is only logged
				// as a warning, leaving OldObject empty.
				try {
					if (eventObjectType.equals("WorkflowEvent")) {
						Node oldObjectData = getWorkflowElement(entityName, oldVersion.getText());
						oldObject.elements().add((Element) oldObjectData);
					}
					else {
						Node[] oldObjectData = getModuleElements(entityName, oldVersion.getText());
						oldObject.elements().add((Element) oldObjectData[0]);
						((Element) oldObjectData[0]).elements().add((Element) oldObjectData[1]);
					}
				} catch(Exception ex) {
					Tracer.warn("createNotification:", ex);
				}
			}

			if (eventOperation.equals("ObjectMovement")){
				Element oldWorkflowGroup = notification.addElement(ELEMENT_OLD_WORKFLOW_GROUP);
				// The old workflow group is read from the workflow's version data at OldVersion.
				oldWorkflowGroup.addText(getModelDataFacade().getWorkflowVersionData(new WorkflowName(entityName), oldVersion.getText()).getWorkflowData().getWorkflowGroupName());
			}
		}

		return notification;
	}

	/**
	 * Appends target-system details (this server), source-system details from deployInfoPH, and
	 * one Deploy element per qualifying protocol result. A RuntimeException for an unknown
	 * artifact type is not caught here.
	 */
	private static void processDeploymentProtocol(WizardProtocol deploymentReportProtocol, Element notification, IBISPropertyHandler deployInfoPH, String loginUserName) {

		addElementToNotification(ELEMENT_TARGET_ID, ServerConfiguration.getServerID(), notification);
		addElementToNotification(ELEMENT_TARGET_NAME, ServerConfiguration.getServerName(), notification);

		if (loginUserName != null) {
			addElementToNotification(ELEMENT_TARGET_USER_NAME, loginUserName, notification);
		}

		// Only the first port the set's iterator yields is reported, and a port of 0 is skipped.
		Set<Integer> serverPorts = IBISServerConnection.getServerPorts();
		if (!serverPorts.isEmpty()) {
			int currentSoapPortNr = serverPorts.iterator().next().intValue();
			if (currentSoapPortNr != 0) {
				addElementToNotification(ELEMENT_TARGET_PORT, String.valueOf(currentSoapPortNr), notification);
			}
		}

		DeploymentInformation deploymentInformation = null;

		// Source values are copied under the same keys they are stored with; absent values are
		// dropped by addElementToNotification.
		if (deployInfoPH != null) {
			// Get source system info
			addElementToNotification(SOURCE_IS_SERVER_ID, deployInfoPH.getProperty(SOURCE_IS_SERVER_ID), notification);
			addElementToNotification(SOURCE_IS_SERVER_NAME, deployInfoPH.getProperty(SOURCE_IS_SERVER_NAME), notification);
			addElementToNotification(SOURCE_ISSOAP_PORT_NR, deployInfoPH.getProperty(SOURCE_ISSOAP_PORT_NR), notification);
			addElementToNotification(SOURCE_USER_NAME, deployInfoPH.getProperty(SOURCE_USER_NAME), notification);

			// Extract DeploymentInformation
			String propertyString = deployInfoPH.getProperty("DeployInformation");
			
			// A non-blank DeployInformation property is unmarshalled with JAXB. A blank one leaves
			// deploymentInformation null, which later skips the extra details for every Deploy
			// element.
			if (StringUtils.isNotBlank(propertyString)) {
				deploymentInformation = JAXBUtil.unmarshal(DeploymentInformation.class, propertyString);
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("processDeploymentProtocol: additional property is empty");
				}
			}
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("processDeploymentProtocol: deployInfoPH==null");
			}
		}

		// DeployProtocol is added even when no result qualifies, so it may end up empty.
		Element deployProtocol = notification.addElement(ELEMENT_DEPLOYMENT_PROTOCOL);
		IBISWorkflowEngine engine = IBISController.getInstance().getWorkflowEngine();
		ModelDataFacade modelDataFacade = getModelDataFacade();

		for (WizardProtocolResult result: deploymentReportProtocol.getResultList()) {
			String descriptionKey = result.getDescriptionKey();

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("processDeploymentProtocol: descriptionKey=" + descriptionKey);
			}

			// Repository results are recognized by their subclass, and each must carry a
			// repository object or it is logged and skipped.
			boolean isRepositoryObject = (result instanceof WizardProtocolRepositoryResult);
			WizardProtocolRepositoryResult repositoryResult = (isRepositoryObject) ? (WizardProtocolRepositoryResult) result : null;
			RepositoryObject repositoryObject = (isRepositoryObject) ? repositoryResult.getRepositoryObject() : null;

			if (isRepositoryObject && repositoryObject == null) {
				Tracer.error("No repository object is attached for: " + descriptionKey);
				continue;
			}

			// Results that are neither repository results nor keyed "ImportReport." are ignored
			// without a trace.
			if (isRepositoryObject || descriptionKey.startsWith("ImportReport.")) {

				DeploymentInformation.ArtifactType artifactType = null;
				String objectName = null;
				String deployObjectType = null;
				String deployObjectInfo = null;

				if (isRepositoryObject) {
					artifactType = DeploymentInformation.ArtifactType.REPOSITORY_OBJECT;
					objectName = repositoryObject.getName();
					deployObjectType = artifactType.toString();
					deployObjectInfo = repositoryResult.getDescriptionType().toString();
				}
				else {  // Is like ImportReport.?.?
					// The key is split on dots. For a key A.B.C.D, token B (lowercased) selects
					// the artifact type and token D becomes the info. A key with fewer than four
					// tokens has no info and is logged below.
					String[] tmpTokens = StringUtil.tokenizeWithTrim(descriptionKey, ".");

					if(tmpTokens.length > 1) {
						String artifactTypeAsString = tmpTokens[1].toLowerCase();
						artifactType = DeploymentInformation.ArtifactType.getArtifactType(artifactTypeAsString);
						if (artifactType == null) {
							// This exception leaves createNotification and reaches the dispatcher,
							// so one unknown type cancels the whole notification.
							throw new RuntimeException("Unknown artifact type: " + artifactTypeAsString);
						}
						deployObjectType = artifactType.toString();
					}

					if (tmpTokens.length > 3) {
						deployObjectInfo = tmpTokens[3];
					}

					WizardProtocolResultElementPath affectedElement = result.getAffectedElement();
					// The module name of the affected element is preferred, with the workflow name
					// used when it is blank.
					objectName = affectedElement.getModule();
					if (StringUtils.isBlank(objectName)) {
						objectName = affectedElement.getWorkflow();
					}
				}

				if(deployObjectType != null && artifactType != null) {
					if(deployObjectInfo != null) {
						Element deployResult = deployProtocol.addElement(ELEMENT_DEPLOY);

						if (StringUtils.isNotBlank(objectName)) {
							Element nameNode = deployResult.addElement(ELEMENT_DEPLOY_ENTITY_NAME);
							nameNode.addText(objectName);
						}

						// For a rename, the old name comes from the first description parameter,
						// and it is omitted when there are no parameters.
						if (deployObjectInfo.equalsIgnoreCase("Renamed")) {
							String[] descriptionParams = result.getDescriptionParams();
							if (descriptionParams != null && descriptionParams.length > 0) {
								Element oldNameNode = deployResult.addElement(ELEMENT_DEPLOY_OLD_ENTITY_NAME);
								oldNameNode.addText(descriptionParams[0]);
							}
						}

						Element typeNode = deployResult.addElement(ELEMENT_TYPE);
						// Type and Info are lowercased, so consumers see e.g. "renamed" whatever
						// the case in the key.
						typeNode.addText(deployObjectType.toLowerCase());

						Element infoNode = deployResult.addElement(ELEMENT_INFO);
						infoNode.addText(deployObjectInfo.toLowerCase());

						Element dateNode = deployResult.addElement(ELEMENT_DATE);
						// The result date is formatted with the protocol's shared DATE_FORMAT.
						dateNode.addText(WizardProtocol.DATE_FORMAT.format(result.getResultDate()));

						Element userNode = deployResult.addElement(ELEMENT_USER_OR_GROUP);
						userNode.addText(result.getUser());

						if (isRepositoryObject) {
							// Repository results also carry version, path and content type from
							// the attached repository object.
							deployResult.addElement(ELEMENT_REPOSITORY_OBJECT_VERSION).setText(repositoryObject.getVersion());
							deployResult.addElement(ELEMENT_REPOSITORY_OBJECT_PATH).setText(repositoryObject.getPath());
							deployResult.addElement(ELEMENT_REPOSITORY_OBJECT_CONTENT_TYPE).setText(repositoryObject.getContentType());
						}

						// Extra details need the unmarshalled DeploymentInformation. Workflows and
						// modules pass the first description parameter as source name and
						// objectName as target name, while repository objects pass the
						// "repositoryObjectSourcePath" result property.
						if(deploymentInformation != null) {
							// Deployed objects can be workflows, modules or repository objects
							DeployInformationCollector collector = new DeployInformationCollector(engine);
							if (!isRepositoryObject) {
								String sourceName = result.getDescriptionParams()[0];
								String targetName = objectName;
								collector.appendAdditionalInformation(artifactType, modelDataFacade, deploymentInformation, deployResult, sourceName, targetName);
							}
							else {
								String repositoryObjectSourcePath = (String) repositoryResult.getProperty("repositoryObjectSourcePath");
								collector.appendAdditionalRepositoryObjectInformation(repositoryObjectSourcePath, deploymentInformation, deployResult);
							}
						}
					}
					else {
						// Reached when the key had a type but no fourth token.
						Tracer.error("Deployment description could not be retrieved for deployed artifact: " + descriptionKey);
					}
				}
				else {
					Tracer.error("Artifact type could not determined for deployed artifact: " + descriptionKey);
				}
			}
		}
	}

	/**
	 * Writes nothing for a null value, so missing data produces no element rather than an empty
	 * one. An empty string still produces an element.
	 */
	private static void addElementToNotification(String elementName, String elementValue, Element notification) {
		if (elementValue != null) {
			Element element = notification.addElement(elementName);
			element.addText(elementValue);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addElementToNotification: name=" + elementName + ", value=" + elementValue);
			}
		}
	}

	/**
	 * Returns the entry before the last one in the history's version list, e.g. [1.0, 1.1, 1.2]
	 * gives "1.1". With fewer than two entries it returns null.
	 */
	private static String getBeforeVersion(VersionHistory history) {
		String result = null;
		List<Version> versions = history.getVersions();
		if (versions.size() > 1) result = versions.get(versions.size() - 2).getVersion();
		return result;
	}

	public static Element getWorkflowElement(String entityName, String version) throws IOException, VelnonexException {
		WorkflowName workflowName = new WorkflowName(entityName);
		// Loads the workflow's data at the given version through the model data facade.
		WorkflowData wd = getModelDataFacade().getWorkflowVersionData(workflowName, version).getWorkflowData();

		org.w3c.dom.Document ibisWorkflowW3CDoc = IBISWorkflowXMLWriter.writeWithSingleWorkflow(wd);
		// The workflow is written as a W3C document and converted to dom4j. Its root is detached
		// so that the caller can add it under another parent.
		return (Element) XmlW3CUtil.convertToDOM4j(ibisWorkflowW3CDoc.getDocumentElement()).detach();
	}

	/**
	 * Returns two detached elements: [0] the module data at the given version, [1] the root of its
	 * properties document. Callers nest [1] inside [0].
	 */
	public static Element[] getModuleElements(String entityName, String version) throws IOException, VelnonexException {
		Element[] result = new Element[2];

		GlobalModuleData moduleData = getModelDataFacade().getModuleDataForVersion(new ModuleName(entityName), version, true);
		IBISPropertyHandler moduleProperties = getModelDataFacade().getModulePropertiesForVersion(new ModuleName(entityName), version, true);

		// A new Xerces document serves only as the owner document that asElement needs to create
		// nodes.
		org.w3c.dom.Document document = new DocumentImpl();
		org.w3c.dom.Element moduleW3CElement = moduleData.asElement(document);
		Element moduleElement = XmlW3CUtil.convertToDOM4j(moduleW3CElement);
		Element propertiesElement = moduleProperties.getDocument().getRootElement();

		// Both elements are detached from their source documents so they can be added into the
		// notification.
		result[0] = (Element) moduleElement.detach();
		result[1] = (Element) propertiesElement.detach();

		return result;
	}

	/**
	 * Looked up through the component registry on every call rather than cached.
	 */
	private static ModelDataFacade getModelDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
	}

}
