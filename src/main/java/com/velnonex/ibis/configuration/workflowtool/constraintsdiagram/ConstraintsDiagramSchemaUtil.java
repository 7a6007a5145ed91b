package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.ClientSideRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartUploader;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator.ConstraintsDiagramToSchemaConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator.ConverterOptions;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemaImpl;

import java.io.InputStream;

import javax.swing.JOptionPane;

import org.dom4j.Document;

public class ConstraintsDiagramSchemaUtil {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramSchemaUtil.class);

	/**
	 * Creates the schema only when nothing exists yet at the path taken from repositoryURL; an
	 * existing repository file is left as it is, never overwritten.
	 */
	public static void createRepositorySchemaIfNotExists(String repositoryURL, Document schemaDocument) throws VelnonexException {
		// get the repository path of the schema file from the repositoryURL
		String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(repositoryURL);
		Path repositoryPath = new Path(repositoryFilePath);

		// if the repository path does not yet exist, create the complete schema element in the repository
		if(!ClientSideRepositoryAccess.getInstance().exists(repositoryPath)) {
			createRepositorySchema(repositoryPath, schemaDocument);
		}
	}

	/**
	 * Runs as the current user and group, creates any missing parent path first, then uploads the
	 * document as a UTF-8 XSD file named after the last path segment.
	 */
	private static void createRepositorySchema(Path repositoryPath, Document schemaDocument) throws VelnonexException {
		RepositoryClient client = new RepositoryClient(IBISClient.getInstance(), CurrentUser.getName(),
				CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		// check for existence of the parent path
		boolean parentPathExists = false;
		// Any VelnonexException from the lookup is treated as a missing parent, so the error is
		// dropped and the complete parent path is created below.
		try {
			client.getObject(repositoryPath.getParent().toString());
			parentPathExists = true;
		} catch(VelnonexException e) {
		}
		if(!parentPathExists) {
			Tracer.debug("createRepositorySchema() creating parent directory " + repositoryPath.getParent().toString());
			// create the complete parent path
			client.createPath(repositoryPath.getParent().toString());
		}
		// prepare the repository file object for the schema
		RepositoryObject repositoryObject = new RepositoryFile();
		repositoryObject.setContentType("application/x-xsd+xml");
		repositoryObject.setContentEncoding("UTF-8");
		repositoryObject.setName(repositoryPath.getName());
		InputStream objectDataInputStream = XmlUtil.documentToInputStream(schemaDocument);
		String commitComment = "";
		MultipartUploadThread uploadThread = client.createObject(repositoryObject,
				repositoryPath.getParent().toString(), objectDataInputStream, commitComment);
		// A failed upload is only reported through the thread's exception state, so this check is
		// what turns it into an VelnonexException for the caller.
		MultipartUploader.start(uploadThread);
		if(uploadThread.exceptionOccured()) {
			throw new VelnonexException("Could not save new repository object.", uploadThread.getException());
		}
	}

	public static void publishLinkedSchemaToRepositoryIfNeeded(I_Workflow workflow) throws VelnonexException {
		// if the workflow uses its own customized xsd mapping, save that xsd file in the repository
		if(ConstraintsDiagramDrawSurface.workflowHasXsdMapping(workflow)) {
			publishLinkedSchemaToRepositoryForXsdMode(workflow);
		}
	}

	/**
	 * Only the first schema of the workflow is used; the workflow is expected to carry at least
	 * one.
	 */
	private static void publishLinkedSchemaToRepositoryForXsdMode(I_Workflow workflow) throws VelnonexException {

		WorkflowSchema workflowSchema = workflow.getSchemas().getSchemasIterator().next();

		// publish the schema to the repository
		RepositoryVersion usedRepositoryVersion = SchemaHelper.getUsedRepositoryVersion(workflowSchema);
		// Local copy with a repository version: ask if the versions differ, then commit. Local
		// copy without a repository file: create it from the copy and discard the copy. No local
		// copy and no file: generate the schema from the draw elements. No local copy but an
		// existing version: upload nothing and only record the version.
		if(workflowSchema.isLocalCopy()) {
			if(usedRepositoryVersion != null) {
				if(!(usedRepositoryVersion.getName().equals(workflowSchema.getLocalCopyVersion()))) {
					// Any answer other than OK aborts the publish with an exception, so the
					// version property below is not updated.
					if(IBISMessage.getInstance().showQuestion(
							BasePanel.getLangString("ConstraintsDiagram.Publish.OverwriteNewerVersion",
									new String[] { workflow.getName() })) != JOptionPane.OK_OPTION) {
						// cancelled
						throw new VelnonexException("Do not commit the local schema changes");
					}
				}

				// commit the schema to save the local changes as a new version
				workflowSchema.commitLocalCopy(BasePanel.getLangString(
						"ConstraintsDiagram.Publish.RepositoryCommitComment", new String[] { workflow.getName() }));
			} else {
				Tracer.warn("linked repository schema file '" + workflowSchema.getLocation()
						+ "' does not exist; creating the schema from the local copy...");
				createRepositorySchema(new Path(RepositoryUtils.getRepositoryFilePath(workflowSchema.getLocation())),
						workflowSchema.getXsdDocument().getSchemaXmlDefinition());
				// after creating the document, discard the local copy
				workflowSchema.discardLocalCopy(false);
			}
			// Read again because the commit or creation changed the version in use; the earlier
			// value would record the pre-publish version.
			usedRepositoryVersion = SchemaHelper.getUsedRepositoryVersion(workflowSchema);
		} else if(usedRepositoryVersion == null) {
			Tracer.warn("linked repository schema file '" + workflowSchema.getLocation()
					+ "' does not exist; creating the schema from the drawElements of the workflow...");
			// create schema from drawElements
			XsdDocument xsdDocument;
			try {
				xsdDocument = new ConstraintsDiagramToSchemaConverter(ConverterOptions.XSD_MODE_OPTIONS)
						.createXsdDocument(workflow, workflowSchema.getNamespace(), null);
			} catch(XsdException e) {
				throw new VelnonexException("ConstraintsDiagram.Publish.SchemaCreationError", e);
			}
			createRepositorySchema(new Path(RepositoryUtils.getRepositoryFilePath(workflowSchema.getLocation())),
					xsdDocument.getXmlDefinition());
			usedRepositoryVersion = SchemaHelper.getUsedRepositoryVersion(workflowSchema);
		}

		// save the version name of the linked schema in the workflow properties
		String usedRepositoryVersionName = usedRepositoryVersion != null ? usedRepositoryVersion.getName() : "";
		// Stored as an empty string when no repository version could be found.
		workflow.getProperties().setProperty("SCHEMA_REPOSITORY_VERSION", usedRepositoryVersionName);
	}

	/**
	 * A null document is rejected up front. The workflow keeps one schema: if one exists it gets
	 * the new location and document and targetNamespaceURI is ignored; otherwise a new schema is
	 * created and added.
	 */
	public static WorkflowSchema saveSchemaAsWorkflowSchema(Document schemaDocumentToBeSaved, String schemaLocation,
			String targetNamespaceURI, I_Workflow workflow) {
		if(schemaDocumentToBeSaved == null) {
			throw new NullPointerException("schemaDocumentToBeSaved not set");
		}

		// give the schema a location and register it with the workflow
		WorkflowSchema wfSchema;
		if(!workflow.getSchemas().isEmpty()) {
			// reuse the existing schema; update location and content
			wfSchema = workflow.getSchemas().getSchemasIterator().next();
			wfSchema.setLocation(schemaLocation);
			wfSchema.setSchemaDocument(schemaDocumentToBeSaved);
		} else {
			// create a new schema
			wfSchema = new WorkflowSchemaImpl(schemaLocation, targetNamespaceURI, workflow.getSchemas()
					.getXsdLocator());
			wfSchema.setSchemaDocument(schemaDocumentToBeSaved);
			workflow.getSchemas().add(wfSchema);
		}
		return wfSchema;
	}

	public static String getDefaultSchemaRepositoryURL(WorkflowAndModuleOwner workflowOwner, String workflowName,
			String directoryName) {
		String userGroupPathSegment = CurrentUser.getName();
		if(workflowOwner != null) {
			// The user group is checked first, so it wins when both group flags are set; a null
			// owner or neither flag keeps the user name.
			if(workflowOwner.isUserGroup()) {
				userGroupPathSegment = CurrentUser.getGroup();
			} else if(workflowOwner.isSuperUserGroup()) {
				userGroupPathSegment = CurrentUser.getSuperGroup();
			}
		}
		String fileName = "schema.xsd";
		if(StringUtil.isSet(workflowName)) {
			fileName = workflowName + ".xsd";
		}
		String additionalPath = StringUtil.isSet(directoryName) ? directoryName + "/" : "";
		return "inubitrepository:///Root/" + userGroupPathSegment + "/" + additionalPath + fileName;
	}

}
